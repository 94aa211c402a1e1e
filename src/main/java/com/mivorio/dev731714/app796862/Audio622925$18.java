package com.mivorio.dev731714.app796862;

final class Audio622925$18
    implements Runnable
{

    final Audio622925 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same dialog switch as with track info, but only the item's title and description are
        // shown; the other fields are cleared to empty strings.
        this$0.removeDialog(3);
        Audio622925.access$5300(this$0);
        Audio622925.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio622925.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio622925$18(Audio622925 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }
}
