/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods. The helpers receive
 * this activity, so they can reach its package-private field.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622902$16 to $19.
 */
public class Audio622902 extends PlaylistActivity {

    /**
     * The title tag that Audio622902$17 keeps; dialog 2 has no section for it.
     */
    String infoTitle;

    public Audio622902() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622902_activity_title, R.array.Audio622902_track_files,
                R.array.Audio622902_track_titles, R.array.Audio622902_track_descriptions,
                R.array.Audio622902_track_types, Audio622902_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622902_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622902_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        return new Audio622902$16(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622902$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622902$18(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio622902$19(this);
    }
}
