/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622927$19 implements Runnable
{
  final Audio622927 this$0;

  Audio622927$19(Audio622927 audio)
  {
    this$0 = audio;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
