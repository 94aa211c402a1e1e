/*
 * Runnable that dismisses dialog 3, clears the activity's track info state and opens dialog 2 for
 * one item, with the same field values as the null-info branch of Audio622887$17's callback.
 */
package com.mivorio.dev731714.app796862;

final class Audio622887$18 implements Runnable {
   final Audio622887 audio;
   final AudioItem item;

   Audio622887$18(Audio622887 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   /**
    * Fallback with no track info sets only the title and description.
    */
   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.infoScrollY = 0;
      this.audio.infoTitle = this.item.title;
      this.audio.infoAlbum = this.audio.infoArtist = this.audio.infoYear = "";
      this.audio.infoShoutcast = "";
      this.audio.infoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
