package com.mivorio.dev731714.app796862;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast. Neither the track-info fields nor
 * showingTrackInfo change.
 */
final class Audio622931$19
    implements Runnable
{

    final Audio622931 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio622931$19(Audio622931 audio)
    {
        this$0 = audio;
    }
}
