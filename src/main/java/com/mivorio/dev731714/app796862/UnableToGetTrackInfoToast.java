/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in place of track
 * info.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Audio622915 audio;

    UnableToGetTrackInfoToast(final Audio622915 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio,
                R.string.unable_to_get_track_info, 1).show();

    }
}
