/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through app-local broadcasts. Each step writes a status value
 * to shared preferences, so other components can query progress through the static helpers without
 * binding to the service. A load reads a file, checks the playlist's age, then hands the result to
 * AudioService and the static currentPlaylist. Expand and save both work on currentPlaylist, so a
 * load must have succeeded earlier in the same process. Cancel intents are seen in onStartCommand
 * on the main thread, which sets volatile flags that the worker checks.
 */
package com.mivorio.dev731714.app796862;

import android.app.AlarmManager;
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
 * An {@link IntentService} subclass that loads, expands and saves playlists in the background.
 */
public class Audio622932_PlaylistManager extends IntentService {
    /**
     * Action strings and broadcast strings both build on this prefix, which getActionPrefix
     * exposes to callers.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX
            + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX
            + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX
            + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX
            + "action.SAVE";

    /**
     * Extra keys use their own prefix, so senders and receivers must use these constants rather
     * than rebuilding the strings from the action prefix.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * A maximum age in milliseconds: 0 turns the staleness check off, and a missing extra means
     * one day (see onHandleIntent).
     */
    public static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX
            + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX
            + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX
            + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX
            + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX
            + "ERROR";

    public static final String KEY_STATUS = "STATUS";

    /**
     * Name of the preferences file that both readStatus and writeStatus use.
     */
    private static final String STATUS_PREFERENCES_KEY = "com.mivorio.dev731714.app796862.Audio622932.PlaylistManager";

    /**
     * Every change goes through setStatus, which also persists it; it is volatile because
     * onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * These three are volatile because onStartCommand writes them on the main thread while the
     * worker thread reads them during a load or expand.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can rely
     * on it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static, so a playlist loaded by one intent is still there for later expand or save intents,
     * even across service instances in the same process.
     */
    private static Playlist currentPlaylist;

    public Audio622932_PlaylistManager() {
        super("Audio622932_PlaylistManager");
    }

    /**
     * Puts an age of 0 on the intent, so any playlist that reads successfully is accepted whatever
     * its timestamp.
     */
    static Intent createLoadIntent(Context callerContext, String fileName) {
        Intent result = new Intent(ACTION_LOAD, null,
                callerContext, Audio622932_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, fileName);
        result.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Returns null when the file is missing, an IOException occurs, the loader reports cancelled
     * or failed, or the playlist is stale. In the cancelled and failed cases no status is set
     * here, so the caller's LOADING stays.
     */
    private Playlist loadPlaylist(String fileName, long maxPlaylistAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before reading, so age is measured from when the request
                // started.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example with the one-day default of 86,400,000 ms: a timestamp two days old
                    // gives an age of 172,800,000, which is STALE. A timestamp one minute in the
                    // future gives an age of -60,000, which is also STALE. With a maximum of 0,
                    // both are accepted.
                    long age = now - loader.timestamp;
                    // a positive maximum age rejects playlists that are too old or dated in the future
                    if (!(maxPlaylistAgeMillisecs > 0
                            && (age < 0 || age > maxPlaylistAgeMillisecs))) {
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the playlist as current
                        // and broadcasts it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be reported as NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored value is always written with name(), so
     * valueOf maps it back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // get playlist preferences
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                STATUS_PREFERENCES_KEY, MODE_PRIVATE);
        // and read the stored status, if any
        if (sharedPreferences != null && sharedPreferences.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success returns early. A null playlist, a null or empty file name, or an IOException all end
     * in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlistToSave, String fileName) {
        if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
            // Setting SAVING before writing tells onDestroy to leave the loader alone. The loader
            // field is replaced by one that wraps the playlist to save.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The in-memory status and the persisted status are updated together, so the static query
     * helpers see each change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(KEY_STATUS, this.status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(localIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        // get playlist preferences
        SharedPreferences sharedPreferences = this.getSharedPreferences(
                STATUS_PREFERENCES_KEY, MODE_PRIVATE);
        // and save the status as a preference
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences
                    .edit();
            // set preference elements
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which kind of failure occurred. The
     * file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        // build an intent to broadcast the error
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            localIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expansion also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The manager is app-local, so only receivers registered in this process get the
        // broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't stop the loader while saving
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day, while createLoadIntent passes 0 to accept any
            // age.
            final long maxPlaylistAgeMillisecs = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS,
                    AlarmManager.INTERVAL_DAY);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                Playlist playlist = loadPlaylist(fileName, maxPlaylistAgeMillisecs);
                // Cancellation wins over a returned playlist. It is checked on the service flag
                // and on the loader and expander states.
                if (cancelled || loader != null && loader.isCancelled()
                        || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // build an intent to broadcast that a list has been loaded
                        Intent localIntent = new Intent();
                        localIntent
                                .setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is made current before the broadcast, so a receiver that
                        // calls getCurrentPlaylist gets the new one.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, fileName);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                } else {
                    // build an intent to broadcast that the playlist wasn't loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Status explains why: NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the
                    // loader failed without throwing.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(localIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from whatever playlist is current in this process.
            Playlist playlistToExpand = currentPlaylist;
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                // Four string-array resource ids; their arrays are passed together to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name turns saving off. A null file name passes this check but is
                // then rejected by savePlaylist with ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(fileName)
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancel flag is checked before any resource arrays are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                } else {
                    expandedPlaylist = null;
                    if (playlistToExpand != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copying folder and modes means the expanded playlist keeps the
                                // settings of the playlist it came from.
                                expander.folder = playlistToExpand.folder;
                                expander.loadMode = playlistToExpand.loadMode;
                                expander.shuffleMode = playlistToExpand.shuffleMode;
                                expander.repeatMode = playlistToExpand.repeatMode;
                                expandedPlaylist = expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // If the expander was cancelled while addTracks ran, the result counts as
                // cancelled even when build returned a playlist.
                if (expandedPlaylist != null && (expander == null || !expander.isCancelled())) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        // build an intent to broadcast that a list has been expanded
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Same order as a load: make it current first, then broadcast.
                        setCurrentPlaylist(expandedPlaylist);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(localIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else {
                    // Both outcomes report the id captured before expansion started.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever playlist is current, which may be the loaded one or the expanded one.
            Playlist playlistToSave = currentPlaylist;
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlistToSave, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel can reach an intent the
        // worker is already handling. stopSelf then leads to onDestroy, which cancels again.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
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
        // The superclass queues every intent, cancel intents included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
