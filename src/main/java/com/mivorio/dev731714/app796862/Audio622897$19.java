/*
 * Removes dialog 3 and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622897$19 implements Runnable {
	final Audio622897 this$0;

	Audio622897$19(final Audio622897 audio622897) {
		this.this$0 = audio622897;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
