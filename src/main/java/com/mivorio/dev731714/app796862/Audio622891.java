/*
 * Configures one playlist screen: PlaylistActivity receives fixed resource ids and a manager
 * class, and the playlist is passed to and from that manager's static methods.
 */
package com.mivorio.dev731714.app796862;

/**
 * Lists its playlist and shows its tracks' info through Audio622891$16 to $19.
 */
public class Audio622891 extends PlaylistActivity {

    public Audio622891() {
        // Positional: title string, files, titles, descriptions, types, then manager class.
        super(R.string.Audio622891_activity_title, R.array.Audio622891_track_files,
                R.array.Audio622891_track_titles, R.array.Audio622891_track_descriptions,
                R.array.Audio622891_track_types, Audio622891_PlaylistManager.class);
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        // Static call on the manager class; this class declares no playlist field.
        Audio622891_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio622891_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    StreamInfoTask.Callback createStreamCallback(AudioItem item) {
        return new Audio622891$16(this, item);
    }

    @Override
    TrackInfoCallback createTagCallback(AudioItem item) {
        return new Audio622891$17(this, item);
    }

    @Override
    Runnable createFallback(AudioItem item) {
        return new Audio622891$18(this, item);
    }

    @Override
    Runnable createErrorToast() {
        // Unlike the other factories, this one gets no item.
        return new Audio622891$19(this);
    }
}
