/*
 * Callback for a StreamInfoTask that shows the fetched track info for the captured item, and on
 * error codes -1 or -3 keeps the returned text in lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622895$16
	implements StreamInfoTask.Callback
{

	final Audio622895 audio;
	final AudioItem item;

	Audio622895$16(Audio622895 audio1, AudioItem audioitem)
	{
		audio = audio1;
		item = audioitem;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Other error codes are ignored.
		switch (i) {
			case -1:
			case -3:
				audio.lastBadHtml = s;
				break;
		}
	}

	@Override
	public final void onResult(TrackInfo2 trackinfo2)
	{
		audio.showTrackInfo(item, trackinfo2);
	}
}
