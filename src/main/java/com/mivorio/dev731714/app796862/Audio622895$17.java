package com.mivorio.dev731714.app796862;

final class Audio622895$17
	implements TrackInfoCallback
{

	final Audio622895 audio;
	final AudioItem item;

	Audio622895$17(Audio622895 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is dismissed before dialog 2 opens. Without metadata, title, artist and album
		// are left empty, and year is always cleared.
		audio.removeDialog(3);
		audio.clearTrackInfo();
		audio.trackTitle = item.title;
		if (trackinfo != null) {
			audio.title = trackinfo.title;
			audio.trackArtist = trackinfo.artist;
			audio.trackAlbum = trackinfo.album;
		} else
		{
			audio.title = "";
			audio.trackArtist = "";
			audio.trackAlbum = "";
		}
		audio.trackYear = "";
		audio.trackDescription = item.description;
		audio.updateTrackInfoViews();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}
