/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio622892 audio;

    TrackInfoErrorRunnable(Audio622892 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
