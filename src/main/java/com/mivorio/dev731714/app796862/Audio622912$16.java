package com.mivorio.dev731714.app796862;

final class Audio622912$16 implements StreamInfoTask.Callback
{


	final Audio622912 this$0;

	final AudioItem item;


	Audio622912$16(Audio622912 audio622912, AudioItem audiounit)
	{
		this.this$0 = audio622912;
		item = audiounit;
	}

	@Override
	public final void onResult(TrackInfo2 trackResult)
	{
		// The result is passed on together with the item this listener was created for.
		this.this$0.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only status codes -3 and -1 record their message in lastBadHtml. All other codes are
		// ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;

	}

}
