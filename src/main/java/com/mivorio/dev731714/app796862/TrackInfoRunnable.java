package com.mivorio.dev731714.app796862;

final class TrackInfoRunnable implements Runnable {
    
    private final AudioItem item;
    private final Audio622894 activity;
    
    TrackInfoRunnable(Audio622894 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * The path with no metadata: artist, album and year are blanked, and the title and description
     * come from the item alone.
     */
    @Override
    public final void run() {
        // dialog 3: fetching track info
        activity.removeDialog(3);
        // The lookup is cleared and the dialog prepared at once, before the fields are set.
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();

            activity.trackTitle = item.title;
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";

        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        // dialog 2: track info
        activity.showDialog(2);
    }
}
