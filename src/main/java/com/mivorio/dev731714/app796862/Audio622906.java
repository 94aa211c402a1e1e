/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through StreamInfoCallback, TagInfoCallback,
 * ClearTrackInfoRunnable and TrackInfoToastRunnable.
 */
public class Audio622906 extends PlaylistActivity {

    public Audio622906() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622906_activity_title, R.array.Audio622906_track_files,
                R.array.Audio622906_track_titles, R.array.Audio622906_track_descriptions,
                R.array.Audio622906_track_types, Audio622906_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622906_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622906_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        // New callback per call, bound to this activity and this item.
        return new StreamInfoCallback(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new TagInfoCallback(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ClearTrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new TrackInfoToastRunnable(this);
    }
}
