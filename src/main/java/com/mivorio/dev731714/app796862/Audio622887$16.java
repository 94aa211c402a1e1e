/*
 * Callback for one item's stream info request: a result is shown as that item's track info. Error
 * codes -3 and -1 store the returned HTML on the activity, and other errors are ignored.
 */
package com.mivorio.dev731714.app796862;

final class Audio622887$16 implements StreamInfoTask.Callback {
   final Audio622887 audio;
   final AudioItem item;

   Audio622887$16(Audio622887 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.audio.showTrackInfo(this.item, info);
   }

   @Override
   public final void onError(String html, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = html;
      }

   }
}
