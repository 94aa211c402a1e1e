/*
 * Callback from StreamInfoTask: a result is passed to showTrackInfo for the captured item; the URL
 * is kept in lastBadHtml for error codes -3 and -1 only.
 */
package com.mivorio.dev731714.app796862;

final class Audio622897$16 implements StreamInfoTask.Callback {
	final Audio622897 this$0;
	final AudioItem val$a;

	Audio622897$16(final Audio622897 audio622897, final AudioItem item) {
		this.this$0 = audio622897;
		this.val$a = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo) {
		this.this$0.showTrackInfo(this.val$a, trackInfo);
	}

	@Override
	public final void onError(String url, final int error) {
		// Any other error code is ignored.
		if (error != -3 && error != -1) {
			return;
		}

		this$0.lastBadHtml = url;
	}
}
