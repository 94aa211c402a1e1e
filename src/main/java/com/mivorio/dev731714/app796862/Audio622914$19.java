package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622914$19 implements Runnable {
    final Audio622914 outer;

    Audio622914$19(Audio622914 audio622914) {
        outer = audio622914;
    }

    /**
     * 1 is Toast.LENGTH_LONG. The track fields and showingTrackInfo are not touched.
     */
    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }
}
