/*
 * Forwards a track info request's success to the outer Audio622920 with the captured item, and on
 * failure only records the response body for two status codes.
 */
package com.mivorio.dev731714.app796862;

final class Audio622920$16 implements TrackInfoRequest.Listener {
    final Audio622920 outer;
    final AudioItem item;

    Audio622920$16(Audio622920 audio622920, AudioItem audioItem) {
        this.outer = audio622920;
        this.item = audioItem;
    }

    @Override
    public final void onSuccess(TrackInfoResponse response) {
        outer.onGotTrackInfo(this.item, response);
    }

    @Override
    public final void onFailure(String response, int statusCode) {
        // Keep the response body for these error codes
        if (statusCode == -3 || statusCode == -1) {
            this.outer.lastBadHtml = response;
        }
    }
}
