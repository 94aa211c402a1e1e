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
    Audio622927.access$5300(this$0);
    this$0.infoTitle = val$item.title;
    // With null track info, artist, album and genre are set to empty, leaving only the title and
    // uri to show.
    if (paramTrackInfo != null)
    {
      this$0.infoArtist = paramTrackInfo.artist;
      this$0.infoAlbum = paramTrackInfo.album;
      this$0.infoGenre = paramTrackInfo.year;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    // The description is always cleared, even when track info is present.
    this$0.infoDescription = "";
    this$0.infoUri = val$item.url;
    Audio622927.access$5100(this$0);
    // Set before showDialog so dialog setup sees the track-info state.
    this$0.showingTrackInfo = true;
    Audio622927.access$5500(this$0);
    this$0.showDialog(2);
  }
}
