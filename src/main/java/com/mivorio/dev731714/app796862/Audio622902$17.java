/*
 * Callback that removes dialog 3, fills outer's track fields from the item and the received info,
 * then refreshes the views and shows dialog 2. When info is null, the artist, info title and album
 * are set to empty strings instead.
 */
package com.mivorio.dev731714.app796862;

final class Audio622902$17 implements TrackInfoCallback {
	final Audio622902 outer;
	final AudioItem item;

	Audio622902$17(Audio622902 _outer,
				   AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfo();

		outer.trackTitle = item.title;
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.infoTitle = info.title;
			outer.trackAlbum = info.album;
		} else {
			outer.trackArtist = "";
			outer.infoTitle = "";
			outer.trackAlbum = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
