package com.mivorio.dev731714.app796862;

final class AudioInfoCallback implements TrackInfoCallback {
	AudioInfoCallback(Audio622896 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	final Audio622896 outer;
	final AudioItem item;

	@Override
	public final void onInfoLoaded(TrackInfo result) {
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio622896.access$5300(outer);
		outer.infoTitle = item.title;
		if (result != null) {
			outer.infoArtist = result.artist;
			outer.infoAlbum = result.album;
			outer.infoGenre = result.genre;
		}
		else {
			// A null result still opens the dialog, with artist, album and genre left blank.
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoNotes = "";
		outer.infoSource = item.source;
		Audio622896.access$5100(outer);
		outer.infoDialogPending = true;
		Audio622896.access$5500(outer);
		outer.showDialog(2);
	}
}
