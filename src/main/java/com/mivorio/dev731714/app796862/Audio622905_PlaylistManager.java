/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It keeps the last loaded or expanded playlist in a static cache that other components read
 * through getCurrentPlaylist and seed through setCurrentPlaylist. Each request moves a
 * PlaylistStatus through setStatus, which stores it both in a volatile field and in private shared
 * preferences, so the static readStatus helpers can report progress from any context. Results are
 * announced by local broadcasts carrying file name, playlist id or status extras. A CANCEL intent
 * is acted on in onStartCommand on the main thread, where it flags the shared loader and expander;
 * the worker checks those flags once loading or expanding returns.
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
 * Loads playlists asynchronously.
 * The {@link #createLoadIntent} method returns the Intent to start a 'load playlist' operation.
 * After loading a playlist, {@link #getCurrentPlaylist} gets the loaded playlist
 */
public class Audio622905_PlaylistManager extends IntentService {

    /**
     * These fields are volatile because onStartCommand and onDestroy read or write them on the
     * main thread while onHandleIntent works on the worker thread; status is the in-memory copy
     * that broadcastError and the not-loaded broadcast report.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load or save, replaced by each loadPlaylist and savePlaylist
     * call, and marked CANCELLED from onStartCommand or onDestroy.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set when a CANCEL intent arrives and never reset, so loads and expands later handled by this
     * same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent is delivered, so every broadcast helper
     * can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so the cache outlives each service instance and is shared by LOAD, EXPAND and SAVE
     * handling.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent to load a {@link Playlist}. The status can be checked using
     * {@link #isLoading} or {@link #readStatus}.
     * The {@link Playlist} can be retrieved using {@link #getCurrentPlaylist}.
     * When loading is complete one of the following broadcast intents are sent:
     * <table border="1">
     * <tr><td>Action</td><td>Description</td></tr>
     * <tr><td>...PlaylistManager.broadcast.PLAYLIST_LOADED</td><td>The playlist was loaded.</td></tr>
     * <tr><td>...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</td><td>The playlist was not loaded.</td></tr>
     * <tr><td>...PlaylistManager.broadcast.ERROR</td><td>Loading failed or was cancelled.</td></tr>
     * </table>
     *
     * @param packageContext  The context from which to create the intent.
     * @param fileName        full path and file name of the playlist.
     * @return an Intent that loads a {@link Playlist} asynchronously.
     */
    static Intent createLoadIntent(Context packageContext, String fileName) {
        // The action must equal the LOAD test in onHandleIntent exactly; the explicit class
        // delivers the intent to this service.
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.LOAD", null,
                packageContext, Audio622905_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
        // A max age of 0 turns off the freshness test in loadPlaylist.
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    public Audio622905_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio622905_PlaylistManager");
    }

    /**
     * Loads the playlist synchronously.
     *
     * @param fileName       The full path and name of the file.
     * @param maxAgeMillisec The maximum number of milliseconds that may have elapsed
     *                       since the playlist file was modified.
     *                       If {@code 0} then the file is always considered fresh.
     * @return the loaded {@link Playlist} or {@code null}
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisec) {
        // Stays null unless the file loads, is neither cancelled nor failed, and is fresh; every
        // other outcome leaves a status for onHandleIntent to report.
        Playlist playlist = null;

        // Publishing the loader in the volatile field before load runs lets onStartCommand and
        // onDestroy mark it CANCELLED during the read.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before load, so the time spent reading is not counted in the age.
                long currentTime = System.currentTimeMillis();

                playlistStore.load(this, fileName);
                // A cancelled or failed load that throws nothing leaves the status at LOADING, as
                // set by onHandleIntent, and returns null.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    long age = currentTime - playlistStore.timestamp;
                    // Example: maxAge 86400000 and a timestamp 90000000 ms before currentTime give
                    // age 90000000, so STALE and null. A timestamp after currentTime (negative
                    // age) is stale too, while maxAge 0 skips the test.
                    if (maxAgeMillisec > 0L && (age < 0L || age > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent updates the cache and
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Saves the specified playlist.
     *
     * @param playlist The playlist to save.
     * @param fileName The full path and name of the file.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        // A null playlist (SAVE with an empty cache) or a null or empty name is reported as
        // ERROR_SAVING without creating a loader.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist and replaces playlistStore; onDestroy skips
            // cancelling it while the status is SAVING.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, fileName);
                    // SAVED is stored before the broadcast, so a receiver calling readStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(fileName, null);
                }
            }
        }

    }

    /**
     * Reads the current value of the specified status.
     *
     * @param context The context from which to read the status.
     * @return the value of the status or {@link PlaylistStatus#UNKNOWN} if it does not exist.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and STATUS key that putStatus writes, so any component
        // can follow the service's progress without binding to it.
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev731714.app796862.Audio622905.PlaylistManager", MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The stored string is an enum constant name written by putStatus, turned back into
            // the enum with valueOf.
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Common prefix of the action strings this class uses, for receivers that build or match those
     * actions.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets other code seed or replace the cache that EXPAND and SAVE read.
        Audio622905_PlaylistManager.currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus status) {
        // The field feeds broadcast extras inside this service, while the stored preference is
        // what readStatus returns elsewhere.
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev731714.app796862.Audio622905.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the status is stored
                // before any broadcast that follows.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistID) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at this moment, so callers set the specific status
        // (for example CANCELLED_LOADING or ERROR_SAVING) before calling.
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
        // A null file name or id is left out of the intent rather than sent.
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistID != null) {
            intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the last loaded {@link Playlist}.
     * This is the cached version of the playlist.
     * The cache will be updated when a new playlist is loaded or expanded.
     *
     * @return the {@link Playlist} or {@code null} if none is available.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING also counts as loading here.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a pending or running loader is marked CANCELLED, and not while the status is
        // SAVING, so a save in progress is left alone.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so readStatus reports it
                // while the load runs.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
                // Without this extra the limit is one day in milliseconds; intents from
                // createLoadIntent always carry 0.
                long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // Cancellation is checked before the result, so even a playlist that loaded is
                    // dropped and reported as CANCELLED_LOADING once any cancel flag is set.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent load = new Intent();
                            load.setAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            load.addCategory(Intent.CATEGORY_DEFAULT);
                            // The cache is updated before the broadcast so receivers calling
                            // getCurrentPlaylist get this playlist.
                            Audio622905_PlaylistManager.currentPlaylist = playlist;
                            load.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
                            load.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(load);
                        }
                    } else {
                        Intent notLoad = new Intent();
                        notLoad.setAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        notLoad.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when the loader reported failure without
                        // throwing.
                        notLoad.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
                        notLoad.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(notLoad);
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.EXPAND".equals(action)) {
                // Expansion works on the cached playlist, so a LOAD or setCurrentPlaylist must
                // come first; with no cache it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistID = null;

                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    playlistID = playlist.id;
                    int filesResID = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResID = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFileName = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
                    // A null file name passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set, savePlaylist still runs and reports ERROR_SAVING.
                    boolean saveFile = !"".equals(playlistFileName) && intent.getBooleanExtra(
                            "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // A cancel received before this point ends the request early with
                    // CANCELLED_EXPANDING and the source playlist id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (this.playlistExpander != null) {
                                String[] locations = res.getStringArray(filesResID);
                                String[] titles = res.getStringArray(titlesResID);
                                String[] descs = res.getStringArray(descsResID);
                                String[] types = res.getStringArray(typesResID);

                                // The expanded playlist keeps the source's folder and its load,
                                // shuffle and repeat modes; the four string arrays only add
                                // tracks.
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.loadMode = playlist.loadMode;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                playlistExpander.repeatMode = playlist.repeatMode;

                                Playlist.PlaylistExpander expanded = playlistExpander.addTracks(locations, titles, descs, types);
                                expandedPlaylist = expanded.build();
                            }
                        }
                    }

                    // Checked after build, so a cancel that arrived while tracks were added
                    // discards the result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistID);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told first, then the cache is replaced and
                        // PLAYLIST_EXPANDED is sent with the new id.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent expand = new Intent();
                            expand.setAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expand.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio622905_PlaylistManager.currentPlaylist = expandedPlaylist;
                            expand.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expand);
                        }

                        // Saving runs after the broadcast and moves the status again to SAVED or
                        // ERROR_SAVING, each with its own broadcast.
                        if (saveFile) {
                            savePlaylist(expandedPlaylist, playlistFileName);
                        }
                    } else {
                        // Reached when nothing was built, for example when getResources returned
                        // null.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is stored before savePlaylist checks its inputs, which may then turn it
                // into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
                savePlaylist(getCurrentPlaylist(), fileName);
            } else if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before IntentService queues it, so a
        // CANCEL takes effect while an earlier request is still being handled.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its cancellation of
                // anything still pending or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
