/*
 * Handles a track info reply for the captured audio item: closes dialog 3, fills the activity's
 * info fields from the item and the result, then marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622917$17
implements TrackInfoListener {

    final /* synthetic */ Audio622917 this$0;
    final /* synthetic */ AudioItem val$currentAudio;

    Audio622917$17(Audio622917 audio622917, AudioItem audioitem) {
        this.this$0 = audio622917;
        this.val$currentAudio = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.this$0.removeDialog(3);
        Audio622917.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$currentAudio.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (result == null) {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        } else {
            this.this$0.infoArtist = result.artist;
            this.this$0.infoAlbum = result.album;
            this.this$0.infoYear = result.year;
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$currentAudio.description;
        Audio622917.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio622917.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
