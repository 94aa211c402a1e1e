/*
 * Runnable that removes dialog 3 from its owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622883$19 implements Runnable

{

    final Audio622883 owner;


    Audio622883$19(final Audio622883 audio)
    {
        owner = audio;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
