/*
 * Receives the outcome of a StreamInfoTask for one AudioItem. A result goes to showTrackInfo with
 * that item, and an error with code -3 or -1 keeps its string in lastBadHtml, while other codes
 * are ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622931$16
    implements StreamInfoTask.Callback
{

    final Audio622931 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 result)
    {
        this$0.showTrackInfo(val$item, result);
    }

    Audio622931$16(Audio622931 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
