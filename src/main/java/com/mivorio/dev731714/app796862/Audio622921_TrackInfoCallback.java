/*
 * Receives a TrackInfo result for one item and fills the activity's track-info fields: title and
 * description always come from the item, while artist, album and year come from the result, or
 * become empty strings when it is null. Shoutcast text is always cleared. All fields are set
 * before applyTrackInfo runs, and dialog 3 is removed before dialog 2 is shown.
 */
package com.mivorio.dev731714.app796862;

final class Audio622921_TrackInfoCallback implements TrackInfoCallback
{
    private final Audio622921        activity;
    private final AudioItem         item;

    Audio622921_TrackInfoCallback(final Audio622921 activity, final AudioItem item) {
        this.activity  =  activity;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfoViews();
        this.activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.applyTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showTrackInfoDialog();
        this.activity.showDialog(2);
    }

}
