/*
 * An IntentService that handles load, expand and save requests for a playlist on its worker
 * thread, one intent at a time, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the intent action. Load reads a file through Playlist.PlaylistLoader and checks
 * its age. Expand builds a new playlist from the currently loaded one plus four string-array
 * resources. Save writes the loaded playlist to a file. setStatus mirrors every status change into
 * shared preferences so the static isLoading, isBusy and isExpanding helpers can read it from any
 * context. Cancel intents are caught in onStartCommand on the main thread, which sets volatile
 * flags that the worker thread checks.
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

/**
 * Responsible for loading a playlist in the background so the user can continue using the app while
 * a playlist is loading.
 */
public class Audio622917_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built on this prefix, while extras use the different prefix
     * below, so receivers must match each string exactly as built here.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILE_NAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Set only when a cancel intent arrives in onStartCommand on the main thread and read in
     * onHandleIntent on the worker thread, which is why it is volatile.
     */
    private volatile boolean cancelled;
    /**
     * Last status set by this instance; the error and not-loaded broadcasts copy its name, so it
     * must be set before either is sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by every load and save; onStartCommand and onDestroy mark it CANCELLED from the
     * main thread.
     */
    private volatile Playlist.PlaylistLoader playlistWorker;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives a single service instance; a successful load or expand replaces it,
     * and both expand and save read their input from it.
     */
    private static Playlist loadedPlaylist;

    /**
     * Assigned in onCreate; every broadcast goes through it, so no handler may run before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;


    public Audio622917_PlaylistManager() {
        super("Audio622917_PlaylistManager");
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and passes the age
     * check; otherwise it returns null and leaves the reason in status (NOT_FOUND, ERROR_LOADING
     * or STALE), or leaves LOADING unchanged on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistWorker = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (playlistWorker != null) {
            try {
                long loadStart = System.currentTimeMillis();
                playlistWorker.load(this, filename);
                if (playlistWorker.isCancelled() || playlistWorker.isFailed()) {
                    // cancelled or failed: nothing to return
                    if (playlistWorker.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: loadStart 1000000000, timestamp 999000000 gives age 1000000, under
                    // a one-day limit of 86400000, so FRESH. A timestamp after loadStart gives a
                    // negative age and also counts as stale, and maxAgeMillis 0 turns the check
                    // off.
                    long age = loadStart - playlistWorker.timestamp;
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        p = playlistWorker.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(p);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    // status is kept in a preference; UNKNOWN is assumed if it isn't stored
    static PlaylistStatus getStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preference file name must match the one in saveStatus or the stored status will not
        // be found.
        SharedPreferences preferences =
                cw.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Lets other code set the playlist that later expand and save requests work on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio622917_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    private void savePlaylist(Playlist p, String filename) {
        // A null playlist, or a null or empty file name, ends with ERROR_SAVING and an error
        // broadcast without touching the file system.
        if (p == null || (filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null );
            return;
        }
        // save p to the file system
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps p only to write it; while status is SAVING, onDestroy leaves this
        // worker uncancelled.
        playlistWorker = new Playlist.PlaylistLoader(p);
        if (playlistWorker != null) {
            try {
                playlistWorker.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendErrorBroadcast(filename, null);
            }
        }
    }

    // keeps the status in this service and in the preferences
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The status is stored under the key "STATUS", the same key getStatus reads.
        saveStatus("STATUS", status);
    }

    private void sendSavedBroadcast(String filename) {
        // broadcast notification of success
        Intent intent = new Intent();
        intent.setAction(Audio622917_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio622917_PlaylistManager.EXTRA_FILE_NAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a status read right after
                // this call sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the status extra; file name and playlist id are
     * attached only when not null.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio622917_PlaylistManager.BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio622917_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio622917_PlaylistManager.EXTRA_FILE_NAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(Audio622917_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Counts EXPANDING as loading too, whereas isBusy counts SAVING and EXPANDING but not LOADING;
     * each call re-reads the preference.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus playlistStatus = getStatus(cw);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Intent createLoadIntent (final Context context, final String fileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio622917_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILE_NAME, fileName);
        // A max age of 0 switches off the staleness check in loadPlaylist; an intent built without
        // this extra falls back to one day in onHandleIntent.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLIS, (long)0); // no age limit
        return loadIntent;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand (final Intent intent, final int flags, final int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the flags and workers while an earlier intent is still being handled.
        if (intent != null && Audio622917_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistWorker != null) {
                playlistWorker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // The cancel intent is still passed to super below, so it is queued and later reaches
            // onHandleIntent, which does nothing with it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The loader is left running while status is SAVING, so destroying the service does not
        // mark a save in progress as cancelled.
        if (status != PlaylistStatus.SAVING && playlistWorker != null
                && (playlistWorker.isRunning() || playlistWorker.isPending())) {
            playlistWorker.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work so that isLoading reports true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // Without the extra the age limit is 86400000 ms, one day.
                final long maxAgeMillisLong = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, 86400000L);
                if (fileName != null && !"".equals(fileName)) {
                    Playlist p = loadPlaylist(fileName, maxAgeMillisLong);
                    // check if cancelled directly or by stop
                    if (cancelled || (playlistWorker != null && playlistWorker.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(fileName, null);
                    } else if (p != null) {
                        if (p != null) {
                            // broadcast notification of success
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so a receiver calling getLoadedPlaylist
                            // gets this playlist.
                            loadedPlaylist = p;
                            loadedIntent.putExtra(EXTRA_FILE_NAME, fileName);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // not found, stale or something went wrong
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing was loaded, for example STALE or
                        // NOT_FOUND.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILE_NAME, fileName);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist p = Audio622917_PlaylistManager.getLoadedPlaylist();
                if(p == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                String playlistId = p.id; // kept for the broadcasts below

                // The caller must supply all four array resource ids; the arrays are passed to
                // addTracks in the order files, titles, descriptions, track types.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILE_NAME);
                // True only when the flag is set and the name is not empty; a null name passes
                // this test, and savePlaylist then ends with ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                // check if cancelled directly or by stop
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, p.id);
                    return;
                } else {
                    if (p != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the source id and title; folder and the load,
                            // shuffle and repeat modes are copied just below.
                            playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (playlistExpander != null) {
                                String[] listFiles = res.getStringArray(filesResId);
                                String[] listTitles = res.getStringArray(titlesResId);
                                String[] listDescriptions = res.getStringArray(descriptionsResId);
                                String[] listTrackTypes = res.getStringArray(trackTypesResId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                expander.folder = p.folder;
                                expander.loadMode = p.loadMode;
                                expander.shuffleMode = p.shuffleMode;
                                expander.repeatMode = p.repeatMode;
                                newPlaylist = expander.addTracks(listFiles, listTitles, listDescriptions, listTrackTypes).build();
                            }
                        }
                    }
                }
                // Cancellation of the expander takes precedence over a null result, so a cancelled
                // expansion reports CANCELLED_EXPANDING instead of ERROR_EXPANDING.
                if (playlistExpander != null && playlistExpander.isCancelled()) { // stopped or successfully cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else if (newPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, playlistId);
                } else {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told first, then the static playlist is replaced and
                    // broadcast, and only then is the optional save run.
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        // broadcast notification of success
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = newPlaylist;
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }

                    if (saveAfterExpanding) {
                        // Saves newPlaylist directly, which is the same object just stored in
                        // loadedPlaylist.
                        savePlaylist(newPlaylist, fileName);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist validates both values and sets SAVING again itself.
                Playlist p1 = Audio622917_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILE_NAME);
                savePlaylist(p1, filename);
            } else if (Audio622917_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
}
