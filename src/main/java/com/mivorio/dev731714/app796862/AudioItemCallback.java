/*
 * A stream-info result is handed to the activity's showTrackInfo with the item. On errors, only
 * codes -3 or -1 keep their message in lastBadHtml, and all others are dropped.
 */
package com.mivorio.dev731714.app796862;

final class AudioItemCallback implements StreamInfoTask.Callback {
	AudioItemCallback(Audio622896 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	final Audio622896 outer;
	final AudioItem item;

	@Override
	public final void onResult(TrackInfo2 result) {
		this.outer.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String errorMsg, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			outer.lastBadHtml = errorMsg;
		}
	}
}
