/*
 * Callback tied to one track and its owner: a result is passed with that track to
 * owner.showTrackInfo, while an error may store its text in owner.lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622883$16 implements StreamInfoTask.Callback

{

    final Audio622883 owner;
    final AudioItem track;


    Audio622883$16(final Audio622883 audio, final AudioItem item)
    {
        owner = audio;
        track = item;
    }

    @Override
    public final void onResult(final TrackInfo2 result)
    {
    	owner.showTrackInfo(track, result);
    }

    @Override
    public final void onError(final String htmlText, final int playlistState)
    {
        // Only the text of the states -3 and -1 is kept.
        if (playlistState == -3 || playlistState == -1)
        {
            // Each matching error overwrites the text kept from the one before; other states leave
            // it as it was.
            owner.lastBadHtml = htmlText;
        }
    }

}
