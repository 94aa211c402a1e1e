/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class TrackInfoToastRunnable implements Runnable {
	final Audio622906 owner;

	TrackInfoToastRunnable(final Audio622906 audio) {
		this.owner = audio;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
