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
    // Shows dialog 2 with only the item's title and description; all other track fields are
    // blanked.
    audio.removeDialog(3);
    Audio622907.access$5300(this.audio);
    Audio622907.access$5500(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio622907.access$5100(this.audio);
    this.audio.showTrackInfo = true;
    audio.showDialog(2);
  }
}
