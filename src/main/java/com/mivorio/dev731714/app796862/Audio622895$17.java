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
	public final void onMetadataLoaded(TrackInfo trackinfo)
	{
		// Dialog 3 is dismissed before dialog 2 opens. Without metadata, title, artist and album
		// are left empty, and genre is always cleared.
		audio.removeDialog(3);
		Audio622895.clearTrackInfo(audio);
		audio.name = item.name;
		if (trackinfo != null) {
			audio.title = trackinfo.title;
			audio.artist = trackinfo.artist;
			audio.album = trackinfo.album;
		} else
		{
			audio.title = "";
			audio.artist = "";
			audio.album = "";
		}
		audio.genre = "";
		audio.url = item.url;
		Audio622895.applyTrackFields(audio);
		audio.loaded = true;
		Audio622895.clearPreviousState(audio);
		audio.showDialog(2);
	}
}
