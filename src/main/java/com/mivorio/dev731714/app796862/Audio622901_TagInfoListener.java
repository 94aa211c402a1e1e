package com.mivorio.dev731714.app796862;

// Shows the tag info read for an audio item
final class Audio622901_TagInfoListener implements TrackInfoCallback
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
		// showingTrackInfo is set.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackTitle = item.url;
		if (tagInfo != null)
		{
			activity.trackInfoTitle = tagInfo.title;
			activity.trackArtist = tagInfo.artist;
			activity.trackAlbum = tagInfo.album;
		}
		else
		{
			// A null tag info gives blank title, artist and album instead of values left from an
			// earlier item.
			activity.trackInfoTitle = "";
			activity.trackArtist = "";
			activity.trackAlbum = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
