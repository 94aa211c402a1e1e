/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622928ResultListener,
 * Audio622928TrackInfoListener, Audio622928TrackInfoRunnable and Audio622928ErrorRunnable.
 */
public class Audio622928 extends PlaylistActivity {

    public Audio622928() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622928_activity_title, R.array.Audio622928_track_files,
                R.array.Audio622928_track_titles, R.array.Audio622928_track_descriptions,
                R.array.Audio622928_track_types, Audio622928_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622928_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622928_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        // New callback per call, bound to this activity and this item.
        return new Audio622928ResultListener(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622928TrackInfoListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622928TrackInfoRunnable(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio622928ErrorRunnable(this);
    }
}
