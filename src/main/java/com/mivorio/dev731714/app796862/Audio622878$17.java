/*
 * When track info arrives, fills the activity's info fields for one item and swaps dialog 3 for
 * dialog 2. Title and description come from the item; artist, album and genre come from the info,
 * or are blank when it is null.
 */
package com.mivorio.dev731714.app796862;

final class Audio622878$17 implements TrackInfoListener
{

	final Audio622878 activity;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		Audio622878.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		if (trackinfo != null)
		{
			activity.infoArtist = trackinfo.artist;
			activity.infoAlbum = trackinfo.album;
			activity.infoGenre = trackinfo.genre;
		} else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoExtra = "";
		activity.infoDescription = item.description;
		Audio622878.populateTrackInfoViews(activity);
		// Marked ready only after the views are filled and before the dialog is prepared.
		activity.trackInfoReady = true;
		Audio622878.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

	Audio622878$17(Audio622878 audio622878, AudioItem audioitem)
	{
		activity = audio622878;
		item = audioitem;
	}
}
