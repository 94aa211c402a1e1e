/*
 * Runnable that replaces dialog 3 with dialog 2 showing only the item's title and description,
 * with artist, album, year and the stream field cleared to empty strings before
 * updateTrackInfoViews runs.
 */
package com.mivorio.dev731714.app796862;

final class Audio622918$18 implements Runnable {
   final Audio622918 this$0;
   final AudioItem val$a;

   Audio622918$18(Audio622918 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackTitle = this.val$a.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$a.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
