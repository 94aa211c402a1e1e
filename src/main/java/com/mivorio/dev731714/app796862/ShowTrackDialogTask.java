package com.mivorio.dev731714.app796862;

/**
 * Shows the track info dialog without any extra track info.
 */
final class ShowTrackDialogTask implements Runnable {
    /**
     * Title and description come from the item; album, artist, year and stream status are always empty.
     */
    final Audio622889 audio;
    final AudioItem item;

    ShowTrackDialogTask(final Audio622889 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before dialog 2 is shown at the end.
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();

        audio.trackTitle = item.title;
        
        audio.trackAlbum = "";
        audio.trackArtist = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        
        audio.updateTrackInfoViews();
        
        audio.showingTrackInfo = true;
        
        // Show the dialog itself
        audio.showDialog(2);
    }
}
