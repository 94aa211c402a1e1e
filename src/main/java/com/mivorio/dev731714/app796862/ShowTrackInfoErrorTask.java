/*
 * Runnable that removes dialog 3 from audio and shows a long toast saying the track info could not
 * be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable {
	final Audio622899 audio;
	
	ShowTrackInfoErrorTask(final Audio622899 audio) {
		this.audio = audio;
	}
	
    @Override
    public final void run() {
            audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
