package com.mivorio.dev731714.app796862;

final class Audio622912$18 implements Runnable
{


	final Audio622912 this$0;

	final AudioItem item;


	Audio622912$18(Audio622912 audio622912, AudioItem audiounit)
	{
		this.this$0 = audio622912;
		item = audiounit;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfo();
		// Unlike the track-info listener, prepareTrackInfoDialog runs here before the fields are
		// filled. All fields except title and description are blanked.
		this$0.prepareTrackInfoDialog();
		this$0.trackTitle = item.title;
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackShoutcast = "";
		this$0.trackDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
