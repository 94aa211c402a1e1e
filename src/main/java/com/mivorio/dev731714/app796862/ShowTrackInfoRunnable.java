/*
 * Removes dialog 3 and resets the activity's track-info fields. It then sets the title and
 * description from the AudioItem and blanks the other fields so values from an earlier track do
 * not show.
 */
package com.mivorio.dev731714.app796862;

/**
 * Shows the info dialog with only the item's title and description known.
 */
final class ShowTrackInfoRunnable
  implements Runnable
{
  private final Audio622888 outer;
  private final AudioItem item;

  ShowTrackInfoRunnable(Audio622888 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = item.description;
    // The views are refreshed before showDialog(2), so the dialog opens with these values.
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
