package com.mivorio.dev731714.app796862;

final class Audio622912$16 implements TrackLookup.ResultListener
{


	final Audio622912 this$0;

	final AudioItem item;


	Audio622912$16(Audio622912 audio622912, AudioItem audiounit)
	{
		this.this$0 = audio622912;
		item = audiounit;
	}

	@Override
	public final void onResult(TrackResult trackResult)
	{
		// The result is passed on together with the item this listener was created for.
		Audio622912.access$3300(this.this$0, item, trackResult);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only status codes -3 and -1 record their message in lastError. All other codes are
		// ignored.
		if (i == -3 || i == -1)
			this$0.lastError = s;

	}

}
