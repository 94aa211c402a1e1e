/*
 * Fills the owner's info fields from a looked-up TrackInfo for one AudioItem, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622932$17 implements TrackInfoCallback {
    final /* synthetic */ Audio622932 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio622932$17(Audio622932 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio622932.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // A null info still opens the dialog, with artist, song and album blanked rather than left
        // from an earlier track.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoSong = info.song;
            this.this$0.infoAlbum = info.album;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoSong = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        // Title and URL always come from the item, not from the lookup.
        this.this$0.infoUrl = this.val$item.url;
        Audio622932.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio622932.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
