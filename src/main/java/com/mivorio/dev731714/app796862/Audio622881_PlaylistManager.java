package com.mivorio.dev731714.app796862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A service to perform actions on playlists. Examples of actions are LOAD, EXPAND, SAVE and CANCEL.
 */
public class Audio622881_PlaylistManager extends IntentService {

    /** The action to load a playlist from a file. */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

    /**
     * The action to expand a playlist (and add additional details to each track). Note that this
     * action applies to the current playlist.
     */
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    /** The action to save a playlist to a file. */
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /** The action to cancel any playlist operations. */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * To indicate that the playlist loaded successfully. The file name and the playlist id are sent
     * as extras; the playlist itself is available from {@link #getCurrentPlaylist()}.
     */
    static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

    /**
     * To indicate that the playlist was not loaded. The string representation of the PlaylistStatus
     * enum value and the file name are sent as extras.
     */
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** To indicate that the playlist was expanded. The playlist id is sent as an extra. */
    static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** To indicate that the playlist was saved. The file name is sent as an extra. */
    static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * To indicate that a playlist operation was cancelled, or resulted in an error. The string
     * representation of the PlaylistStatus enum value is sent as an extra, and the file name and the
     * playlist id when they are known.
     */
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /** To indicate the playlist status. */
    static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";

    /** To indicate the playlist id. */
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";

    /** To specify a file name (either to load from or save to). */
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";

    /** Indicates if the playlist should be saved after expanding it. */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** To specify which resource id has the track files. */
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";

    /** To specify which resource id has the (static) track titles. */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";

    /** To specify which resource id has the (static) track descriptions. */
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** To specify which resource id has the track types. */
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Indicates the maximum age that a playlist file should be before it is considered too old and
     * will not be loaded. */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The name of the shared preferences that hold the status. */
    private static final String SETTINGS_NAME = "com.mivorio.dev731714.app796862.Audio622881.PlaylistManager";

    /** The preference key of the status. */
    private static final String KEY_STATUS = "STATUS";

    /** The playlist loader/saver. */
    private volatile Playlist.PlaylistLoader playlistIo;

    /** The playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** The broadcast manager to send local broadcast events. */
    private LocalBroadcastManager broadcastManager;

    /** Keep track of the current status. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** If we are cancelled. */
    private volatile boolean cancelled;

    /** The current playlist loaded. This may be null. */
    private static Playlist currentPlaylist;

    /** Create the intent service. */
    public Audio622881_PlaylistManager() {
        // IntentService runs queued intents one at a time on a single worker thread with this
        // name, so load, expand and save never overlap within one instance.
        super("Audio622881_PlaylistManager");
    }

    /** @return The prefix of the actions and broadcasts of this service. */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.";
    }

    /**
     * Build an intent to load a playlist.
     * @param context The context to pass along to the new intent.
     * @param filename The filename.
     * @return A configured intent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context, Audio622881_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through
        // this intent is accepted whatever its timestamp.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Sets the current playlist that this service will act on.
     * @param playlist The playlist to use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Static, so the playlist outlives this service instance and is shared with callers that
        // read it after a broadcast.
        currentPlaylist = playlist;
    }

    /** @return The current playlist that this service is acting on. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts stay inside this app's process; every send below relies on onCreate having
        // set this.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Interrupt any on-going operations immediately.
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as the intent arrives; onHandleIntent would only reach
            // a cancel after the work queued ahead of it, so it is handled here.
            if (ACTION_CANCEL.equals(action)) {
                // Cancel any on-going work.
                cancelled = true;
                if (playlistIo != null) {
                    // loadPlaylist checks isCancelled() after load returns, so a read in
                    // progress has its result dropped.
                    playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The cancelled flag is never cleared in this instance, so any intent still queued
                // behind the cancel sees it too.
                stopSelf();
            }
        }
        // The cancel intent is still queued; onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel any on-going work, but let a save finish.
        if (status != PlaylistStatus.SAVING && playlistIo != null
                && (playlistIo.isRunning() || playlistIo.isPending())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Load the playlist.
            if (ACTION_LOAD.equals(action)) {
                // Stored before any work so readStatus and isLoadingOrExpanding report it to other
                // components while the read blocks.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 ms is 24 hours; it applies only when the extra is absent, and 0 or a
                // negative value disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                // A null or empty name reports ERROR_LOADING without creating a loader.
                if (filename != null && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If we got cancelled before we get to notify the caller, rescind success.
                final boolean cancelledLoading = cancelled || (playlistIo != null && playlistIo.isCancelled());
                // The expander may remain from an earlier expand in this instance; if it was
                // cancelled, this load is reported as cancelled too.
                final boolean cancelledExpanding = cancelled || (expander != null && expander.isCancelled());
                if (cancelledLoading || cancelledExpanding) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // A null result from a stale, missing or unreadable file goes out as
                // PLAYLIST_NOT_LOADED with the status that loadPlaylist stored.
                broadcastLoadedPlaylist(loadedPlaylist, filename);

            // Expand the playlist.
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist expandedPlaylist = null;
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // All four resource ids are required; a missing extra leaves 0, which
                    // getStringArray rejects with Resources.NotFoundException.
                    int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; savePlaylist then reports it as
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so a cancel from onStartCommand
                            // or onDestroy reaches this expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] trackFiles = res.getStringArray(fileResId);
                                String[] trackTitles = res.getStringArray(titleResId);
                                String[] trackDescs = res.getStringArray(descResId);
                                String[] trackTypes = res.getStringArray(trackTypeResId);
                                // Copied so the expanded playlist keeps the folder, load mode and
                                // shuffle and repeat modes of the current one.
                                expander.folder = playlist.folder;
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescs, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If we got cancelled before we get to notify the caller, rescind success.
                    final boolean cancelledExpanding2 = expander != null && expander.isCancelled();
                    if (cancelledExpanding2) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        // AudioService is given the expanded playlist, which becomes current in
                        // broadcastExpandedPlaylist.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpandedPlaylist(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast, so listeners hear of the
                            // expansion before SAVING is stored; the file receives the expanded
                            // tracks.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            // Save the current playlist to a file.
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do, onStartCommand() stops any active processing.
            }
        }
    }

    /** Saves the playlist and reports the result. */
    private void savePlaylist(Playlist playlist, String filename) {
        // Rejected input leaves the previous loader in playlistIo.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // Save the current playlist.
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo != null) {
                try {
                    if (false) {
                        throw (IOException) null;
                    }
                    // Blocking write on the worker thread; SAVED is only stored and broadcast once
                    // it returns without an IOException.
                    playlistIo.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioErr) {
                    ioErr.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /** Load the playlist. */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;
        playlistIo = new Playlist.PlaylistLoader();
        if (playlistIo != null) {
            try {
                // Taken before reading so the time spent reading does not count toward the file's
                // age.
                final long now = System.currentTimeMillis();
                playlistIo.load(this, filename);
                // A cancelled read returns null with the status still LOADING; onHandleIntent then
                // stores CANCELLED_LOADING.
                if (playlistIo.isCancelled() || playlistIo.isFailed()) {
                    // Ignore the result if the operation was cancelled.
                    if (!playlistIo.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: with maxAge 86400000, a file stamped 90000000 ms ago gives delta
                    // 90000000, over the limit, so STALE. A negative delta, a timestamp in the
                    // future, is stale too.
                    final long delta = now - playlistIo.timestamp;
                    if (maxAgeMillisecs > 0 && (delta < 0 || delta > maxAgeMillisecs)) {
                        // If the playlist is out dated, ignore the results.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist before the LOADED broadcast
                        // makes it current.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException fnfErr) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioErr) {
                ioErr.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /** Notify the caller whether the playlist was loaded. */
    private void broadcastLoadedPlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending so receivers calling getCurrentPlaylist() get this playlist.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_FILENAME, filename);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        } else {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            i.putExtra(EXTRA_STATUS, status.name());
            i.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(i);
        }
    }

    /** Notify the caller that the playlist was saved. */
    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(i);
    }

    /** Notify the caller that the playlist was expanded. */
    private void broadcastExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent i = new Intent();
            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            // As for a loaded playlist, it becomes current before the broadcast is sent.
            setCurrentPlaylist(playlist);
            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(i);
        }
    }

    /**
     * @param filename The file that was being loaded or saved, or null.
     * @param playlistId The id of the playlist that was being expanded, or null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the field, so callers must store the status first.
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    /** Save the status. */
    private void setStatus(PlaylistStatus status) {
        // The field serves this instance; the stored copy lets readStatus answer in other
        // components and after this service is gone.
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }

    /** Saved the specified status. */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, which the callers here do from onHandleIntent's
                // worker thread.
                editor.commit();
            }
        }
    }

    /** Read the currently saved status. */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** @return If there is a playlist expansion in progress. */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /** @return If there is or we will soon be loading or expanding (a blocking operation). */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        // The stored value is read, so it stays LOADING or EXPANDING until a later setStatus
        // overwrites it.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** @return If there is, or we will soon be saving or expanding (a blocking operation). */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

}
