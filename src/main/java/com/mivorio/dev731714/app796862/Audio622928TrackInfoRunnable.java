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
        // Fallback that shows dialog 2 with only the item's title and description. Unlike the listener, it
        // prepares the dialog before filling the fields.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfo();
        this.audio.prepareTrackInfoDialog();
        this.audio.trackTitle = this.item.title;
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackYear = "";
        this.audio.trackShoutcast = "";
        this.audio.trackDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
