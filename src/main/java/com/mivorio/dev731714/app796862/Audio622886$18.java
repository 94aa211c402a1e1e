/*
 * Shows the track-info dialog with only the captured item's title and description. Artist, album,
 * year and shoutcast are cleared, and it makes the same calls in the same order as Audio622886$17
 * does when it gets a null TrackInfo.
 */
package com.mivorio.dev731714.app796862;

final class Audio622886$18 implements Runnable {
	final Audio622886 activity;
	final AudioItem item;

	Audio622886$18(Audio622886 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void run() {
		// Show what information we can about the item
		activity.removeDialog(3);
    	Audio622886.access$5300(activity);
		activity.trackInfoTitle = item.title;
    	activity.trackInfoArtist = "";
    	activity.trackInfoAlbum = "";
    	activity.trackInfoYear = "";
    	activity.trackInfoShoutcast = "";
    	activity.trackInfoDescription = item.description;
    	Audio622886.access$5100(activity);
    	activity.showingTrackInfo = true;
    	Audio622886.access$5500(activity);
    	activity.showDialog(2);
	}
}
