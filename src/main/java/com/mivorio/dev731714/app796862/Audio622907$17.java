package com.mivorio.dev731714.app796862;

final class Audio622907$17 implements TrackInfoCallback {
  private final Audio622907 audio;
  private final AudioItem item;

  Audio622907$17(Audio622907 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo info) {
    // Dialog 3 is removed before dialog 2 is shown.
    audio.removeDialog(3);
    Audio622907.access$5300(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoGenre = info.genre;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoGenre = "";
    }
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio622907.access$5100(this.audio);
    this.audio.showTrackInfo = true;
    Audio622907.access$5500(this.audio);
    audio.showDialog(2);
  }
}
