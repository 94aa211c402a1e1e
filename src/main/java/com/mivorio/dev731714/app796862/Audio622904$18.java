/*
 * Same display path as the track info callback but without looked-up data: only the item's title
 * and description are kept, and artist, album, year and shoutcast are cleared.
 */
package com.mivorio.dev731714.app796862;

final class Audio622904$18 implements Runnable {

	final Audio622904 audio;

	final AudioItem item;

	Audio622904$18(Audio622904 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio622904.access$5300(audio);
		audio.infoTitle = item.title;
		audio.infoArtist = "";
		audio.infoAlbum = "";
		audio.infoYear = "";
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio622904.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio622904.access$5500(audio);
		audio.showDialog(2);
	}

}
