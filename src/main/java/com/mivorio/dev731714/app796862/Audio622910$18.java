/*
 * Shows the track-info dialog with only the item's title and description and empty strings for the
 * other fields. Unlike Audio622910$17, it calls prepareTrackInfoDialog before the fields are set.
 */
package com.mivorio.dev731714.app796862;

final class Audio622910$18 implements Runnable {
    final /* synthetic */ Audio622910 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio622910$18(Audio622910 audio622910, AudioItem audioItem) {
        this.this$0 = audio622910;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
