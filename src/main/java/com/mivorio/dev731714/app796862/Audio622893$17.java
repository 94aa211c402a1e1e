/*
 * When track info arrives for one AudioItem, this removes dialog 3, calls access$5300, then fills
 * the activity's track-info fields from the item and the result before calling access$5100,
 * setting showingTrackInfo, calling access$5500 and showing dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622893$17 implements TrackInfoListener {
	final Audio622893 audio;
    final AudioItem item;

    Audio622893$17(Audio622893 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	} 

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) { 
		final Audio622893 audio = this.audio;

        audio.removeDialog(3);
        Audio622893.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description but blank
        // artist, album and year.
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
        
        Audio622893.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622893.access$5500(audio);
        audio.showDialog(2); 
		return;
    }
}
