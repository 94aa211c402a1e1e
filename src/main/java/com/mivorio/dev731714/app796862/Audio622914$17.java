/*
 * Refills the outer activity's track fields for one AudioItem once track info arrives, then opens
 * dialog 2. Dialog 3 is removed and the fields are cleared first. Title and description always
 * come from the item, and artist, album and year come from trackinfo, or are empty when it is
 * null. The views update before the dialog is prepared and shown.
 */
package com.mivorio.dev731714.app796862;

final class Audio622914$17 implements TrackInfoCallback {
    final Audio622914 outer;

    final AudioItem item;

    Audio622914$17(Audio622914 audio622914, AudioItem audioitem) {
        outer = audio622914;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackTitle = item.title;
        if (trackinfo != null) {
            outer.trackArtist = trackinfo.artist;
            outer.trackAlbum = trackinfo.album;
            outer.trackYear = trackinfo.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
