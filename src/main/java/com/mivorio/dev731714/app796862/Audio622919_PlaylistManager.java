/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome through LocalBroadcastManager broadcasts. onHandleIntent dispatches on the action. Load
 * reads a file with Playlist.PlaylistLoader and checks its age. Expand builds a new playlist from
 * the current one plus four string-array resources with Playlist.PlaylistExpander. Save writes a
 * playlist through a loader. Each job records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so the static helpers can report progress from any context, while the working
 * playlist passes between jobs through the static currentPlaylist field.
 */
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

public class Audio622919_PlaylistManager extends IntentService {
    /**
     * Action strings compared with the incoming intent's action by onHandleIntent and, for cancel,
     * by onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; ERROR carries the status name in
     * EXTRA_STATUS plus whichever of filename and playlist id were known.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Persisted preferences keys
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant's name, read back by getStatus.
     */
    private static final String PREFS_STATUS = "STATUS";

    // Intent extra keys
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written by the worker thread and read by broadcastError and onDestroy; volatile so a read on
     * the main thread sees the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives any one service instance: it carries the loaded or expanded playlist
     * from one queued job to the next and to callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by onCancel and polled by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * The loader and expander of the running job live in fields so that onCancel and onDestroy, on
     * the main thread, can mark them cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    public Audio622919_PlaylistManager() {
        super("Audio622919_PlaylistManager");
    }

    /**
     * Passing a maximum age of 0 overrides the one-day default in onHandleIntent, so a playlist
     * loaded through this intent is never reported STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622919_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the load succeeds and the file is fresh; every other path
     * returns null and leaves the reason in status, which onHandleIntent copies into a NOT_LOADED
     * broadcast. A cancelled or failed loader sets no status, so it stays LOADING when called from
     * onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus statusToSet;
            try {
                // The clock is read before load, so the age measures from the file timestamp to
                // the moment the job started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                    result = null;
                } else {
                    // Example: with a one-day limit of 86400000 ms and a timestamp 25 hours old,
                    // age is 90000000, over the limit, so status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age and is STALE too.
                    long age = now - loader.timestamp;
                    // A non-positive maximum age means the file never goes stale
                    if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Update the service with the loaded playlist.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, apart from other read errors.
                statusToSet = PlaylistStatus.NOT_FOUND;
                setStatus(statusToSet);
            } catch (IOException e) {
                e.printStackTrace();
                statusToSet = PlaylistStatus.ERROR_LOADING;
                setStatus(statusToSet);
            }
        }
        return result;
    }

    /**
     * Reads the status persisted by setStatus, so it works from any context without a service
     * instance; with no stored value it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus statusToReturn = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            statusToReturn = PlaylistStatus.valueOf(statusName);
        }
        return statusToReturn;
    }

    /**
     * Returns the common prefix of the ACTION_ and BROADCAST_ strings declared above.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends in SAVED with a PLAYLIST_SAVED broadcast, or in ERROR_SAVING with an error broadcast; a
     * null playlist or a null or empty filename fails at once without creating a loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here means a cancel during the save marks this save loader rather
            // than an earlier load loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Updates the in-memory value and persists the same constant, so both views of the status
     * change together.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        putStatus(PREFS_STATUS, newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        // Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread while the worker may be mid-job: raising the flag and cancelling the
     * loader and expander lets the worker's checks end the job, then the service asks to stop.
     */
    private void onCancel() {
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
        stopSelf();
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the status is on disk before the following
                // broadcast reaches receivers that call getStatus.
                edit.commit();
            }
        }
    }

    /**
     * The status name lets one ERROR action cover loading, saving, expanding and cancellation
     * failures; a null filename or id is left out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent arrives, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so a cancel takes effect at once instead of
        // waiting behind the running job; the intent still goes to super and later reaches
        // onHandleIntent, which does nothing with it.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                onCancel();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader still running or pending is marked cancelled unless a save is under way, so
        // teardown leaves a save in progress alone.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // Cancellation is checked after the load returns, so a cancel at any point
                    // during it gives CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null playlist here means STALE, NOT_FOUND, ERROR_LOADING or, for a
                        // cancelled or failed loader, LOADING; the receiver reads which from
                        // EXTRA_STATUS.
                        if (playlist == null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);
                            response.putExtra(EXTRA_STATUS, status.name());
                            response.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(response);
                        } else {
                            if (playlist != null) {
                                Intent response = new Intent();
                                response.setAction(BROADCAST_PLAYLIST_LOADED);
                                response.addCategory(Intent.CATEGORY_DEFAULT);

                                // Hand the playlist over through a static field
                                currentPlaylist = playlist;

                                response.putExtra(EXTRA_FILENAME, filename);
                                // Only the id travels in the intent; the playlist itself is
                                // reachable through getCurrentPlaylist.
                                response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(response);
                            }
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The currently loaded playlist is handed over through a static field
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String id = playlist.id;

                    Playlist result = null;
                    // All four resource ids default to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id naming no array, so callers must
                    // supply each one.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so the flag alone decides and
                    // savePlaylist then reports ERROR_SAVING; an empty filename disables the save
                    // whatever the flag says.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The flag is checked once before building; a cancel after this point is seen
                    // only through expander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander starts from the current playlist's id and title and
                            // copies its folder and modes, then addTracks adds the four arrays
                            // before build.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                expander.folder = playlist.folder;
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation wins over a built result, a non-null result gives EXPANDED, and
                    // anything else, such as null Resources, gives ERROR_EXPANDING.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the service that the playlist was expanded
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent response = new Intent();
                            response.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            response.addCategory(Intent.CATEGORY_DEFAULT);

                            // Hand the playlist over through a static field
                            currentPlaylist = result;

                            // currentPlaylist now holds the expanded result, so a later SAVE job
                            // writes it.
                            response.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(response);
                        }
                        // The save runs in the same job after the EXPANDED broadcast, so receivers
                        // get that broadcast before SAVED or a save error.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the last load, expand or setCurrentPlaylist left in
                // currentPlaylist; a null value ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                // The playlist to save is handed over through a static field
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancellation is handled in onStartCommand()
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status through getStatus, so callers need no reference to
     * the service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
