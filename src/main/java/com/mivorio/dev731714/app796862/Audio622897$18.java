/*
 * Fills the track-info fields from the captured item alone, leaving artist, album, year and
 * shoutcast empty, then shows dialog 2 in place of dialog 3.
 */
package com.mivorio.dev731714.app796862;

final class Audio622897$18 implements Runnable {
	final Audio622897 this$0;
	final AudioItem val$a;

	Audio622897$18(final Audio622897 audio622897, final AudioItem item) {
		this.this$0 = audio622897;
		this.val$a = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		// Unlike the TrackInfoCallback version, the dialog is prepared before the fields are set.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackTitle = this.val$a.title;
		this.this$0.trackArtist = "";
		this.this$0.trackAlbum = "";
		this.this$0.trackYear = "";
		this.this$0.trackShoutcast = "";
		this.this$0.trackDescription = this.val$a.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
