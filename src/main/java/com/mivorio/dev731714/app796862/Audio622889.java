/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through TrackInfoFetchListener, TrackInfoDialogCallback,
 * ShowTrackDialogTask and TrackInfoErrorTask.
 */
public class Audio622889 extends PlaylistActivity {

    public Audio622889() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622889_activity_title, R.array.Audio622889_track_files,
                R.array.Audio622889_track_titles, R.array.Audio622889_track_descriptions,
                R.array.Audio622889_track_types, Audio622889_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622889_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622889_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        // New callback per call, bound to this activity and this item.
        return new TrackInfoFetchListener(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new ShowTrackDialogTask(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new TrackInfoErrorTask(this);
    }
}
