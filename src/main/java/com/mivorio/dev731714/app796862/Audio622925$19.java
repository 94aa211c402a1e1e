/*
 * Removes dialog 3 and shows a toast that track info could not be fetched.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622925$19
    implements Runnable
{

    final Audio622925 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622925$19(Audio622925 audio)
    {
        this$0 = audio;
    }
}
