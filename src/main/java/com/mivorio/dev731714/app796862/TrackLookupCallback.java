/*
 * Passes a lookup result for the held AudioItem to the activity's showTrackInfo. On error, only
 * codes -3 and -1 keep the message in lastBadHtml, and other errors are ignored.
 */
package com.mivorio.dev731714.app796862;

final class TrackLookupCallback
  implements StreamInfoTask.Callback
{
  private final Audio622888 outer;
  private final AudioItem item;

  TrackLookupCallback(Audio622888 activity, AudioItem item)
  {
    this.outer = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackInfo2 info)
  {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onError(String message, int code)
  {
    if ((code == -3) || (code == -1))
      outer.lastBadHtml = message;
  }
}
