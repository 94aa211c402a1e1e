package com.mivorio.dev731714.app796862;

// Handles the response to a track info lookup for an audio item
final class Audio622901_TrackLookupListener implements StreamInfoTask.Callback
{
	final Audio622901 activity;
	final AudioItem item;

	Audio622901_TrackLookupListener(Audio622901 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo2 result)
	{
		activity.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String msg, int errorCode)
	{
		// Keep the message only for these error codes
		if (errorCode == -3 || errorCode == -1)
		{
			// Any other error code leaves an earlier lastBadHtml in place and drops this
			// message.
			activity.lastBadHtml = msg;
		}
	}
}
