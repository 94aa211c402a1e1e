/*
 * Closes dialog 3 and opens dialog 2 showing only the item's title and description, with the other
 * track fields blanked. Unlike AudioInfoCallback, it calls prepareTrackInfoDialog before setting
 * the fields.
 */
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
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
