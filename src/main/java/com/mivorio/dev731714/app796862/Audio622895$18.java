/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description
 * with every other track field cleared.
 */
package com.mivorio.dev731714.app796862;

final class Audio622895$18
	implements Runnable
{

	final Audio622895 audio;
	final AudioItem item;

	Audio622895$18(Audio622895 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.clearTrackInfo();
		// Prepared before the fields are filled; updateTrackInfoViews then pushes the values.
		audio.prepareTrackInfoDialog();
		audio.trackTitle = item.title;
		audio.title = "";
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
