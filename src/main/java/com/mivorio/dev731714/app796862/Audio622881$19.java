/*
 * Closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622881$19 implements Runnable {
	final Audio622881 outer;

	Audio622881$19(Audio622881 audio){
		outer = audio;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
