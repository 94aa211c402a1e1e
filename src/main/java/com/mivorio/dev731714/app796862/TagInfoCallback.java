/*
 * Fills the owner's track detail fields for one item from tag data, after removing dialog 3, then
 * shows dialog 2. Title and description always come from the item, the shoutcast field is always
 * cleared, and a null TrackInfo leaves artist, album and year empty.
 */
package com.mivorio.dev731714.app796862;

final class TagInfoCallback implements TrackInfoCallback {
	final AudioItem item;
	final Audio622906 owner;

	TagInfoCallback(final Audio622906 audio, final AudioItem item) {
		this.owner = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.clearTrackInfo();

		this.owner.trackTitle = this.item.title;

		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}

		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.prepareTrackInfoDialog();
		this.owner.showDialog(2);
	}
}
