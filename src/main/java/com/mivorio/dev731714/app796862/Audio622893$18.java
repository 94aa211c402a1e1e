/*
 * Runnable that shows the track-info dialog for one AudioItem with only the item's title and
 * description, blanking the artist, album, year and Shoutcast fields, through the same
 * removeDialog(3), access$5300, access$5100, access$5500 and showDialog(2) sequence as
 * Audio622893$17.
 */
package com.mivorio.dev731714.app796862;

final class Audio622893$18 implements Runnable {
	final Audio622893 audio;
    final AudioItem item;

    Audio622893$18(Audio622893 audio, AudioItem item) {
		this.audio = audio;
        this.item = item;
	} 

	@Override
	public final void run() { 
		final Audio622893 audio = this.audio;

        audio.removeDialog(3);
        Audio622893.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        
        Audio622893.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio622893.access$5500(audio);
        audio.showDialog(2);
		return;
    }
}
