/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long Toast.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622886$19 implements Runnable {
	final Audio622886 activity;

	Audio622886$19(Audio622886 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();	
	}
}
