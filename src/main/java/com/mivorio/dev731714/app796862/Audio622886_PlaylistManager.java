package com.mivorio.dev731714.app796862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev731714.app796862.Playlist.PlaylistExpander;
import com.mivorio.dev731714.app796862.Playlist.PlaylistLoader;
import com.mivorio.dev731714.app796862.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService, so LOAD, EXPAND and SAVE run one at a time on a worker thread. CANCEL is acted
 * on in onStartCommand on the main thread. Every step records its status in a field and in shared
 * preferences, so the static getters can report it.
 */
public class Audio622886_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name starts with this prefix, and getActionPrefix returns it to
     * clients.
     */
    private static final String ACTION_BASE = "com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.";

    // Extras use a shorter prefix than the actions and broadcasts.
    private static final String EXTRA_BASE = "com.mivorio.dev731714.app796862.PlaylistManager.";

    /**
     * Use an intent built with this action to load the specified playlist file. A playlist will
     * be loaded only if the existing cached copy is not older then the specified number of
     * milliseconds.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";

    /**
     *  The 'LOAD' action requires a 'FILENAME' extra.
     */
    public static final String EXTRA_FILENAME = EXTRA_BASE + "extra.FILENAME";

    /**
     * The 'LOAD' action optionally takes a 'MAX_AGE_MILLISECS' extra that specifies how stale the
     * cache copy of the playlist can be in order to be loaded directly. If a stale copy is found
     * then the 'PLAYLIST_NOT_LOADED' broadcast will be sent.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "extra.MAX_AGE_MILLISECS";

    /**
     * Use an intent built with this action to expand the currently loaded playlist.
     */
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    /**
     * The 'EXPAND' action requires the following extras:
     *      FILES_RES_ID
     *      TITLES_RES_ID
     *      DESCRIPTIONS_RES_ID
     *      TRACK_TYPES_RES_ID
     *
     * The 'EXPAND' action optionally takes a 'SAVE_AFTER_EXPANDING' extra. If this is set to
     * 'true' then the expanded playlist will be saved to the 'FILENAME' file.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "extra.SAVE_AFTER_EXPANDING";

    /**
     * Use an intent built with this action to save the currently loaded playlist to the
     * 'FILENAME' file.
     */
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";

    /**
     * Use an intent built with this action to cancel ongoing load, save and expand tasks.
     */
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * This broadcast is sent if the playlist with the specified filename was loaded
     * successfully. The 'FILENAME' and 'PLAYLIST_ID' extras are also provided.
     */
    public static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";

    /**
     * This broadcast is sent if an attempt to load a playlist didn't succeed. There are a number
     * of possible reasons, including 'STALE' and 'ERROR_LOADING'. The 'STATUS' and 'FILENAME'
     * extras are also provided.
     */
    public static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";

    /**
     * This broadcast is sent when a playlist has been expanded successfully. The 'PLAYLIST_ID'
     * extra is also provided.
     */
    public static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";

    /**
     * The 'broadcast' action. Use this string to set up a 'filter' in the client that will enable
     * client code to listen for this specific event, which occurs when a playlist has been saved
     * successfully. This broadcast will pass a 'FILENAME' extra.
     */
    public static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /*

        This broadcast fires when an error has occurred. It always provides a 'STATUS' extra
        string, i.e. one of the values taken from the 'PlaylistStatus' enum. A 'FILENAME' and/or
        'PLAYLIST_ID' extra is also provided if the error relates to a particular playlist.
    */
    public static final String ERROR = ACTION_BASE + "broadcast.ERROR";

    public static final String EXTRA_STATUS = EXTRA_BASE + "extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "extra.PLAYLIST_ID";

    /**
     * This shared preferences file holds the last status under the STATUS key. getStatus reads it
     * back.
     */
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622886.PlaylistManager";
    private static final String STATUS = "STATUS";

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * Static, so it outlives a service instance. It is replaced after each successful load or
     * expand, and EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;



    /**
     * A max age of 0 turns off the staleness check, so any readable cached copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622886_PlaylistManager.class);
        intent.putExtra(Audio622886_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio622886_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only CANCEL sets this, and nothing clears it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader fileTask;
    private volatile PlaylistExpander expandTask;

    private LocalBroadcastManager broadcastManager;

    public Audio622886_PlaylistManager() {
        super("Audio622886_PlaylistManager");
    }

    /**
     * Returns the last status persisted by the service.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                // The stored name is parsed with valueOf, so renaming a PlaylistStatus constant
                // makes an older stored value throw IllegalArgumentException.
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end by
        // saving the file.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels a pending or running load or expand. fileTask also holds the saver, so the SAVING
     * check leaves an ongoing save untouched.
     */
    @Override
    public void onDestroy() {
        // If the service is being destroyed whilst loading, but NOT saving, then we should cancel
        // the current load operation.
        if (status != PlaylistStatus.SAVING && fileTask != null) {
            if (fileTask.isPending() || fileTask.isRunning()) {
                fileTask.state = LoaderState.CANCELLED;
            }
        }

        // Similarly, if we're in the process of expanding a playlist then we should cancel that
        // action.
        if (expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
            expandTask.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Status is set before the filename is checked, so even an invalid request leaves
                // a persisted status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without this extra, a cached copy up to 86400000 ms (24 hours) old is accepted.
                // createLoadIntent sends 0, which disables the check.
                final long milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                Playlist playlist = null;

                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, milliseconds);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // A null filename is left out of the error broadcast.
                    broadcastError(filename, null);
                    return;
                }

                // If the current playlist load has been cancelled, then don't broadcast a loaded message.
                if (cancelled
                        || (fileTask != null && fileTask.isCancelled())
                        || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If we have a playlist broadcast a message. If not, broadcast a
                // 'PLAYLIST_NOT_LOADED' message with the status.
                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or still LOADING if the loader reported failure without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // We fail immediately if there is no currently loaded playlist.
                Playlist playlist;
                // The static is read once into a local, so the rest of this branch works on one
                // playlist even if setLoadedPlaylist replaces it meanwhile.
                Playlist expandedPlaylist = loadedPlaylist;
                if (expandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Id of the playlist about to be expanded, included in error broadcasts.
                final String playlistId = expandedPlaylist.id;

                // Get all the extras we need to expand the playlist
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four ids are required. The default 0 is never a valid resource id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename still reads the flag, and savePlaylist then rejects it with
                // ERROR_SAVING. An empty filename never saves.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // If we've been cancelled, don't bother attempting to expand.
                Resources res;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, expandedPlaylist.id);
                    playlist = null;
                    return;
                } else if (expandedPlaylist != null && (res = getResources()) != null) {

                    // Create expander
                    expandTask = new PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);
                    if (expandTask != null) {

                        // Get arrays from resources.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);

                        // Initialize flags etc. and then do the deed!
                        expandTask.folder = expandedPlaylist.folder;
                        // Flags, settings, options and properties are carried over from the loaded
                        // playlist, so the expanded one keeps them.
                        expandTask.loadMode = expandedPlaylist.loadMode;
                        expandTask.shuffleMode = expandedPlaylist.shuffleMode;
                        expandTask.repeatMode = expandedPlaylist.repeatMode;
                        // The isCancelled check below catches a CANCEL that arrived from
                        // onStartCommand while expanding.
                        playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // If we were cancelled, stop here and don't tell them it was a success.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Let the audio service know about the expansion, e.g. to reset playlist
                // navigation. This occurs before saving the file.
                if (playlist != null) {
                    // broadcastPlaylistExpanded also makes the expanded playlist the loaded one,
                    // so a later SAVE writes the expanded version.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast the expanded playlist.
                    broadcastPlaylistExpanded(playlist);
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is currently loaded. If nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing - cancelling is handled in onStartCommand.
            }
        }
    }

    // Cancellation is handled here so that it takes effect while onHandleIntent is still busy.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The worker checks this flag before expanding and after loading.
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = LoaderState.CANCELLED;
                }

                if (expandTask != null) {
                    expandTask.cancel();
                }

                // stopSelf leads to onDestroy, which runs its own cancel checks. The CANCEL intent
                // is still queued, and onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist from the given file unless the cached copy is older than the given
     * number of milliseconds (no age check if that is not positive).
     */
    private Playlist loadPlaylist(String filename, long allowStale) {
        Playlist playlist = null;
        fileTask = new PlaylistLoader();
        if (fileTask != null) {
            try {
                // now is taken before loading, so age counts from the request. Example: allowStale
                // 3600000 and a copy written 7200000 ms earlier gives an age of 7200000, which is
                // too old.
                long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                // Don't load if the fileTask was cancelled or failed
                if (!fileTask.isCancelled() && !fileTask.isFailed()) {
                    long age = now - fileTask.timestamp;
                    // If an age has been specified, don't load if the existing content is either
                    // too old or invalid.
                    if (allowStale > 0 && (age < 0 || age > allowStale)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = fileTask.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist before the PLAYLIST_LOADED
                        // broadcast goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException fnfEx) {
                // This catch has to stay ahead of the IOException one. FileNotFoundException is
                // its subclass, and the reverse order does not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // Null or empty inputs fail at once, and a null filename is left out of the error
        // broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing fileTask lets CANCEL and onDestroy reach the saver. onDestroy leaves it alone
        // while status is SAVING.
        fileTask = new PlaylistLoader(playlist);
        if (fileTask == null) {
            return;
        }

        try {
            fileTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The loaded playlist is replaced only on success, just before clients hear of it.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers must set status first, since its name goes into every error broadcast.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Keeps the field and the persisted copy in step. Broadcasts read the field, and getStatus
     * reads the stored copy.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the broadcast that
                // follows is sent.
                editor.commit();
            }
        }
    }
}
