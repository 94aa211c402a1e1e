/*
 * Shows dialog 2 for an AudioItem with only its title and description, after removing dialog 3 and
 * blanking artist, album, year and shoutcast. Unlike the TrackInfoCallback, it runs
 * prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev731714.app796862;

final class Audio622907$18 implements Runnable {
  private final Audio622907 audio;
  private final AudioItem item;

  Audio622907$18(Audio622907 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    this.audio.clearTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
