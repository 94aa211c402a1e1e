/*
 * Receives tag data for one track and fills audio's track-info fields. Title and description come
 * from the item, while artist, album and year come from trackInfo, or are blank when it is null,
 * and the shoutcast field is cleared. Dialog 3 is removed first, then the views are updated and
 * the info is marked as showing.
 */
package com.mivorio.dev731714.app796862;

final class TrackTagListener implements TrackInfoCallback {
	final Audio622899 audio;
    final AudioItem item;
	
	TrackTagListener(final Audio622899 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.trackTitle = item.title;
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
        // Dialog 2 is prepared after showingTrackInfo is set, and opens last.
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
