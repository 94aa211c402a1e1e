/*
 * Runs after a failed track-info fetch: it removes the fetching dialog (id 3) and shows a long
 * toast saying the track info could not be got.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
    
    final Audio622894 activity;
    
    TrackInfoFailureRunnable(Audio622894 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // dialog 3: fetching track info
        activity.removeDialog(3);
        Toast toast = Toast.makeText(activity,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
