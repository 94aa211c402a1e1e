/*
 * Receives the outcome of a stream info lookup for one item. A result is passed with that item to
 * showTrackInfo. On error codes -3 or -1, the error text is kept in lastBadHtml.
 */
package com.mivorio.dev731714.app796862;

final class Audio622927$16 implements StreamInfoTask.Callback
{
  final Audio622927 this$0;
  final AudioItem val$item;

  Audio622927$16(Audio622927 audio, AudioItem item)
  {
    this$0 = audio;
    val$item = item;
  }

  @Override
  public final void onResult(TrackInfo2 paramTrackResult)
  {
    this$0.showTrackInfo(val$item, paramTrackResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1))
      this$0.lastBadHtml = paramString;
  }
}
