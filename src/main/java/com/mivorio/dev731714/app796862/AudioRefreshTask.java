package com.mivorio.dev731714.app796862;

final class AudioRefreshTask implements Runnable {
	AudioRefreshTask(Audio622896 audio, AudioItem audioItem) {
		this.outer = audio;
		this.item = audioItem;
	}

	final Audio622896 outer;
	final AudioItem item;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio622896.access$5300(outer);
		Audio622896.access$5500(outer);
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoNotes = "";
		outer.infoSource = item.source;
		Audio622896.access$5100(outer);
		outer.infoDialogPending = true;
		outer.showDialog(2);
	}
}
