/*
 * Callback for a stream info lookup on one item: a result is shown through showTrackInfo, and
 * error codes -3 or -1 keep the text in lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622925$16
    implements StreamInfoTask.Callback
{

    final Audio622925 this$0;
    final AudioItem val$item;

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code leaves lastBadHtml as it was.
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        this$0.showTrackInfo(val$item, trackinfo2);
    }

    Audio622925$16(Audio622925 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
