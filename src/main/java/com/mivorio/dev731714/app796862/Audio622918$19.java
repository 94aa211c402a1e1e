/*
 * Runnable that closes dialog 3 and shows a toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622918$19 implements Runnable {
   final Audio622918 this$0;

   Audio622918$19(Audio622918 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
