package com.mivorio.dev731714.app796862;

/**
 * Fills the activity's track fields for one item once track info arrives, then shows the info
 * dialog.
 */
final class TrackInfoLoadCallback
  implements TrackInfoCallback
{
  private final Audio622888 outer;
  private final AudioItem item;

  TrackInfoLoadCallback(Audio622888 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is dismissed before dialog 2 is shown.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackTitle = item.title;
    // With no info, the artist, album and year fields are blanked so values from an earlier track
    // do not show.
    if (info != null)
    {
      outer.trackArtist = info.artist;
      outer.trackAlbum = info.album;
      outer.trackYear = info.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
