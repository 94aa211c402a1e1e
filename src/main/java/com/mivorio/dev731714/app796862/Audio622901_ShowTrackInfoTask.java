package com.mivorio.dev731714.app796862;

// Shows the track info of an audio item without any tag or lookup data
final class Audio622901_ShowTrackInfoTask implements Runnable
{
	final Audio622901 activity;
	final AudioItem item;

	Audio622901_ShowTrackInfoTask(Audio622901 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// These are the same steps as the tag listener, with every tag field blank. Only the
		// item's url and description are shown.
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Dialog 2 is prepared before the fields are refilled.
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.url;
		activity.trackInfoTitle = "";
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
