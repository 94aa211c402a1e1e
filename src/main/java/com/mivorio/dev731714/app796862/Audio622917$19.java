/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622917$19
implements Runnable {

    final /* synthetic */ Audio622917 this$0;

    Audio622917$19(Audio622917 audio622917) {
        this.this$0 = audio622917;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
