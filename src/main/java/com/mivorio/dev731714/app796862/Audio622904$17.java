/*
 * Fills the audio object's info fields from the item and the fetched track info, then removes
 * dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev731714.app796862;

final class Audio622904$17 implements TrackInfoCallback {

	final Audio622904 audio;

	final AudioItem item;

	Audio622904$17(Audio622904 audio2, AudioItem item2) {
		audio = audio2;
		item = item2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		audio.removeDialog(3);
		Audio622904.access$5300(audio);
		audio.infoTitle = item.title;
		// With no track info, artist, album and year are cleared to empty strings, so no values
		// from an earlier lookup remain.
		if (trackinfo != null) {
			audio.infoArtist = trackinfo.artist;
			audio.infoAlbum = trackinfo.album;
			audio.infoYear = trackinfo.year;
		} else {
			audio.infoArtist = "";
			audio.infoAlbum = "";
			audio.infoYear = "";
		}
		audio.infoShoutcast = "";
		audio.infoDescription = item.description;
		Audio622904.access$5100(audio);
		audio.showingTrackInfo = true;
		Audio622904.access$5500(audio);
		audio.showDialog(2);
	}

}
