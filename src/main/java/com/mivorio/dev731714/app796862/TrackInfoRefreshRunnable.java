/*
 * Closes dialog 3, fills the Audio622892 track-info fields from the AudioItem alone, refreshes the
 * views and then opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

/**
 * Like TrackTagCallback with no looked-up info, except that prepareTrackInfoDialog runs before the
 * fields are set.
 */
final class TrackInfoRefreshRunnable implements Runnable {
    final Audio622892 audio;
    final AudioItem item;

    TrackInfoRefreshRunnable(Audio622892 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        // No tags were looked up, so artist, album, year and shoutcast are set to empty strings;
        // only title and description come from the item.
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
