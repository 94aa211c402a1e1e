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
	public final void onLoaded(TrackInfo info) {
		outer.removeDialog(3);
		Audio622902.access$5300 (outer);

		outer.infoItemTitle = item.title;
		if (info != null) {
			outer.infoArtist = info.artist;
			outer.infoTitle = info.title;
			outer.infoAlbum = info.album;
		} else {
			outer.infoArtist = "";
			outer.infoTitle = "";
			outer.infoAlbum = "";
		}
		outer.infoDetails = "";
		outer.infoItemUrl = item.url;

		Audio622902.access$5100 (outer);
		outer.trackInfoShown = true;
		Audio622902.access$5500 (outer);
		outer.showDialog(2);
	}
}
