package com.mivorio.dev731714.app796862;

final class ClearTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio622906 owner;

	ClearTrackInfoRunnable(final Audio622906 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();
		this.owner.prepareTrackInfoDialog();
		// With no track info available, every detail except title and description is cleared
		// before dialog 2 is shown. This matches the null case in TagInfoCallback.
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
