/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info message as a toast of
 * duration 1, the value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622898$19
        implements Runnable
{

    final Audio622898 audio;

    Audio622898$19(Audio622898 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }
}
