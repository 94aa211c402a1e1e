package com.mivorio.dev731714.app796862;

final class Audio622928TrackInfoListener implements TrackInfoCallback {
    final Audio622928 audio;
    final AudioItem item;

    Audio622928TrackInfoListener(Audio622928 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.trackTitle = this.item.title;
        if (trackInfo != null) {
        	this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
            this.audio.trackYear = trackInfo.year;
        }
        else {
        	// Empty strings stop a missing result from leaving the previous track's artist, album
        	// and year on show.
        	this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
            this.audio.trackYear = "";            	
        }
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // The views are filled before showingTrackInfo is set and the dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
