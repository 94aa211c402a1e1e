/*
 * Removes dialog 3 on the outer Audio622920 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622920$19 implements Runnable {
    final Audio622920 outer;

    Audio622920$19(Audio622920 audio622920) {
        this.outer = audio622920;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
