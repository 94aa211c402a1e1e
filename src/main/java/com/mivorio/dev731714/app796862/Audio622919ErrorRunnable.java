/*
 * Runnable that removes dialog 3 from outer and shows a toast saying track info could not be
 * obtained.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622919ErrorRunnable implements Runnable {

    final Audio622919 outer;

    Audio622919ErrorRunnable(Audio622919 audio622919) {
        this.outer = audio622919;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
