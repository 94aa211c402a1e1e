/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622883$16 to $19.
 */
public class Audio622883 extends PlaylistActivity {

    public Audio622883() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622883_activity_title, R.array.Audio622883_track_files,
                R.array.Audio622883_track_titles, R.array.Audio622883_track_descriptions,
                R.array.Audio622883_track_types, Audio622883_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622883_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622883_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        return new Audio622883$16(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622883$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622883$18(this, item);
    }

    @Override
    Runnable createErrorToast() {
        // Unlike the other factories, this one gets no item.
        return new Audio622883$19(this);
    }
}
