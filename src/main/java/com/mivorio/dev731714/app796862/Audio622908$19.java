/*
 * Removes dialog 3 and shows a toast saying track info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622908$19 implements Runnable {
	final Audio622908 owner;

	Audio622908$19(Audio622908 owner) {
		this.owner = owner;
	}
        
	@Override
	public void run() {
		this.owner.removeDialog(3);
		// The literal 1 is the value of Toast.LENGTH_LONG.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	}
}
