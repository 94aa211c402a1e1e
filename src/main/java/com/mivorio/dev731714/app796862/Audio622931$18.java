package com.mivorio.dev731714.app796862;

/**
 * Shows dialog 2 for the item without a lookup. Every metadata field except title and description
 * is blank.
 */
final class Audio622931$18
    implements Runnable
{

    final Audio622931 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audio622931.access$5300(this$0);
        Audio622931.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Audio622931.access$5100(this$0);
        // Set before showDialog(2) so the dialog sees the fields just written.
        this$0.trackInfoReady = true;
        this$0.showDialog(2);
    }

    Audio622931$18(Audio622931 audio, AudioItem audioitem)
    {
        this$0 = audio;
        val$item = audioitem;
    }
}
