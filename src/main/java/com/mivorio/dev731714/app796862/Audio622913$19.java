/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched, using the
 * Audio622913 as the toast context.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622913$19 implements Runnable {
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio622913$19(Audio622913 audio622913) {
        outer = audio622913;
    }

    final Audio622913 outer;
}
