/*
 * Runnable that dismisses dialog 3 and reports in a toast that track info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622887$19 implements Runnable {
   final Audio622887 audio;

   Audio622887$19(Audio622887 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      // The literal 1 equals Toast.LENGTH_LONG.
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
   }
}
