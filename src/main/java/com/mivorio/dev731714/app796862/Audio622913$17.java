/*
 * Fills the track-info fields of Audio622913 from the item and the loaded TrackInfo, then shows
 * them.
 */
package com.mivorio.dev731714.app796862;

final class Audio622913$17 implements TrackInfoCallback {
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.resetItemsForNowPlayingView();
        outer.trackInfoTitle = item.title;
        // Artist, album and year fall back to empty strings when no TrackInfo was found.
        // trackInfoReady is set before the now-playing text is refreshed and dialog 2 is shown.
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
        outer.adjustTrackInfoDescription();
        outer.trackInfoReady = true;
        outer.setNowPlayingDataText();
        outer.showDialog(2);
    }

    Audio622913$17(Audio622913 audio622913, AudioItem audioitem) {
        outer = audio622913;
        item = audioitem;
    }

    final Audio622913 outer;
    final AudioItem item;
}
