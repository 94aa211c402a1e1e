package com.mivorio.dev731714.app796862;

/**
 * Fills the track-info fields before showing dialog 2. When info is null, artist, album and year
 * are cleared so that values from an earlier item are not shown.
 */
final class Audio622931$17
    implements TrackInfoCallback
{

    final Audio622931 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        this$0.removeDialog(3);
        Audio622931.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (info != null)
        {
            this$0.trackInfoArtist = info.artist;
            this$0.trackInfoAlbum = info.album;
            this$0.trackInfoYear = info.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always blank on this path. Title and description come from the item, not from info.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio622931.access$5100(this$0);
        // Set before showDialog(2) so the dialog is built from the fields filled above.
        this$0.trackInfoReady = true;
        Audio622931.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio622931$17(Audio622931 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
