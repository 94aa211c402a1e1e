/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods. The helpers receive
 * this activity, so they can reach its package-private field.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622901_TrackLookupListener,
 * Audio622901_TagInfoListener, Audio622901_ShowTrackInfoTask and Audio622901_TrackInfoFailureTask.
 */
public class Audio622901 extends PlaylistActivity {

    /**
     * The title tag that Audio622901_TagInfoListener keeps; dialog 2 has no section for it.
     */
    String trackInfoTitle;

    public Audio622901() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622901_activity_title, R.array.Audio622901_track_files,
                R.array.Audio622901_track_titles, R.array.Audio622901_track_descriptions,
                R.array.Audio622901_track_types, Audio622901_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622901_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622901_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        // New callback per call, bound to this activity and this item.
        return new Audio622901_TrackLookupListener(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622901_TagInfoListener(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622901_ShowTrackInfoTask(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio622901_TrackInfoFailureTask(this);
    }
}
