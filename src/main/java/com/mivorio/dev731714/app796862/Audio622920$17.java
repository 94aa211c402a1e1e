/*
 * Fills the outer Audio622920's track info fields for the captured item when metadata arrives,
 * then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622920$17 implements TrackMetadataListener {
    final Audio622920 outer;
    final AudioItem item;

    Audio622920$17(Audio622920 audio622920, AudioItem audioItem) {
        this.outer = audio622920;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackData) {
        this.outer.removeDialog(3);
        this.outer.postInvalidate();
        this.outer.trackInfoTitle = this.item.title;
        // Null metadata blanks artist, album and year so no values remain from an earlier track;
        // title and description always come from the item.
        if (trackData != null) {
            this.outer.trackInfoArtist = trackData.artist;
            this.outer.trackInfoAlbum = trackData.album;
            this.outer.trackInfoYear = trackData.year;
        } else {
            this.outer.trackInfoYear = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoArtist = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoFavoriteButton();
        this.outer.showingTrackInfo = true;
        this.outer.showTrackLyricsButton();
        // Fields, favorite button and lyrics button are set first, so dialog 2 opens with them in
        // place.
        this.outer.showDialog(2);
    }
}
