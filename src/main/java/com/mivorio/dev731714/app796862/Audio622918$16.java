/*
 * Callback holding an Audio622918 and an item: a result is shown through showTrackInfo, and an
 * error stores its message in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev731714.app796862;

final class Audio622918$16 implements StreamInfoTask.Callback {
   final Audio622918 this$0;
   final AudioItem val$a;

   Audio622918$16(Audio622918 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void onResult(TrackInfo2 info) {
      this.this$0.showTrackInfo(this.val$a, info);
   }

   @Override
   public final void onError(String message, int code) {
      if(code == -3 || code == -1) {
         this.this$0.lastBadHtml = message;
      }

   }
}
