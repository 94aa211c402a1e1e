/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods. The helpers receive
 * this activity, so they can reach its package-private field.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622895$16 to $19.
 */
public class Audio622895 extends PlaylistActivity {

    /**
     * The title tag that Audio622895$17 keeps; dialog 2 has no section for it.
     */
    String title;

    public Audio622895() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622895_activity_title, R.array.Audio622895_track_files,
                R.array.Audio622895_track_titles, R.array.Audio622895_track_descriptions,
                R.array.Audio622895_track_types, Audio622895_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622895_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622895_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        return new Audio622895$16(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622895$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622895$18(this, item);
    }

    @Override
    Runnable createErrorToast() {
        return new Audio622895$19(this);
    }
}
