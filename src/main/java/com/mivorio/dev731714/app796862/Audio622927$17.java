package com.mivorio.dev731714.app796862;

final class Audio622927$17 implements TrackInfoCallback
{
  final Audio622927 this$0;
  final AudioItem val$item;

  Audio622927$17(Audio622927 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown with the new fields.
    this$0.removeDialog(3);
    this$0.clearTrackInfo();
    this$0.trackTitle = val$item.title;
    // With null track info, artist, album and year are set to empty, leaving only the title and
    // description to show.
    if (paramTrackInfo != null)
    {
      this$0.trackArtist = paramTrackInfo.artist;
      this$0.trackAlbum = paramTrackInfo.album;
      this$0.trackYear = paramTrackInfo.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    // The stream status is always cleared, even when track info is present.
    this$0.trackShoutcast = "";
    this$0.trackDescription = val$item.description;
    this$0.updateTrackInfoViews();
    // Set before showDialog so dialog setup sees the track-info state.
    this$0.showingTrackInfo = true;
    this$0.prepareTrackInfoDialog();
    this$0.showDialog(2);
  }
}
