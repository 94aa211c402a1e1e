/*
 * Opens the track-info dialog for one AudioItem with only its title and description, with artist,
 * album, year and shoutcast left empty. Unlike the TrackInfo callback, this calls
 * prepareTrackInfoDialog before setting the fields.
 */
package com.mivorio.dev731714.app796862;

final class Audio622931$18
    implements Runnable
{

    final Audio622931 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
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

    Audio622931$18(Audio622931 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
