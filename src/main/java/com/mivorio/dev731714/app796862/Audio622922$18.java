/*
 * The same steps as the track-info callback but with no result: it closes dialog 3, takes title
 * and description from the item, blanks artist, album, year and shoutcast, marks track info as
 * showing, and opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622922$18 implements Runnable {
    final Audio622922 activity;
    final AudioItem item;

    Audio622922$18(Audio622922 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio622922.access$5300(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // The fields are blanked rather than left alone so values from an earlier track do not
        // carry over.
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Audio622922.access$5100(this.activity);
        this.activity.showingTrackInfo = true;
        Audio622922.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
