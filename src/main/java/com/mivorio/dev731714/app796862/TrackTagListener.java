package com.mivorio.dev731714.app796862;

final class TrackTagListener implements TrackInfoListener {
	final Audio622899 audio;
    final AudioItem item;
	
	TrackTagListener(final Audio622899 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed and the old state cleared before the fields are refilled.
        audio.removeDialog(3);
        Audio622899.clearTrackInfoState(audio);
        audio.trackInfoTitle = item.title;
        // When trackInfo is null, artist, album and year are set to empty strings rather than left
        // null.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622899.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        // The layout is refreshed after showingTrackInfo is set, and dialog 2 opens last.
        Audio622899.refreshTrackInfoLayout(audio);
        audio.showDialog(2);
    }
}
