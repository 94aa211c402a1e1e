/*
 * Closes dialog 3 and shows the unable_to_get_track_info message as a toast in place of track
 * details.
 */
package com.mivorio.dev731714.app796862;

import android.widget.Toast;

final class Audio622891$19
    implements Runnable
{

    Audio622891$19(Audio622891 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio622891 audio;
}
