/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step writes a PlaylistStatus both to a
 * field and to SharedPreferences, so the static helpers can report progress to any component
 * holding a context, even after the service has stopped. The latest loaded or expanded playlist
 * sits in a static field: EXPAND and SAVE read it, and LOAD and EXPAND replace it before they
 * broadcast. A CANCEL intent is intercepted in onStartCommand on the main thread, where it marks
 * the active loader or expander cancelled and stops the service.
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

public class Audio622920_PlaylistManager extends IntentService {
    /**
     * Shared by every caller in the process and by successive service instances; it stays null
     * until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every outcome is sent through it, so receivers must register with
     * LocalBroadcastManager in the same process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread, hence volatile; once set it stays set for the life of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, so CANCEL or onDestroy can mark it cancelled
     * from another thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value passed to setStatus; onDestroy and the STATUS extras of broadcasts
     * read it.
     */
    private volatile PlaylistStatus status;

    public Audio622920_PlaylistManager() {
        super("Audio622920_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; without this extra the default limit would be one day.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.LOAD", null, context, Audio622920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the status the service last persisted, so it works whether or not the service is
     * running, and returns UNKNOWN when nothing was stored; a stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
        }
        return playlistStatus;
    }

    /**
     * Matches the start of every action and broadcast name in this class, but not the extra keys,
     * which lack the Audio622920 segment.
     */
    public static String getPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio622920_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Like the two helpers below, this reads the persisted status, so it reflects the last request
     * handled; EXPANDING counts for both combined checks.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns the playlist only when the load finished without being cancelled or failing and is
     * fresh enough; every other path returns null. A cancelled or failed load leaves the status at
     * LOADING, which onHandleIntent then turns into CANCELLED_LOADING or a not-loaded broadcast.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        this.loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (this.loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the computed age.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, fileName);
                if (!this.loader.isCancelled() && !this.loader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and a timestamp two days back, age is
                    // 172800000, above the limit, so the status becomes STALE and null is
                    // returned; a timestamp later than now gives a negative age, which is also
                    // stale.
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // A non-positive maximum age accepts a saved playlist of any age
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        this.setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = this.loader.getPlaylist(this);
                    this.setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch (final FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so getStatus sees the new value before any broadcast that
     * follows.
     */
    private void putStatus(final String key, final PlaylistStatus playlistStatus) {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString(key, playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Saves only with a non-null playlist and a non-empty file name; a missing argument or an
     * IOException from save both end in ERROR_SAVING and an error broadcast carrying the file
     * name, which may be null.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // The loader is replaced by one wrapping this playlist, so a CANCEL during the save
            // targets it; onDestroy leaves it alone while the status is SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, fileName);
                this.setStatus(PlaylistStatus.SAVED);
                this.broadcastSaved(fileName);
                return;
            }
            catch (final IOException ex) {
                ex.printStackTrace();
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(fileName, null);
    }

    /**
     * Keeps the field and the persisted copy in step; callers set the status before broadcasting
     * because broadcastError and the not-loaded broadcast copy the field into their STATUS extra.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        this.putStatus("STATUS", status);
    }

    /**
     * Receivers get the failing status by name plus whichever of file name and playlist id are
     * known; a null argument leaves its extra out entirely.
     */
    private void broadcastError(final String fileName, final String playlist_ID) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlist_ID != null) {
            intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlist_ID);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio622920_PlaylistManager.currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader is marked cancelled only while pending or running and only when the service is not
     * saving; a pending or running expander is cancelled regardless.
     */
    @Override
    public void onDestroy() {
        if (this.status != PlaylistStatus.SAVING && this.loader != null) {
            if (this.loader.isPending() || this.loader.isRunning()) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.LOAD".equals(action)) {
            // LOADING is persisted before the file name is checked, so a missing name goes LOADING
            // then ERROR_LOADING.
            this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            // Without this extra, a saved playlist older than one day (86400000 ms) counts as
            // stale.
            final long maxAgeMillis = intent.getLongExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            final Playlist loadedPlaylist = this.loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins over any result: even a playlist that loaded is dropped if CANCEL
            // arrived meanwhile, and listeners get an error broadcast with CANCELLED_LOADING.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                this.broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist != null) {
                if (loadedPlaylist != null) {
                    final Intent loadedIntent = new Intent();
                    loadedIntent.setAction("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadedIntent.addCategory("android.intent.category.DEFAULT");
                    // The static playlist is replaced before the broadcast is sent, so a receiver
                    // calling getCurrentPlaylist sees the new one.
                    setCurrentPlaylist(loadedPlaylist);
                    loadedIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
                    loadedIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    this.broadcastManager.sendBroadcast(loadedIntent);
                }
            }
            else {
                // Sent for stale, missing, unreadable and failed loads alike; the STATUS extra
                // tells them apart, and a failed loader leaves it at LOADING.
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                notLoadedIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", this.status.name());
                notLoadedIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
            }
        }
        else if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the current playlist, so a LOAD or setCurrentPlaylist must come
            // first; otherwise the request ends in ERROR_EXPANDING with neither file name nor id
            // in the broadcast.
            final Playlist original = getCurrentPlaylist();
            if (original == null) {
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlist_ID = original.id;
            // Each id must name a string-array resource; the four arrays are read and passed
            // together to addTracks.
            final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
            final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
            final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            final int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            final String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            // Saving follows only when the flag is true and the name is not empty; a null name
            // passes this test, and savePlaylist then reports ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist playlist = null;
            // A CANCEL that arrived before this point ends the request before any resources are
            // read.
            if (this.cancelled) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, original.id);
                return;
            }
            else if (original != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                    if (this.expander != null) {
                        final String[] files = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions = resources.getStringArray(descriptionsResId);
                        final String[] trackTypes = resources.getStringArray(trackTypesResId);
                        final Playlist.PlaylistExpander newExpander = this.expander;
                        // Folder and the load, shuffle and repeat modes are copied from the
                        // original into the expander before build is called.
                        newExpander.folder = original.folder;
                        newExpander.loadMode = original.loadMode;
                        newExpander.shuffleMode = original.shuffleMode;
                        newExpander.repeatMode = original.repeatMode;
                        playlist = newExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during addTracks or build discards the result even when a playlist was
            // built.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlist_ID);
            }
            else {
                if (playlist != null) {
                    this.setStatus(PlaylistStatus.EXPANDED);
                    // The audio service hears of the expanded playlist before the static field is
                    // replaced and the broadcast goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(playlist);
                        expandedIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the PLAYLIST_EXPANDED broadcast, so listeners get that
                    // first and then PLAYLIST_SAVED or an error.
                    if (saveAfterExpanding) {
                        this.savePlaylist(playlist, filename);
                    }
                    return;
                }
                this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlist_ID);
            }
        }
        else if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is written here and again inside savePlaylist when its arguments are valid;
            // the current static playlist is saved, and if it is null the result is ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME"));
        }
        else {
            "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.CANCEL".equals(action);
        }
    }

    /**
     * Called on the main thread as soon as the intent arrives, unlike onHandleIntent, so a CANCEL
     * reaches work already in progress instead of waiting in the queue.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The intent is still handed to super, so a CANCEL is also queued for onHandleIntent,
        // where no branch acts on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
