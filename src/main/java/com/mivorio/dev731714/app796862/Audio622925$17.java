package com.mivorio.dev731714.app796862;

final class Audio622925$17
    implements TrackInfoCallback
{

    final Audio622925 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3, then opens dialog 2 with the collected track info.
        this$0.removeDialog(3);
        Audio622925.access$5300(this$0);
        this$0.trackInfoTitle = val$item.title;
        // Without track info, artist, album and year become empty strings rather than null. Title
        // and description always come from the item.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio622925.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio622925.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio622925$17(Audio622925 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
