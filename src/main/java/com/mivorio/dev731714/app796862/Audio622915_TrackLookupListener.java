/*
 * Callback for a stream-info lookup on an AudioItem: a result goes to showTrackInfo, and for error
 * codes -3 or -1 the returned HTML is kept in lastHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622915_TrackLookupListener implements StreamInfoTask.Callback {
	final Audio622915 audio;
	final AudioItem item;

	Audio622915_TrackLookupListener(final Audio622915 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 result) {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int result) {
		if (result == -3 || result == -1) {
			audio.lastHtml = html;
		}
	}
}
