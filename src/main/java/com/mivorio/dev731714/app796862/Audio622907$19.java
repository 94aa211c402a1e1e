/*
 * Removes dialog 3 from Audio622907 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622907$19 implements Runnable {
  private final Audio622907 audio;

  Audio622907$19(Audio622907 audio) {
    this.audio = audio;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
