package com.mivorio.dev731714.app796862;

final class TrackInfoDialogListener implements TrackInfoCallback {
    
    final AudioItem item;
    final Audio622894 activity;
    
    TrackInfoDialogListener(Audio622894 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        // dialog 3: fetching track info
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackTitle = item.title;
        // A null info blanks artist, album and year, so the previous track's values do not linger.
        if (info == null) {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        } else {
                activity.trackArtist = info.artist;
                activity.trackAlbum = info.album;
                activity.trackYear = info.year;
        }
        // The shoutcast field is always cleared. All fields are set before updateTrackInfoViews,
        // and showingTrackInfo before dialog 2 is shown.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;

        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        // dialog 2: track info
        activity.showDialog(2);
    }
}
