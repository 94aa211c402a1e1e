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
		Audio622902.access$5300 (outer);
		Audio622902.access$5500(outer);
		outer.infoItemTitle = item.title;
		outer.infoArtist = "";
		outer.infoTitle = "";
		outer.infoAlbum = "";
		outer.infoDetails = "";
		outer.infoItemUrl = item.url;

		Audio622902.access$5100 (outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
