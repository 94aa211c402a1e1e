/*
 * Handles a finished TrackInfo lookup by filling the info fields and opening the dialog. It
 * removes dialog 3, resets the fields, takes title and description from the AudioItem and artist,
 * album and year from the result, then prepares and refreshes the view and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio622915 audio;
    final AudioItem item;

    TrackInfoLoadListener(final Audio622915 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.infoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoShoutcast = "";
        audio.infoDescription = item.description;
        audio.prepareTrackInfoView();
        audio.showingTrackInfo = true;
        audio.refreshTrackInfoView();
        audio.showDialog(2);
    }
}
