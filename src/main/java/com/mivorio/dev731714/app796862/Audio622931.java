/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622931$16 to $19.
 */
public class Audio622931 extends PlaylistActivity {

    public Audio622931() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622931_activity_title, R.array.Audio622931_track_files,
                R.array.Audio622931_track_titles, R.array.Audio622931_track_descriptions,
                R.array.Audio622931_track_types, Audio622931_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622931_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622931_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        return new Audio622931$16(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622931$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622931$18(this, item);
    }

    @Override
    Runnable createErrorToast() {
        // Unlike the other factories, this one gets no item.
        return new Audio622931$19(this);
    }
}
