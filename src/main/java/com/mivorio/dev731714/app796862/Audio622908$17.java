/*
 * When track info arrives, removes dialog 3 and refills the owner's track info fields. Artist,
 * album and year come from the result, or are empty when it is null; title and description come
 * from the item. It then refreshes the view, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622908$17 implements TrackInfoCallback {
	final Audio622908 owner;
	final AudioItem item;

	Audio622908$17(Audio622908 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfoLoaded(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio622908.resetTrackInfo(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";						
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;                                
		Audio622908.refreshTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;
		Audio622908.updateTrackInfoDialog(this.owner);	
		this.owner.showDialog(2);
	}
}
