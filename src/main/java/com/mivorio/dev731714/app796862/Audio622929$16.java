/*
 * Callback tied to one Audio622929 and one AudioItem that forwards stream track info for that item
 * to the activity and, for error codes -3 or -1, keeps the returned HTML in lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622929$16
  implements StreamInfoTask.Callback
{
  final Audio622929 audio;
  final AudioItem item;

  Audio622929$16(Audio622929 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo2 trackInfo)
  {
    Audio622929.access$3300(this.audio, this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
