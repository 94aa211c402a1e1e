/*
 * Runnable that removes dialog 3 from the activity and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622893$19 implements Runnable {
	final Audio622893 audio;

    Audio622893$19(Audio622893 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		final Audio622893 audio = this.audio;

        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }
}
