/*
 * Fills the track-info fields of Audio622931 for one AudioItem and opens dialog 2 after removing
 * dialog 3. The title and description always come from the item. Artist, album and year come from
 * the TrackInfo, or are empty strings when it is null.
 */
package com.mivorio.dev731714.app796862;

final class Audio622931$17
    implements TrackInfoCallback
{

    final Audio622931 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackTitle = val$item.title;
        if (info != null)
        {
            this$0.trackArtist = info.artist;
            this$0.trackAlbum = info.album;
            this$0.trackYear = info.year;
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        // The dialog is prepared only after the fields and views hold the new values.
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio622931$17(Audio622931 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
