/*
 * Fills the track-info fields on this$0 from the captured item and the received TrackInfo, using
 * empty strings for artist, album and year when none arrived. It then refreshes the views, marks
 * the info as showing and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622890$17 implements TrackInfoCallback
{
	final Audio622890 this$0;
	final AudioItem item;

	Audio622890$17(final Audio622890 this$0, final AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.refreshTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.resetTrackInfoState();
		this$0.showDialog(2);
	}
}
