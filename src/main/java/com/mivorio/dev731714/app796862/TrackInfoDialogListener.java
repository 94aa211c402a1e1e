package com.mivorio.dev731714.app796862;

final class TrackInfoDialogListener implements TrackInfoListener {
    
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
        activity.displayProgressBar();
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, so the previous track's values do not linger.
        if (info == null) {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        } else {
                activity.trackInfoArtist = info.artist;
                activity.trackInfoAlbum = info.album;
                activity.trackInfoYear = info.year;
        }
        // The shoutcast field is always cleared. All fields are set before applyTrackInfo, and
        // showingTrackInfo before dialog 2 is shown.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.hideProgressBar();
        // dialog 2: track info
        activity.showDialog(2);
    }
}
