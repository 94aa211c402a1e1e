package com.mivorio.dev731714.app796862;

final class Audio622912$17 implements TrackInfoListener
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
		// Dialog 3 is removed first. Track fields fall back to empty strings when trackInfo is
		// null.
		this$0.removeDialog(3);
		Audio622912.access$5300(this$0);
		this$0.title = item.title;
		if (trackInfo != null)
		{
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.genre = trackInfo.genre;
		} else
		{
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		this$0.notes = "";
		this$0.duration = item.duration;
		Audio622912.access$5100(this$0);
		// infoLoaded is set before dialog 2 is shown.
		this$0.infoLoaded = true;
		Audio622912.access$5500(this$0);
		this$0.showDialog(2);
	}

}
