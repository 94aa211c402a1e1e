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
    * album and year empty rather than null, and the stream status is always cleared.
    */
   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.trackTitle = this.val$a.title;
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$a.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
