/*
 * Passes a StreamInfoTask outcome for one AudioItem to Audio622892: a result goes to showTrackInfo
 * with its item, and an error can only set lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class TrackDownloadCallback implements StreamInfoTask.Callback {

    final Audio622892 audio;
    final AudioItem item;

    TrackDownloadCallback(Audio622892 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo) {
        audio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String errorMsg, int errorCode) {
        // Only these error codes keep their message for the user.
        if (errorCode == -3 || errorCode == -1) {
            // Any other error code is ignored and lastBadHtml keeps its earlier value.
            audio.lastBadHtml = errorMsg;
        }
    }

}
