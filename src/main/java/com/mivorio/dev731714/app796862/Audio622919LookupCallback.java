/*
 * Passes a StreamInfoTask outcome for one AudioItem to outer: a result goes to showTrackInfo. An
 * error stores the returned HTML only when the response code is -3 or -1, and other codes are
 * ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622919LookupCallback implements StreamInfoTask.Callback {

    final Audio622919 outer;
    final AudioItem item;

    Audio622919LookupCallback(Audio622919 audio622919, AudioItem item) {
        this.outer = audio622919;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo2) {
        outer.showTrackInfo(item, trackInfo2);
    }

    @Override
    public final void onError(String lastBadHtml, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = lastBadHtml;
        }
    }
}
