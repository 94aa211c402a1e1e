/*
 * Removes managed dialog 3 and shows the unable_to_get_track_info string as a Toast with duration
 * 1, which is LENGTH_LONG.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable
  implements Runnable
{
  private final Audio622888 outer;

  ShowTrackInfoErrorRunnable(Audio622888 activity)
  {
    this.outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
