/*
 * Receives the tags read for one AudioItem, closes dialog 3, fills the Audio622892 track-info
 * fields from the item and the tags, and opens dialog 2 with them.
 */
package com.mivorio.dev731714.app796862;

final class TrackTagCallback implements TrackInfoCallback {

    final Audio622892 audio;
    final AudioItem item;

    TrackTagCallback(Audio622892 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
        // A null trackInfo means the file could not be read, so artist, album and year become
        // empty strings.
        if (trackInfo != null) {
            audio.trackArtist = trackInfo.artist;
            audio.trackAlbum = trackInfo.album;
            audio.trackYear = trackInfo.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields and views are set, unlike in
        // TrackInfoRefreshRunnable.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }

}
