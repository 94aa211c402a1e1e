/*
 * Dismisses dialog 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG) saying that track
 * info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622878$19 implements Runnable
{

	final Audio622878 activity;

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	Audio622878$19(Audio622878 audio622878)
	{
		activity = audio622878;
	}
}
