/*
 * Shows track info for the captured item without any lookup result: closes dialog 3, sets the
 * title and description from the item, empties the artist, album, year and shoutcast fields, and
 * opens dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev731714.app796862;

final class Audio622917$18
implements Runnable {

    final /* synthetic */ Audio622917 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio622917$18(Audio622917 audio622917, AudioItem audioitem) {
        this.this$0 = audio622917;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio622917.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$item.description;
        Audio622917.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio622917.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
