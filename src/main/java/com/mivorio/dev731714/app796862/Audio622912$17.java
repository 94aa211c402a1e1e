/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3 and takes the title and
 * description from the item. It fills artist, album and year from the result, or blanks them when
 * the result is null, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622912$17 implements TrackInfoCallback
{


	final Audio622912 this$0;

	final AudioItem item;


	Audio622912$17(Audio622912 audio622912, AudioItem audiounit)
	{
		this.this$0 = audio622912;
		item = audiounit;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		this$0.trackTitle = item.title;
		if (trackInfo != null)
		{
			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;
		} else
		{
			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";
		}
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}

}
