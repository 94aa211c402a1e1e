package com.mivorio.dev731714.app796862;

// Shows the tag info read for an audio item
final class Audio622901_TagInfoListener implements TrackInfoListener
{
	final Audio622901 activity;
	final AudioItem item;

	Audio622901_TagInfoListener(Audio622901 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo tagInfo)
	{
		// Dialog 3 is removed before the fields are reset, and dialog 2 is shown only after
		// trackInfoReady is set.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoUrl = item.url;
		if (tagInfo != null)
		{
			activity.trackInfoTitle = tagInfo.title;
			activity.trackInfoArtist = tagInfo.artist;
			activity.trackInfoAlbum = tagInfo.album;
		}
		else
		{
			// A null tag info gives blank title, artist and album instead of values left from an
			// earlier item.
			activity.trackInfoTitle = "";
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
		}
		activity.trackInfoDetails = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoDisplay();
		activity.trackInfoReady = true;
		activity.stopTrackInfoRefresh();
		activity.showDialog(2);
	}
}
