/*
 * Shows the track-info dialog built only from the AudioItem: it removes dialog 3, resets and
 * refreshes the info view, fills title and description from the item, blanks the other fields,
 * prepares the view and opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class TrackInfoFallback implements Runnable {
    final Audio622915 audio;
    final AudioItem item;

    TrackInfoFallback(final Audio622915 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.refreshTrackInfoView();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.prepareTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
