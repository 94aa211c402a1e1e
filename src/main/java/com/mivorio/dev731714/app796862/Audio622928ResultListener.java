/*
 * Passes a successful stream-info result, together with its item, to Audio622928.showTrackInfo. On
 * an error it stores the message in lastBadHtml and does nothing else.
 */
package com.mivorio.dev731714.app796862;

final class Audio622928ResultListener implements StreamInfoTask.Callback {
    final Audio622928 audio;
    final AudioItem item;

    Audio622928ResultListener(Audio622928 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 result) {
        this.audio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only the error codes -3 and -1 keep their message
        if (errorCode == -3 || errorCode == -1) {
			this.audio.lastBadHtml = error;
		}
    }
}
