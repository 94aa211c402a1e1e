/*
 * Shows the same track-info dialog as the loaded-info callback, but without a lookup result: only
 * the item's title and description are filled, and every other track-info field is set to empty.
 */
package com.mivorio.dev731714.app796862;

final class Audio622903$18 implements Runnable {

	Audio622903$18(Audio622903 param1, AudioItem param2) {
		outer = param1;
		item = param2;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio622903.access$5300(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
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
