/*
 * Fills the track fields of Audio622907 for one AudioItem once track info arrives, then swaps
 * dialog 3 for dialog 2. Title and description always come from the item. Artist, album and year
 * come from the TrackInfo, or are blanked when it is null, and the shoutcast field is always
 * cleared.
 */
package com.mivorio.dev731714.app796862;

final class Audio622907$17 implements TrackInfoCallback {
  private final Audio622907 audio;
  private final AudioItem item;

  Audio622907$17(Audio622907 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.trackTitle = this.item.title;
    if (info != null) {
      this.audio.trackArtist = info.artist;
      this.audio.trackAlbum = info.album;
      this.audio.trackYear = info.year;
    } else {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
