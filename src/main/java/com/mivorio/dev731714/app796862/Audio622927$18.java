package com.mivorio.dev731714.app796862;

final class Audio622927$18 implements Runnable
{
  final Audio622927 this$0;
  final AudioItem val$item;

  Audio622927$18(Audio622927 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void run()
  {
    // Same result as a lookup with no track info: only the item's title and uri are filled in.
    this$0.removeDialog(3);
    Audio622927.access$5300(this$0);
    Audio622927.access$5500(this$0);
    this$0.infoTitle = val$item.title;
    // Empty strings rather than null clear values left from an earlier item.
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoDescription = "";
    this$0.infoUri = val$item.url;
    Audio622927.access$5100(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
