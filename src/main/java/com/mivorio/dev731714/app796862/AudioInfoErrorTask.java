/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class AudioInfoErrorTask implements Runnable {
	AudioInfoErrorTask(Audio622896 audio) {
		this.outer = audio;
	}

	final Audio622896 outer;

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
