/*
 * Stream-info callback tied to one Audio622916 and AudioItem: it passes successful info to
 * outer.handleStreamInfo with the item it was created for. On error it stores the message on outer
 * for some codes and drops the rest.
 */
package com.mivorio.dev731714.app796862;

final class Audio622916$16
    implements StreamInfoTask.Callback
{

    Audio622916$16(Audio622916 audio622916, AudioItem audioitem)
    {
        outer = audio622916;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(TrackInfo2 trackinfo2)
    {
        outer.handleStreamInfo(item, trackinfo2);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep their message
        if (i == -3 || i == -1)
            outer.streamErrorMessage = s;
    }

    final Audio622916 outer;
    final AudioItem item;
}
