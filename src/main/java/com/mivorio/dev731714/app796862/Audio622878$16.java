/*
 * Passes the track resolution result for one item to the activity's handler; on error it keeps the
 * message only for codes -3 and -1 and ignores all others.
 */
package com.mivorio.dev731714.app796862;

final class Audio622878$16 implements TrackResolver.ResultListener
{

	final Audio622878 activity;
	final AudioItem item;

	@Override
	public final void onResult(TrackResult trackresult)
	{
		Audio622878.handleTrackResult(activity, item, trackresult);
	}

	@Override
	public final void onError(String s, int i)
	{
		if (i == -3 || i == -1)
		{
			activity.lastErrorMessage = s;
		}
	}

	Audio622878$16(Audio622878 audio622878, AudioItem audioitem)
	{
		activity = audio622878;
		item = audioitem;
	}
}
