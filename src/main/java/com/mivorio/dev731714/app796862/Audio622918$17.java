package com.mivorio.dev731714.app796862;

final class Audio622918$17 implements TrackInfoCallback {
   final Audio622918 this$0;
   final AudioItem val$a;

   Audio622918$17(Audio622918 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$a = item;
   }

   /**
    * Removes dialog 3, then fills the info fields and shows dialog 2. A null info leaves artist,
    * album and year empty rather than null, and genre is always cleared.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Audio622918.access$5300(this.this$0);
      this.this$0.infoTitle = this.val$a.title;
      if(info != null) {
         this.this$0.infoArtist = info.artist;
         this.this$0.infoAlbum = info.album;
         this.this$0.infoYear = info.year;
      } else {
         this.this$0.infoArtist = "";
         this.this$0.infoAlbum = "";
         this.this$0.infoYear = "";
      }

      this.this$0.infoGenre = "";
      this.this$0.infoDescription = this.val$a.description;
      Audio622918.access$5100(this.this$0);
      this.this$0.refreshInfoDialog = true;
      Audio622918.access$5500(this.this$0);
      this.this$0.showDialog(2);
   }
}
