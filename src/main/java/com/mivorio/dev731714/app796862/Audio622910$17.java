/*
 * Fills the Audio622910 track fields from a TrackInfo result and from the item's own title and
 * description, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev731714.app796862;

final class Audio622910$17 implements TrackInfoCallback {
    final /* synthetic */ Audio622910 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio622910$17(Audio622910 audio622910, AudioItem audioItem) {
        this.this$0 = audio622910;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
            this.this$0.trackYear = trackInfo.year;
        } else {
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
            this.this$0.trackYear = "";
        }
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        // Runs after every field is assigned, so the views show this item's values.
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
