package com.mivorio.dev731714.app796862;

final class Audio622891$16
    implements TrackLookup.ResultListener
{

    Audio622891$16(Audio622891 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    /**
     * Only codes -3 and -1 are recorded. Any other code leaves lastLookupError unchanged and
     * produces nothing visible.
     */
    @Override
    public final void onLookupError(String errorMsg, int errorCode)
    {
        // Only error codes -3 and -1 keep their message
        if(errorCode == -3 || errorCode == -1)
            audio.lastLookupError = errorMsg;
    }

    @Override
    public final void onTrackResult(TrackResult trackresult)
    {
        // Passes along the item captured when the lookup started, not the item playing now.
        Audio622891.showTrackInfo(audio, item, trackresult);
    }

    final Audio622891 audio;
    final AudioItem item;
}
