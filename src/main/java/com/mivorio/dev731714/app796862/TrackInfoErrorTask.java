package com.mivorio.dev731714.app796862;

import android.widget.Toast;

/**
 * Handles an error fetching the track info.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio622889 audio;

    TrackInfoErrorTask(final Audio622889 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first; no track info fields change on this path.
        audio.removeDialog(3);
        // We could not get the info for this track. Just show a toast that 
        // it was unavailable
        Toast toast = Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
