/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through AudioItemCallback, AudioInfoCallback,
 * AudioRefreshTask and AudioInfoErrorTask.
 */
public class Audio622896 extends PlaylistActivity {

    public Audio622896() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622896_activity_title, R.array.Audio622896_track_files,
                R.array.Audio622896_track_titles, R.array.Audio622896_track_descriptions,
                R.array.Audio622896_track_types, Audio622896_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622896_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622896_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        // New callback per call, bound to this activity and this item.
        return new AudioItemCallback(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new AudioInfoCallback(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new AudioRefreshTask(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new AudioInfoErrorTask(this);
    }
}
