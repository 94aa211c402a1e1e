/*
 * Runnable that dismisses dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622895$19
	implements Runnable
{

	final Audio622895 audio;

	Audio622895$19(Audio622895 audio1)
	{
		audio = audio1;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}
}
