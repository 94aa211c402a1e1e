/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622902$19 implements Runnable {
	final Audio622902 outer;

	Audio622902$19(Audio622902 _outer) {
		outer = _outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
