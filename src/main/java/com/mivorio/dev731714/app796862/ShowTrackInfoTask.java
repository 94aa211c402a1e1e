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
        Audio622899.clearTrackInfoState(audio);
        // The layout is refreshed right after clearing and before showingTrackInfo is set. Only
        // the title and description are filled; every other field is left blank.
        Audio622899.refreshTrackInfoLayout(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio622899.updateTrackInfoViews(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
