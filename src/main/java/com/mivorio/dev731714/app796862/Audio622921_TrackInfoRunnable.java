/*
 * Shows track info built only from the item's own title and description, with artist, album, year
 * and shoutcast cleared.
 */
package com.mivorio.dev731714.app796862;

final class Audio622921_TrackInfoRunnable implements Runnable
{
    private final Audio622921        activity;
    private final AudioItem         item;

    Audio622921_TrackInfoRunnable(final Audio622921 activity, final AudioItem item) {
        this.activity  =  activity;
        this.item = item;

    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoViews();
        // Unlike the TrackInfo callback, this calls showTrackInfoDialog before the fields are set;
        // applyTrackInfo and showDialog(2) still run after them.
        this.activity.showTrackInfoDialog();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }

}
