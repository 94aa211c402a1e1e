/*
 * Fills the owner's track fields from looked-up track info plus the item's title and description,
 * then removes dialog 3, refreshes the views and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622925$17
    implements TrackInfoCallback
{

    final Audio622925 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$item.title;
        // A null lookup still shows the dialog, with artist, album and year set to empty strings.
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        // The flag is set before the dialog is prepared and shown, matching the fallback path that
        // skips the lookup.
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio622925$17(Audio622925 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
