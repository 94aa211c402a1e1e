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
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 is dismissed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        // Clearing comes first; the fields below must be set before updateTrackInfoViews() reads them.
        audio.clearTrackInfo();

        audio.trackTitle = item.title;
        
        if (info != null) {
            audio.trackAlbum = info.album;
            audio.trackArtist = info.artist;
            audio.trackYear = info.year;
        }
        else {
            // A null info gives empty strings, not nulls.
            audio.trackAlbum = "";
            audio.trackArtist = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        
        audio.updateTrackInfoViews();

        // Set before prepareTrackInfoDialog() so that it runs with the info marked as showing.
        audio.showingTrackInfo = true;
        
        audio.prepareTrackInfoDialog();
        
        // Show the dialog itself
        audio.showDialog(2);
    }

}
