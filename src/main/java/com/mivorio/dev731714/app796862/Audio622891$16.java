package com.mivorio.dev731714.app796862;

final class Audio622891$16
    implements StreamInfoTask.Callback
{

    Audio622891$16(Audio622891 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 are recorded. Any other code leaves lastBadHtml unchanged and
     * produces nothing visible.
     */
    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        // Only error codes -3 and -1 keep their message
        if(errorCode == -3 || errorCode == -1)
            audio.lastBadHtml = errorMsg;
    }

    @Override
    public final void onResult(TrackInfo2 trackresult)
    {
        // Passes along the item captured when the lookup started, not the item playing now.
        audio.showTrackInfo(item, trackresult);
    }

    final Audio622891 audio;
    final AudioItem item;
}
