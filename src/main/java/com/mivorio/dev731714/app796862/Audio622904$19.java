/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622904$19 implements Runnable {

	final Audio622904 audio;

	Audio622904$19(Audio622904 audio2) {
		audio = audio2;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

}
