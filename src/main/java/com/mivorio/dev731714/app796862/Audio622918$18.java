package com.mivorio.dev731714.app796862;

final class Audio622918$18 implements Runnable {
   final Audio622918 this$0;
   final AudioItem val$a;

   Audio622918$18(Audio622918 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   /**
    * Gives the same result as a null TrackInfo: only title and description come from the item, and
    * every other info field is set empty before dialog 2 is shown.
    */
   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio622918.access$5300(this.this$0);
      Audio622918.access$5500(this.this$0);
      this.this$0.infoTitle = this.val$a.title;
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoYear = "";
      this.this$0.infoGenre = "";
      this.this$0.infoDescription = this.val$a.description;
      Audio622918.access$5100(this.this$0);
      this.this$0.refreshInfoDialog = true;
      this.this$0.showDialog(2);
   }
}
