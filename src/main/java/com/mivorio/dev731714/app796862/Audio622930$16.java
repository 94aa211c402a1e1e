/*
 * StreamInfoTask callback for one item. It passes a fetched TrackInfo2 to showTrackInfo and stores
 * the error string in lastBadHtml for codes -3 and -1.
 */
package com.mivorio.dev731714.app796862;

final class Audio622930$16
implements StreamInfoTask.Callback
{
    Audio622930$16(Audio622930 audio622930, AudioItem audioItem)
    {
        outer = audio622930;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackInfo2 trackinfo2)
    {
        outer.showTrackInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored, and lastBadHtml is left unchanged.
        if(i == -3 || i == -1)
        {
            outer.lastBadHtml = s;
            return;
        }
        else
        {
            return;
        }
    }

    final Audio622930 outer;
    final AudioItem item;
}
