/*
 * Removes dialog 3 and shows the unable_to_get_track_info string in a toast lasting
 * Toast.LENGTH_LONG (value 1).
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622903$19
	implements Runnable {

	Audio622903$19(Audio622903 param1) {
		outer = param1;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio622903 outer;
}
