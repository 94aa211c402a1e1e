/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A LOAD reads a file through
 * Playlist.PlaylistLoader and checks its age. An EXPAND builds a new playlist from four
 * string-array resources through Playlist.PlaylistExpander, and a SAVE writes the current playlist
 * to a file. The resulting playlist is kept in a static field that other classes read, and status
 * changes are persisted so the static readers can follow progress. A CANCEL intent is handled in
 * onStartCommand on the main thread by flagging the running loader or expander.
 */
package com.mivorio.dev731714.app796862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622898_PlaylistManager extends IntentService {

    /**
     * setStatus stores the status name under this preference file and key, and readStatus reads
     * the same pair, so the two must stay in step.
     */
    private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796862.Audio622898.PlaylistManager";
    private static final String PREFERENCES_STATUS_KEY = "STATUS";

    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";

    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +
            "MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86400000 ms. This is the max age used when a LOAD intent
     * carries no max-age extra.
     */
    private static final long MILLISECS_PER_DAY = 86400000;
    private static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;

    /**
     * Static, so it outlives any single service instance and is shared by every caller of
     * getCurrentPlaylist and setCurrentPlaylist in the process. It is replaced after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. The loader is replaced by each load and save, and
     * the expander by each expand, so a cancel reaches whichever one is current.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    // Local broadcast manager
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Creates an Intent to load the named playlist.
     * The Intent will have the LOAD action and will contain the playlist filename
     * and the max age in milliseconds it should allow for the loaded playlist.
     *
     * @param filename The playlist filename
     * @return An Intent with the LOAD action that can be passed to startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        // A max age of 0 makes loadPlaylist accept a file of any age. Without this extra,
        // onHandleIntent would fall back to one day.
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audio622898_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    public Audio622898_PlaylistManager() {
        super("Audio622898_PlaylistManager");
    }

    /**
     * Gets the status of the playlist manager.
     * @param context The Context to use.
     * @return The current playlist manager status.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when nothing has been stored yet. valueOf throws
        // IllegalArgumentException if the stored text is not a PlaylistStatus name, so only
        // setStatus should write this key.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFERENCES_STATUS_KEY)) {
                result = PlaylistStatus.valueOf(sharedPrefs.getString(
                        PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, not the in-memory field, so they work from any
     * component without a service instance. EXPANDING counts for both isLoading and isBusy, but
     * only isBusy also counts SAVING.
     */
    static boolean isLoading(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusy(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the playlist.
     * @param filename The playlist filename.
     * @param maxAgeInMillisecs The maximum acceptable age of the playlist in milliseconds;
     *                          0 or less accepts any age.
     * @return The loaded Playlist or null if the Playlist could not be loaded.
     */
    private Playlist loadPlaylist(final String filename,
            final long maxAgeInMillisecs) {
        // The loader is stored in the field before loading starts, so a CANCEL arriving on the
        // main thread can mark it cancelled mid-load.
        loader = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (loader != null) {
            try {
                // The start time, not the finish time, is compared with the file timestamp, so the
                // time spent loading does not add to the file's age.
                final long startTime = System.currentTimeMillis();
                loader.load(Audio622898_PlaylistManager.this, filename);
                // If the loader was cancelled or failed, no status is set here and null is
                // returned. onHandleIntent then picks the cancelled or not-loaded path.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    final long fileAge = startTime - loader.timestamp;
                    // Example: with the default max age of 86400000 and a file stamped 172800000
                    // ms before startTime, fileAge exceeds the limit, so the status becomes STALE
                    // and null is returned. A negative age, meaning a timestamp later than
                    // startTime, also counts as stale. A max age of 0 or less skips the check.
                    if (maxAgeInMillisecs > 0L
                            && (fileAge < 0L || fileAge > maxAgeInMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set and AudioService is given the playlist before
                        // onHandleIntent broadcasts it.
                        result = loader.getPlaylist(Audio622898_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (final FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to yield NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    private void savePlaylist(final Playlist playlist,
            final String filename) {
        // saved stays false for a null playlist, a null or empty filename, or an IOException. Each
        // of these ends in ERROR_SAVING and an error broadcast carrying the filename.
        boolean saved = false;
        if (playlist != null && filename != null
                && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping this playlist, so a cancel from
            // onStartCommand targets this save. onDestroy leaves the loader alone while the status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(Audio622898_PlaylistManager.this,
                            filename);
                    saved = true;
                    // SAVED is set before broadcasting so receivers that read the status see the
                    // final value.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (final IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastError(final String filename,
            final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This uses the current status field, so callers set the failure status first. The
        // filename and playlist id extras are added only when they are non-null.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates the in-memory field used for broadcast extras and persists the same value so that
     * readStatus sees it.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFERENCES_STATUS_KEY, status);
    }

    private void saveStatus(final String preferenceKey,
            final PlaylistStatus value) {
        final SharedPreferences sharedPrefs = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
            if (sharedPrefsEditor != null) {
                sharedPrefsEditor.putString(preferenceKey, value.name());
                // commit writes synchronously, so a readStatus call right after setStatus sees the
                // new value.
                sharedPrefsEditor.commit();
            }
        }
    }

    /**
     * Service methods
     */

    @Override
    public int onStartCommand(final Intent intent, final int flags,
            final int startId) {
        // This runs on the main thread for every startService call, before the intent is queued
        // for the worker thread. That lets a CANCEL take effect while a long load or expand is
        // still running in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onHandleIntent checks cancelled after loading and before expanding. The loader
                // is flagged by setting its state, and the expander through cancel().
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This must be set before onHandleIntent runs, because every broadcast goes through it.
        // LocalBroadcastManager delivers only to receivers registered in this process.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is in progress, so a
        // save's loader is not flagged here. A running or pending expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so that isLoading reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);
                // Get params from intent.
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day. createLoadIntent passes 0, which accepts
                // any age.
                final long maxAgeInMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

                    // Cancellation is checked only after loadPlaylist returns. The flag from
                    // onStartCommand, a cancelled loader or a cancelled expander each turn the
                    // outcome into CANCELLED_LOADING, even when a playlist was loaded.
                    if (!cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                final Intent outSuccessIntent = new Intent();
                                outSuccessIntent.setAction(
                                        BROADCAST_PLAYLIST_LOADED);
                                outSuccessIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast so
                                // receivers that call getCurrentPlaylist get the new one.
                                setCurrentPlaylist(playlist);
                                outSuccessIntent.putExtra(EXTRA_FILENAME,
                                        filename);
                                outSuccessIntent.putExtra(EXTRA_PLAYLIST_ID,
                                        playlist.id);
                                broadcastManager.sendBroadcast(outSuccessIntent);
                            }
                        } else {
                            // The not-loaded broadcast carries the status left by loadPlaylist,
                            // such as STALE, NOT_FOUND or ERROR_LOADING, so receivers can tell the
                            // cases apart.
                            final Intent outFailureIntent = new Intent();
                            outFailureIntent.setAction(
                                    BROADCAST_PLAYLIST_NOT_LOADED);
                            outFailureIntent.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            outFailureIntent.putExtra(EXTRA_STATUS,
                                    status.name());
                            outFailureIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(outFailureIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename skips loading and is reported as ERROR_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // The expansion starts from the static current playlist. Without one, the request
                // ends with ERROR_EXPANDING and an error broadcast that has no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // Missing resource-id extras default to 0, and Resources.getStringArray throws
                    // Resources.NotFoundException for an id that does not exist.
                    final int filesResId = intent
                            .getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent
                            .getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                    0);
                    final int trackTypesResId = intent
                            .getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                    0);
                    String filename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // The save flag is honoured only with a non-empty filename, so an expansion
                    // never tries to save to an empty name.
                    if (filename != null && !"".equals(filename)) {
                        saveAfterExpanding = intent
                                .getBooleanExtra(
                                        EXTRA_SAVE_AFTER_EXPANDING,
                                        false);
                    }

                    // A CANCEL received before this point stops the expansion before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] filesArray = resources
                                        .getStringArray(filesResId);
                                final String[] titlesArray = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptionsArray = resources
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypesArray = resources
                                        .getStringArray(trackTypesResId);

                                // The expanded playlist keeps the folder and the load, shuffle and
                                // repeat modes of the current one. Only the id and title go to the
                                // constructor.
                                expander.folder = playlist.folder;
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                // This runs on the worker thread, so a CANCEL can cancel the
                                // expander while addTracks or build is working.
                                expandedPlaylist = expander
                                        .addTracks(filesArray, titlesArray,
                                                descriptionsArray,
                                                trackTypesArray)
                                        .build();
                            }
                        }
                    }

                    // A cancel during addTracks or build takes precedence over any playlist they
                    // returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else {
                        if (expandedPlaylist != null) {
                            // The steps run in this order: status EXPANDED, AudioService notified,
                            // static playlist replaced, broadcast sent, then the optional save.
                            // The save moves the status on to SAVING and then SAVED or
                            // ERROR_SAVING.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                final Intent outSuccessIntent = new Intent();
                                outSuccessIntent.setAction(
                                        BROADCAST_PLAYLIST_EXPANDED);
                                outSuccessIntent.addCategory(
                                        Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(expandedPlaylist);
                                outSuccessIntent.putExtra(
                                        EXTRA_PLAYLIST_ID,
                                        expandedPlaylist.id);
                                broadcastManager
                                        .sendBroadcast(outSuccessIntent);
                            }

                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlist.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and falls to ERROR_SAVING when there is no
                // current playlist or no filename.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent
                        .getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand.
            }
        }
    }
}
