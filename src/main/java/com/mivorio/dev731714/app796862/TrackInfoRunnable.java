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
        // The progress bar is shown and hidden at once, because no lookup takes place here.
        activity.displayProgressBar();
        activity.hideProgressBar();

            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";

        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        // dialog 2: track info
        activity.showDialog(2);
    }
}
