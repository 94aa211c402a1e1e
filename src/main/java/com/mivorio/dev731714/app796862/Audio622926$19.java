/*
 * Removes the owner's dialog with id 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622926$19
	implements Runnable
{
	private final Audio622926 owner;

	Audio622926$19(Audio622926 owner)
	{
		this.owner = owner;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
