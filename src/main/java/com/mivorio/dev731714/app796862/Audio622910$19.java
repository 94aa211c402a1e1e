/*
 * Closes dialog 3 and shows a long toast saying the track info is unavailable.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622910$19 implements Runnable {
    final /* synthetic */ Audio622910 this$0;

    Audio622910$19(Audio622910 audio622910) {
        this.this$0 = audio622910;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
