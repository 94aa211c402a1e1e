/*
 * Forwards a StreamInfoTask result for one AudioItem to Audio622881.onTrackInfoLoaded, and on
 * error keeps the response text in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796862;

final class Audio622881$16 implements StreamInfoTask.Callback {
    final Audio622881 outer;
    final AudioItem item;

    Audio622881$16(Audio622881 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2) {
        outer.onTrackInfoLoaded(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i) {
        // keep the response text for error codes -3 and -1
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}
