/*
 * Passes a track-info lookup result, together with the item this callback was created for, to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev731714.app796862;

final class Audio622921_LookupCallback implements TrackInfoLookup.Callback
{
    private final Audio622921        activity;
    private final AudioItem         item;

    Audio622921_LookupCallback(final Audio622921 activity, final AudioItem item) {
        this.activity  =  activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackLookupResult trackInfo) {
        this.activity.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(final String unknownHtml, final int rc) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        if (rc == -3 || rc == -1) {
            this.activity.lastBadHtml = unknownHtml;
        }
    }

}
