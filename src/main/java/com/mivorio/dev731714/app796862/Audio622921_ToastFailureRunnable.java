/*
 * Dismisses the activity's dialog with id 3 and then shows the unable_to_get_track_info string in
 * a long toast, as a Runnable the activity can post.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622921_ToastFailureRunnable implements Runnable
{
    private final Audio622921        activity;

    Audio622921_ToastFailureRunnable(final Audio622921 activity) {
        this.activity  =  activity;

    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
