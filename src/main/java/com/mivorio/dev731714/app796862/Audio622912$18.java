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
		Audio622912.access$5300(this$0);
		// Unlike the track-info listener, access$5500 runs here before the fields are filled. All
		// fields except title and duration are blanked.
		Audio622912.access$5500(this$0);
		this$0.title = item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.notes = "";
		this$0.duration = item.duration;
		Audio622912.access$5100(this$0);
		this$0.infoLoaded = true;
		this$0.showDialog(2);
	}
}
