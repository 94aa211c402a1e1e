/*
 * Fills the activity's track info fields for one item from a TrackInfo lookup, then dismisses
 * nothing further and opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622887$17 implements TrackInfoCallback {
   final Audio622887 audio;
   final AudioItem item;

   Audio622887$17(Audio622887 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before the fields are rewritten and dialog 2 is shown.
      this.audio.removeDialog(3);
      this.audio.clearTrackInfo();
      this.audio.infoTitle = this.item.title;
      if(info != null) {
         this.audio.infoArtist = info.artist;
         this.audio.infoAlbum = info.album;
         this.audio.infoYear = info.year;
      } else {
         // A null lookup still opens the dialog, with artist, album and year set to empty strings
         // and title and description taken from the item.
         this.audio.infoAlbum = this.audio.infoArtist = this.audio.infoYear = "";
      }

      this.audio.infoShoutcast = "";
      this.audio.infoDescription = this.item.description;
      this.audio.showingTrackInfo = true;
      this.audio.infoScrollY = 0;
      this.audio.showDialog(2);
   }
}
