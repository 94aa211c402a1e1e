/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts that carry the filename, the playlist id
 * or the status. Every step records a PlaylistStatus both in a volatile field and in shared
 * preferences, so the static query methods can read progress from any ContextWrapper without the
 * service instance. A loaded or expanded playlist becomes the static currentPlaylist, which expand
 * and save then work from, so both need an earlier load or a setCurrentPlaylist call. AudioService
 * is told about each loaded and expanded playlist. Cancel intents are acted on in onStartCommand
 * as they arrive, not in the queue, by flagging and cancelling the active loader and expander.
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

public class Audio622918_PlaylistManager extends IntentService {
    
    public Audio622918_PlaylistManager() {
        // The name passed to super names the worker thread that IntentService creates.
        super("Audio622918_PlaylistManager");
    }
    
    // IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.action.CANCEL";
    
    // Broadcast receiver can receive action: *PLAYLIST_LOADED
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager.broadcast.ERROR";
    
    // Intent extras
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Holds the loader from the latest load or save so that onStartCommand and onDestroy, running
     * on the main thread, can mark it cancelled; it is volatile for that reason.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander from the latest expand, and it stays set after that expand ends; it is
     * volatile because the main thread cancels it.
     */
    private volatile Playlist.PlaylistExpander expander;
    
    /**
     * Static, so the playlist outlives each service instance (an IntentService stops when its
     * queue empties) and is shared with callers of getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * This is the in-memory copy of the last status, and broadcasts read it for EXTRA_STATUS;
     * other components read the persisted copy through getStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelRequested;
    
    /**
     * Sends a max age of 0, which turns off the staleness check in loadPlaylist; without this
     * extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622918_PlaylistManager.class);
        intent.putExtra(Audio622918_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio622918_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable, or when the loader fails or is
     * cancelled. Each of the first three sets its own status; after a failure or cancel the status
     * stays LOADING, as onHandleIntent set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        
        try {
            // t0 is taken before load, so the age compares the saved timestamp with the moment
            // loading began.
            long t0 = System.currentTimeMillis();
            
            loader.load(this, filename);
            
            if (!loader.isFailed() && !loader.isCancelled()) {
                long age = t0 - loader.timestamp;
                // A max age of 0 or less skips the check. For example, t0 = 100000, timestamp =
                // 40000 and maxAge = 50000 give age 60000 > 50000, so the status is STALE and null
                // is returned; a timestamp later than t0 gives a negative age and is also STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService hears of the playlist before onHandleIntent makes it
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            }
            
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622918.PlaylistManager";
    private static final String STATUS_NAME = "STATUS";

    /**
     * Reads the persisted value, so it reflects the last setStatus of any instance; it returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null && preferences.contains(STATUS_NAME)) {
            String name = preferences.getString(STATUS_NAME, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    public static String getPrefsPrefix() {
        return PREFS_NAME + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Keeps the field and the preference equal; commit writes synchronously, so a getStatus call
     * made right after sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS_NAME, status);
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = this.getSharedPreferences(PREFS_NAME, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audio622918_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Carries the current status name so receivers can tell which failure occurred; filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audio622918_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
    static boolean isExpanding(ContextWrapper context) { return getStatus(context) == PlaylistStatus.EXPANDING; }

    /**
     * These helpers read the persisted status, so any component can use them, and they still
     * answer after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While SAVING, the loader wraps the playlist being written (see savePlaylist) and is left
        // alone; in any other status a running or pending loader is marked CANCELLED. The expander
        // is cancelled whatever the status.
        switch (status) {
        case SAVING:
            break;
        default:
            if (loader != null && (loader.isRunning() || loader.isPending()))
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        
        Playlist playlist;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted first so that isLoadingOrExpanding reports true for the whole
            // load.
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(Audio622918_PlaylistManager.EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000L);  // 1 day
            
            // A null or empty filename skips loading and ends in ERROR_LOADING with an error
            // broadcast.
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillis);
        
                // Cancellation takes precedence over the result: even a loaded playlist is not
                // made current, and CANCELLED_LOADING is reported.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Audio622918_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only here and in the expand branch, and only
                        // on success.
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_FILENAME, filename);
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or
                    // still LOADING when the loader reported failure.
                    Intent resultIntent = new Intent();
                    resultIntent.setAction(Audio622918_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    resultIntent.putExtra(EXTRA_STATUS, status.name());
                    resultIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(resultIntent);
                }
            } else {
                // Assert: EXTRA_FILENAME missing in intent
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // Expansion works on currentPlaylist; with none loaded it ends in ERROR_EXPANDING with
            // an error broadcast that has neither filename nor id.
            setStatus(PlaylistStatus.EXPANDING);
            
            final Playlist current = getCurrentPlaylist();
            if (current != null) {
                String playlistId = current.id;
                
                // Resource ids default to 0 when absent, and the four arrays go to addTracks in
                // this order.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(Audio622918_PlaylistManager.EXTRA_FILENAME);
                // Saving follows only when the flag is set and the filename is not empty. A null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                // A cancel that arrived earlier stops the expand before any resources are read.
                if (cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    playlist = null;
                    return;
                } else if (current != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(current.id, current.title);
                        if (expander != null) {
                            String[] filenamesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // The folder and modes are copied so the expanded playlist keeps
                            // those of the current one.
                            expander.folder = current.folder;
                            expander.loadMode = current.loadMode;
                            expander.shuffleMode = current.shuffleMode;
                            expander.repeatMode = current.repeatMode;
                            playlist = expander.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray)
                                .build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Cancellation is checked before the result, so an expander cancelled from
                // onStartCommand reports CANCELLED_EXPANDING even when playlist is non-null.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is notified with the expanded playlist,
                    // before currentPlaylist is replaced.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        Intent resultIntent = new Intent();
                        resultIntent.setAction(Audio622918_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        localBroadcastManager.sendBroadcast(resultIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see EXPANDED first
                    // and then SAVED or an error.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves currentPlaylist under the given filename; with no current playlist, or a null
            // or empty filename, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            
            playlist = getCurrentPlaylist();
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Nothing to do here, because the cancel was already applied in onStartCommand when
            // the intent arrived.
            ;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as an intent arrives, while
        // onHandleIntent sees it only after earlier queued work, so cancelling here reaches a load
        // or expand that is in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Replaces the loader field with a loader that wraps the playlist, which is why onDestroy
     * leaves the loader alone while SAVING. Success sets SAVED and broadcasts PLAYLIST_SAVED; a
     * null playlist, a null or empty filename, or an IOException all fall through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
    
            loader = new Playlist.PlaylistLoader(playlist);
    
            if (loader == null) return;
    
            try {
                loader.save(this, filename);
    
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
    
                return;
    
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}
