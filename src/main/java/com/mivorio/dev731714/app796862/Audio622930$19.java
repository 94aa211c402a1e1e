/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622930$19
implements Runnable
{
    Audio622930$19(Audio622930 audio622930)
    {
        outer = audio622930;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // A duration of 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio622930 outer;
}
