/*
 * Callback for a stream-info request on an item: it passes received track info to the activity
 * through access$3300 and keeps the response text in lastBadHtml when the error code is -3 or -1.
 */
package com.mivorio.dev731714.app796862;

final class Audio622922$16 implements StreamInfoTask.Callback {
    final Audio622922 activity;
    final AudioItem item;

    Audio622922$16(Audio622922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo2 trackInfo) {
        Audio622922.access$3300(this.activity, this.item, trackInfo);
    }

    @Override
    public final void onError(String response, int code) {
        // Other error codes are ignored.
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = response;
        }
    }
}
