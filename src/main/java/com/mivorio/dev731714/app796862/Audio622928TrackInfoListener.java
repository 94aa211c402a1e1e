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
        this.audio.stopTrackInfoLookup();
        this.audio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        	this.audio.trackInfoArtist = trackInfo.artist;
            this.audio.trackInfoAlbum = trackInfo.album;
            this.audio.trackInfoDetails = trackInfo.year;
        }
        else {
        	// Empty strings stop a missing result from leaving the previous track's artist, album
        	// and details on show.
        	this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoDetails = "";            	
        }
        this.audio.trackInfoNotes = "";
        this.audio.trackInfoUrl = this.item.url;
        this.audio.updateTrackInfoViews();
        // The views are filled before trackInfoReady is set and the dialog is shown.
        this.audio.trackInfoReady = true;
        this.audio.resetTrackInfoViews();
        this.audio.showDialog(2);
    }
}
