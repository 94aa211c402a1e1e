/*
 * Shows the track-info dialog for one item with no looked-up details: the title and description
 * come from the item and the other fields are blank, then dialog 3 is swapped for dialog 2 in the
 * same order as the info listener.
 */
package com.mivorio.dev731714.app796862;

final class Audio622878$18 implements Runnable
{

	final Audio622878 activity;
	final AudioItem item;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio622878.clearTrackInfo(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoExtra = "";
		activity.infoDescription = item.description;
		Audio622878.populateTrackInfoViews(activity);
		activity.trackInfoReady = true;
		Audio622878.prepareTrackInfoDialog(activity);
		activity.showDialog(2);
	}

	Audio622878$18(Audio622878 audio622878, AudioItem audioitem)
	{
		activity = audio622878;
		item = audioitem;
	}
}
