/*
 * Receives a StreamInfoTask result for one AudioItem and passes it to Audio622907.
 */
package com.mivorio.dev731714.app796862;

final class Audio622907$16 implements StreamInfoTask.Callback {
  private final Audio622907 audio;
  private final AudioItem item;

  Audio622907$16(Audio622907 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code) {
    // Only error codes -3 and -1 store the message in lastBadHtml; every other error is ignored.
    if (code == -3 || code == -1) {
      audio.lastBadHtml = message;
    }
  }

  @Override
  public final void onResult(TrackInfo2 info) {
    this.audio.showTrackInfo(this.item, info);
  }
}
