/*
 * Removes dialog 3 and shows the unable_to_get_track_info string on this$0 as a toast with
 * duration 1, which is Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622890$19 implements Runnable
{
	final Audio622890 this$0;

	Audio622890$19(final Audio622890 this$0)
	{
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
