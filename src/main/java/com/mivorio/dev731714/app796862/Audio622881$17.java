/*
 * On track info for an item, closes dialog 3, resets Audio622881's track-info fields and fills
 * them from the item and the result, then shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622881$17 implements TrackInfoCallback {
    final Audio622881 outer;
    final AudioItem item;

    Audio622881$17(Audio622881 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings rather than null, so the
        // views always get text.
        if(trackinfo != null) {
            outer.trackInfoArtist = trackinfo.artist;
            outer.trackInfoAlbum = trackinfo.album;
            outer.trackInfoYear = trackinfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        // The flag is set after the views are updated and before refreshTrackInfoState reads the
        // state.
        outer.showingTrackInfo = true;
        outer.refreshTrackInfoState();
        outer.showDialog(2);
    }
}
