package com.mivorio.dev731714.app796862;

final class Audio622928TrackInfoRunnable implements Runnable {
    final Audio622928 audio;
    final AudioItem item;

    Audio622928TrackInfoRunnable(Audio622928 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows dialog 2 with only the item's title and URL. Unlike the listener, it
        // resets the views before filling them.
        this.audio.removeDialog(3);
        this.audio.stopTrackInfoLookup();
        this.audio.resetTrackInfoViews();
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoDetails = "";
        this.audio.trackInfoNotes = "";
        this.audio.trackInfoUrl = this.item.url;
        this.audio.updateTrackInfoViews();
        this.audio.trackInfoReady = true;
        this.audio.showDialog(2);
    }
}
