/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through TrackLoadListener, TrackTagListener,
 * ShowTrackInfoTask and ShowTrackInfoErrorTask.
 */
public class Audio622899 extends PlaylistActivity {

    public Audio622899() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622899_activity_title, R.array.Audio622899_track_files,
                R.array.Audio622899_track_titles, R.array.Audio622899_track_descriptions,
                R.array.Audio622899_track_types, Audio622899_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622899_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622899_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        // New callback per call, bound to this activity and this item.
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new TrackTagListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new ShowTrackInfoErrorTask(this);
    }
}
