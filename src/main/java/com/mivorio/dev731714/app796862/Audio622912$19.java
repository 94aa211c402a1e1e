/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622912$19 implements Runnable
{


	final Audio622912 this$0;


	Audio622912$19(Audio622912 audio622912)
	{
		this.this$0 = audio622912;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}

}
