package com.mivorio.dev731714.app796862;

final class Audio622907$16 implements StreamInfoTask.Callback {
  private final Audio622907 audio;
  private final AudioItem item;

  Audio622907$16(Audio622907 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onStatus(String message, int code) {
    // Only codes -3 and -1 keep their message; other codes are ignored.
    if (code == -3 || code == -1) {
      audio.lastStreamMessage = message;
    }
  }

  @Override
  public final void onTrackInfo(TrackInfo2 info) {
    // Forwards using the item captured when this callback was created.
    Audio622907.access$3300(this.audio, this.item, info);
  }
}
