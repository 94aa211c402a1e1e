/*
 * Closes dialog 3 and shows a long toast telling the user that the track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622901_TrackInfoFailureTask implements Runnable
{
	final Audio622901 activity;

	Audio622901_TrackInfoFailureTask(Audio622901 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(
			activity, R.string.unable_to_get_track_info, 
			Toast.LENGTH_LONG).show();
	}
}
