package com.mivorio.dev731714.app796862;

final class ShowTrackInfoTask implements Runnable {
	final Audio622899 audio;
    final AudioItem item;
	
	ShowTrackInfoTask(final Audio622899 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        // Dialog 2 is prepared right after clearing and before showingTrackInfo is set. Only
        // the title and description are filled; every other field is left blank.
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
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
