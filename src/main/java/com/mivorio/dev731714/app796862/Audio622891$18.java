/*
 * Shows the track info dialog without any metadata lookup: closes dialog 3, clears the old info,
 * fills only the item's title and description with the other fields blank, then refreshes the
 * views and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622891$18
    implements Runnable
{

    Audio622891$18(Audio622891 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio622891 audio;
    final AudioItem item;
}
