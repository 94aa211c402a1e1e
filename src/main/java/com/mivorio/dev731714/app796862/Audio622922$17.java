/*
 * Handles a track-info result for an item. It closes dialog 3, fills the activity's track-info
 * fields from the item and the result, marks track info as showing, and opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622922$17 implements TrackInfoCallback {
    final Audio622922 activity;
    final AudioItem item;

    Audio622922$17(Audio622922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio622922.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, not null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, and all fields are set before showDialog(2) is
        // called.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio622922.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio622922.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
