package com.mivorio.dev731714.app796862;

/**
 * Listener for the result of fetching the info of a track.
 */
final class TrackInfoFetchListener implements StreamInfoTask.Callback {
    /**
     * The result is applied to the item and screen the fetch was started for.
     */
    final Audio622889 audio;
    final AudioItem item;

    TrackInfoFetchListener(final Audio622889 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 info2) {
        audio.showTrackInfo(item, info2);
    }

    /**
     * Any other error id leaves lastBadHtml unchanged, so earlier text may remain.
     */
    @Override
    public final void onError(String detailedError, int errorId) {
        // Only errors -3 and -1 keep the detailed error text
        if (errorId == -3 || errorId == -1) {
            audio.lastBadHtml = detailedError;
        }
    }
}
