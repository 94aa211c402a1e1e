/*
 * Once track info arrives, closes dialog 3, fills the outer activity's track fields from the item
 * and the result, and opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class AudioInfoCallback implements TrackInfoCallback {
	AudioInfoCallback(Audio622896 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	final Audio622896 outer;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo result) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackTitle = item.title;
		if (result != null) {
			outer.trackArtist = result.artist;
			outer.trackAlbum = result.album;
			outer.trackYear = result.year;
		}
		else {
			// A null result still opens the dialog, with artist, album and year left blank.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		// The shoutcast field is always cleared, and the description comes from the item rather
		// than the result.
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
