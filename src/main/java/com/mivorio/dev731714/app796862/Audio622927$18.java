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
    // Same result as a lookup with no track info: only the item's title and description are filled in.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.prepareTrackInfoDialog();
    this$0.trackTitle = val$item.title;
    // Empty strings rather than null clear values left from an earlier item.
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackInfoViews();
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
