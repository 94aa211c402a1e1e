/*
 * Builds the track-info fields from the captured item and the info it receives, then shows dialog
 * 2 after removing dialog 3.
 */
package com.mivorio.dev731714.app796862;

final class Audio622897$17 implements TrackInfoCallback {
	final Audio622897 this$0;
	final AudioItem val$a;

	Audio622897$17(final Audio622897 audio622897, final AudioItem item) {
		this.this$0 = audio622897;
		this.val$a = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackTitle = this.val$a.title;
		// A null info leaves artist, album and year empty, so values from a previous track are not
		// shown.
		if (info != null) {
			this.this$0.trackArtist = info.artist;
			this.this$0.trackAlbum = info.album;
			this.this$0.trackYear = info.year;
		} else {
			this.this$0.trackArtist = "";
			this.this$0.trackAlbum = "";
			this.this$0.trackYear = "";
		}

		// The shoutcast field is always cleared here.
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$a.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
