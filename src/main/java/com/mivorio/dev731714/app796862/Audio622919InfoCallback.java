/*
 * Handles a TrackInfo lookup result for one AudioItem by filling outer's track-info fields, then
 * showing dialog 2. Title and description always come from the item. Artist, album and year come
 * from trackInfo, or are blank when it is null, and the scroll position returns to the top.
 */
package com.mivorio.dev731714.app796862;

final class Audio622919InfoCallback implements TrackInfoCallback {

    final Audio622919 outer;
    final AudioItem item;

    Audio622919InfoCallback(Audio622919 audio622919, AudioItem item) {
        this.outer = audio622919;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();

        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
