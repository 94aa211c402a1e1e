/*
 * Shows dialog 2 for an item using only its title and description, with artist, album, year and
 * shoutcast blanked.
 */
package com.mivorio.dev731714.app796862;

final class Audio622925$18
    implements Runnable
{

    final Audio622925 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, unlike the track info callback,
        // which prepares it afterwards.
        this$0.prepareTrackInfoDialog();
        this$0.trackTitle = val$item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622925$18(Audio622925 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
