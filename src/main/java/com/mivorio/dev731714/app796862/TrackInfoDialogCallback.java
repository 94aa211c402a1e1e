package com.mivorio.dev731714.app796862;

/**
 * Listener that shows the track info dialog once the track info is known.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio622889 audio;
    final AudioItem item;

    TrackInfoDialogCallback(final Audio622889 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        // Clearing comes first; the fields below must be set before updateTrackInfo() reads them.
        Audio622889.clearTrackInfo(audio);

        audio.trackTitle = item.title;
        
        if (info != null) {
            audio.trackAlbum = info.album;
            audio.trackArtist = info.artist;
            audio.trackGenre = info.genre;
        }
        else {
            // A null info gives empty strings, not nulls.
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackGenre = "";
        }
        audio.trackUrl = "";
        audio.trackDescription = item.description;
        
        Audio622889.updateTrackInfo(audio);

        // Set before updateControls() so that it runs with the info marked as showing.
        audio.showingTrackInfo = true;
        
        Audio622889.updateControls(audio);
        
        // Show the dialog itself
        audio.showDialog(2);
    }

}
