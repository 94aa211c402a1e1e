/*
 * Shows dialog 2 for one AudioItem with only its title and URL, removing dialog 3 first and
 * blanking the other info fields.
 */
package com.mivorio.dev731714.app796862;

final class Audio622932$18 implements Runnable {
    final /* synthetic */ Audio622932 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio622932$18(Audio622932 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio622932.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // Blanking these keeps an earlier track's values out of the dialog; the steps match the
        // null-info case in Audio622932$17.
        this.this$0.infoArtist = "";
        this.this$0.infoSong = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoUrl = this.val$item.url;
        Audio622932.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio622932.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
