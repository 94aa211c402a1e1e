/*
 * Runnable that closes dialog 3 and shows a toast saying track info could not be obtained.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622916$19
    implements Runnable
{

    Audio622916$19(Audio622916 audio622916)
    {
        outer = audio622916;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio622916 outer;
}
