/*
 * Handles loaded track info for one AudioItem. It removes dialog 3 and fills Audio622903's
 * track-info fields, taking the title and description from the item and using empty strings for
 * artist, album and year when info is null. It then marks track info as showing and opens dialog
 * 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622903$17 implements TrackInfoCallback {

	Audio622903$17(Audio622903 param1, AudioItem param2) {
		outer = param1;
		item = param2;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio622903.access$5300(outer);
		outer.trackInfoTitle = item.title;
		if (info == null)
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		} else
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio622903.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio622903.access$5500(outer);
		outer.showDialog(2);
	}

	private final Audio622903 outer;
	private final AudioItem item;
}
