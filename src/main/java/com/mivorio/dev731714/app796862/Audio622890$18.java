/*
 * Shows the item's title and description with empty artist, album, year and shoutcast fields. It
 * runs the same sequence as Audio622890$17 does when it gets no TrackInfo, ending by replacing
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622890$18 implements Runnable
{
	final Audio622890 this$0;
	final AudioItem item;

	Audio622890$18(final Audio622890 this$0, final AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoState();
		this$0.showDialog(2);
	}
}
