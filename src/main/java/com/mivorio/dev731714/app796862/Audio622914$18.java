/*
 * Opens dialog 2 for an AudioItem with only its title and description. Dialog 3 is removed, the
 * fields are cleared, and artist, album, year and shoutcast are blanked before the views update.
 * Unlike the TrackInfoCallback path, prepareTrackInfoDialog runs here before the fields are set.
 */
package com.mivorio.dev731714.app796862;

final class Audio622914$18 implements Runnable {
    final Audio622914 outer;

    final AudioItem item;

    Audio622914$18(Audio622914 audio622914, AudioItem audioitem) {
        outer = audio622914;
        item = audioitem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
