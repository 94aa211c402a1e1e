/*
 * Track-info callback for the captured item. A result goes to showTrackInfo on this$0, error codes
 * -1 and -3 store the error text in lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622890$16 implements TrackInfoTask.Callback
{
	final Audio622890 this$0;
	final AudioItem item;

	Audio622890$16(final Audio622890 this$0, final AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackInfo2 trackInfo)
	{
		this$0.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(final String s, final int n)
	{
		switch (n)
		{
			default:
				break;
			case -3:
				// falls through
			case -1:
				this$0.lastBadHtml = s;
				break;
		}
	}
}
