/*
 * Removes dialog 3 from the held Audio622928 and shows a long toast with unable_to_get_track_info;
 * Toast needs the UI thread.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622928ErrorRunnable implements Runnable {
    final Audio622928 audio;

    Audio622928ErrorRunnable(Audio622928 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
