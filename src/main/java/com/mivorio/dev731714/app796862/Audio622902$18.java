/*
 * Runnable that removes dialog 3 and shows dialog 2 with only the item's title and description.
 * Artist, info title, album and shoutcast are set to empty strings.
 */
package com.mivorio.dev731714.app796862;

final class Audio622902$18 implements Runnable {
	final Audio622902 outer;
	final AudioItem item;

	Audio622902$18(Audio622902 _outer,
				   AudioItem _item) {
		outer = _outer;
		item = _item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.prepareTrackInfoDialog();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.infoTitle = "";
		outer.trackAlbum = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;

		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
