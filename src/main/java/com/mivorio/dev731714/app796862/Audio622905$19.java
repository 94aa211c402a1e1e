/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string,
 * using the owner as its context.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622905$19 implements Runnable {
	final Audio622905 owner;

	Audio622905$19(Audio622905 audio) {
		owner = audio;
	}
	
    @Override
    public final void run() {
        // dialog 3: loading track info
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
