/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622929$19
  implements Runnable
{
  final Audio622929 audio;

  Audio622929$19(Audio622929 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
