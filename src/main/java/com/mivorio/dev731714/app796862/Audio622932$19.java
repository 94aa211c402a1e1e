/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, leaving all
 * info fields unchanged.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622932$19 implements Runnable {
    final /* synthetic */ Audio622932 this$0;
    
    Audio622932$19(Audio622932 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
