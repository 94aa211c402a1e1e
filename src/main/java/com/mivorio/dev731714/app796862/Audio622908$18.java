/*
 * Shows the track info dialog for an item using only its title and description, with artist,
 * album, year and shoutcast cleared. It follows the same steps as Audio622908$17 when that gets a
 * null result.
 */
package com.mivorio.dev731714.app796862;

final class Audio622908$18 implements Runnable {
	final Audio622908 owner;
	final AudioItem item;

	Audio622908$18(Audio622908 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		this.owner.removeDialog(3);
		Audio622908.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;                                
		Audio622908.refreshTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		Audio622908.updateTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
