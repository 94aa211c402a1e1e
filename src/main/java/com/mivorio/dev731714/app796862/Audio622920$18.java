/*
 * Shows the track info dialog for the captured item without metadata: it removes dialog 3, clears
 * the artist, album, year and shoutcast fields, takes title and description from the item, then
 * opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622920$18 implements Runnable {
    final Audio622920 outer;
    final AudioItem item;

    Audio622920$18(Audio622920 audio622920, AudioItem audioItem) {
        this.outer = audio622920;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.postInvalidate();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoYear = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoFavoriteButton();
        this.outer.showingTrackInfo = true;
        this.outer.showTrackLyricsButton();
        this.outer.showDialog(2);
    }
}
