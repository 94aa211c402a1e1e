/*
 * A track-info callback that fills the activity's track-info fields for the captured item and then
 * shows dialog 2 after removing dialog 3. The title and description always come from the item.
 */
package com.mivorio.dev731714.app796862;

final class Audio622886$17 implements TrackInfoCallback {
	final Audio622886 activity;
	final AudioItem item;
	Audio622886$17(Audio622886 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		Audio622886.access$5300(activity);
		activity.trackInfoTitle = item.title;
		// A null info blanks artist, album and year instead of failing; the shoutcast field is
		// cleared in both cases.
		if(info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;				 				
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio622886.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio622886.access$5500(activity);
		activity.showDialog(2);
	}
}
