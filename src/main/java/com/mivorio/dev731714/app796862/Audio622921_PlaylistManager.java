/*
 * An IntentService that loads, expands and saves a shared playlist on its worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the action. A load
 * runs a PlaylistLoader and checks the playlist's age. An expand builds a new playlist from the
 * static sharedPlaylist plus four string-array resources, and can then save it. A save writes
 * sharedPlaylist to a file. Every step goes through setStatus, which persists the status in
 * SharedPreferences so the static isLoading/isSaving/isExpanding helpers can read it from any
 * context. Cancel is handled in onStartCommand on the main thread by setting volatile flags that
 * the worker thread reads.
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

public class Audio622921_PlaylistManager extends IntentService {


    /**
     * The four actions and the five broadcast names all begin with the string returned by
     * getActionPrefix; onHandleIntent dispatches on these actions.
     */
    static final String ACTION_TYPE_LOAD = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.LOAD";
    static final String ACTION_TYPE_SAVE = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.SAVE";
    static final String ACTION_TYPE_EXPAND = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.EXPAND";
    static final String ACTION_TYPE_CANCEL = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_TYPE_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_TYPE_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_TYPE_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_TYPE_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_TYPE_ERROR = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions, so getActionPrefix does not match them.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The preferences file and key that hold the persisted status as an enum constant name.
     */
    private static final String PREF_FILE_NAME = "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * In-memory copy of the last status, kept equal to the persisted one by setStatus; broadcasts
     * read its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set to true on the main thread by the cancel path and read by the worker thread; nothing in
     * this class resets it.
     */
    private volatile boolean cancelled;
    /**
     * Replaced by each expand so that a cancel reaches the expander currently running.
     */
    private volatile Playlist.PlaylistExpander activeExpander;
    /**
     * Replaced by each load and save so that a cancel or onDestroy reaches the loader currently
     * running.
     */
    private volatile Playlist.PlaylistLoader activeLoader;
    /**
     * Static, so it outlives a single service instance; it is the source for EXPAND and SAVE and
     * is replaced when a loaded or expanded broadcast is sent.
     */
    private static Playlist sharedPlaylist;

    public Audio622921_PlaylistManager() {
        super("Audio622921_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_TYPE_LOAD, null, context, Audio622921_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept a playlist of any age; if this extra is
        // absent, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader is cancelled or fails, or when the playlist is stale, missing
     * or cannot be read, and sets the status to match. Example: with maxAgeMillis 86,400,000 and a
     * stored timestamp 90,000,000 ms before the start, the age is out of range, so the status
     * becomes STALE and null is returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        activeLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (activeLoader != null) {
            try {
                // The time is captured before load, so the age is measured from when the request
                // began.
                long currentTime = System.currentTimeMillis();
                activeLoader.load(this, filename);
                if (!activeLoader.isCancelled() && !activeLoader.isFailed()) {
                    // A timestamp later than currentTime gives a negative age, which is rejected
                    // unless any age is accepted.
                    long age = currentTime - activeLoader.timestamp;
                    // a non-positive maximum age accepts a playlist of any age
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = activeLoader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified before the result goes back to onHandleIntent,
                        // which broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when the key is absent. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREF_FILE_NAME, 0);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends with ERROR_SAVING and an error broadcast.
     * Otherwise SAVING becomes SAVED plus a saved broadcast, or ERROR_SAVING on an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Kept in activeLoader so the cancel path can reach it; onDestroy leaves it alone while
        // the status is SAVING.
        activeLoader = new Playlist.PlaylistLoader(playlist);
        if (activeLoader == null)
            return;
        try {
            activeLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field and the preferences are updated together so callers inside the service and static
     * readers elsewhere agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_TYPE_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, 0);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made right after sees the new
                // value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status name tells receivers which failure happened; the filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_TYPE_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, since an expand builds a playlist.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING also counts as saving, since an expand may end in a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // don't interrupt a save in progress
        if (status != PlaylistStatus.SAVING) {
            if (activeLoader != null && (activeLoader.isPending() || activeLoader.isRunning())) {
                activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (activeExpander != null && (activeExpander.isPending() || activeExpander.isRunning())) {
            activeExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_TYPE_LOAD.equals(action)) {
                // LOADING is persisted before the filename check, so observers see it for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, one day, and applies when the
                // extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60 * 60 * 1000);
                Playlist p = null;
                if (filename != null && !"".equals(filename))
                    p = loadPlaylist(filename, maxAge);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // report the result only if nothing was cancelled
                if (!cancelled && (activeLoader == null || !activeLoader.isCancelled()) &&
                        (activeExpander == null || !activeExpander.isCancelled())) {
                    if (p != null) {
                        broadcastPlaylistLoaded(p, filename);
                    } else {
                        // The status extra tells why nothing was loaded, for example STALE or
                        // NOT_FOUND; a loader that failed without an exception leaves it at
                        // LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_TYPE_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Any cancellation replaces whatever status loadPlaylist set.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_TYPE_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = sharedPlaylist;
                Playlist rp = null;
                String playlistId = null;
                if (p != null) {
                    playlistId = p.id;
                    // Each resource id defaults to 0 and is passed straight to getStringArray, so
                    // the caller must supply all four.
                    int fileListResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titleListResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionListResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typeListResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean keepAfterExpanding = false;
                    // A null filename passes this check too, so the save flag is read and
                    // savePlaylist then rejects the name with ERROR_SAVING.
                    if (!"".equals(saveFilename))
                        keepAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.id);
                    } else if (p != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            activeExpander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (activeExpander != null) {
                                String[] fileList = res.getStringArray(fileListResId);
                                String[] titleList = res.getStringArray(titleListResId);
                                String[] descriptionList = res.getStringArray(descriptionListResId);
                                String[] typeList = res.getStringArray(typeListResId);
                                // The folder and the load, shuffle and repeat modes are copied
                                // from the shared playlist so the expanded one keeps them.
                                activeExpander.folder = p.folder;
                                activeExpander.loadMode = p.loadMode;
                                activeExpander.shuffleMode = p.shuffleMode;
                                activeExpander.repeatMode = p.repeatMode;
                                // The four arrays are handed over together as parallel track
                                // lists.
                                rp = activeExpander.addTracks(fileList, titleList, descriptionList, typeList).build();
                            }
                        }
                    }
                    // A cancellation during building wins over any result.
                    if (activeExpander != null && activeExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (rp != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified first; the broadcast then also replaces
                        // sharedPlaylist, so a later SAVE or EXPAND uses the expanded list.
                        AudioService.onPlaylistExpanded(rp);
                        if (rp != null) {
                            broadcastPlaylistExpanded(rp, playlistId);
                        }
                        if (keepAfterExpanding)
                            savePlaylist(rp, saveFilename);
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no shared playlist there is no id to report, so both extras stay out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_TYPE_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever sharedPlaylist holds now; a null one leads to ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            } else if (ACTION_TYPE_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void broadcastPlaylistExpanded(Playlist p, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_TYPE_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (p != null) {
            // Publishing here keeps sharedPlaylist equal to the list that receivers are told
            // about.
            sharedPlaylist = p;
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistLoaded(Playlist p, final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_TYPE_PLAYLIST_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (p != null) {
            // Same rule as for expanded playlists: the loaded list becomes the shared one before
            // the broadcast goes out.
            sharedPlaylist = p;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_TYPE_CANCEL.equals(action)) {
                cancelled = true;
                if (activeLoader != null) {
                    activeLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (activeExpander != null) {
                    activeExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
