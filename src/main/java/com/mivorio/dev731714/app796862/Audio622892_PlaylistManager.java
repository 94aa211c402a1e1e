/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the shared current playlist in a static field, and reports each outcome through local
 * broadcasts. Each step records a PlaylistStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can read the latest status from any ContextWrapper
 * without a service instance. A LOAD reads a file and may make it current; an EXPAND builds a
 * larger playlist from the current one plus string-array resources and may then save it; a SAVE
 * writes the current playlist. CANCEL is caught in onStartCommand on the main thread, so it can
 * flag running work instead of waiting in the queue.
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

public class Audio622892_PlaylistManager extends IntentService {
    /**
     * Shared by every instance and by the static accessors; it is replaced only after a successful
     * load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it;
     * broadcastError copies its name, so it must be set before that broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL in onStartCommand and never cleared in this instance, so later LOAD and
     * EXPAND intents handled by it report cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Holds the most recent loader or saver; onStartCommand and onDestroy cancel it from the main
     * thread by setting its state.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander playlistExpander;

    public Audio622892_PlaylistManager() {
        super("Audio622892_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
     * intent is accepted whatever its timestamp; an intent lacking the extra gets the 24-hour
     * default instead.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.action.LOAD", null, context, Audio622892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, or the file is stale, missing or
     * unreadable; only the cancelled or failed case leaves the status unchanged, at the LOADING
     * value the caller set.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistIo = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistIo != null) {
            PlaylistStatus failure;
            try {
                // The time is taken before loading, so age is measured from when the load began.
                long start = System.currentTimeMillis();
                playlistIo.load(this, filename);
                if (!playlistIo.isCancelled() && !playlistIo.isFailed()) {
                    // Example: with maxAgeMillis 86400000, a timestamp 90000000 ms before start
                    // gives age 90000000 and STALE; a timestamp 1000 ms after start gives age
                    // -1000, also STALE.
                    long age = start - playlistIo.timestamp;
                    // A positive max age rejects playlists that are too old or dated in the future
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = playlistIo.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService receives the playlist here, ahead of the currentPlaylist update
                    // and broadcast in onHandleIntent.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                failure = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failure = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failure);
        }
        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
     * error broadcast; success broadcasts PLAYLIST_SAVED instead.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistIo = new Playlist.PlaylistLoader(playlist);
            if (playlistIo == null) {
                return;
            }
            try {
                playlistIo.save(this, filename);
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

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Null arguments are left out of the intent, so receivers must treat filename and playlist id
     * as optional; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the value stored by setStatus, so it works from any component without a running
     * service; it returns UNKNOWN when nothing is stored, and valueOf throws
     * IllegalArgumentException if the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Every action and broadcast name in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.";
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so the stored status is in place before the
                // following broadcast lets other components query it.
                edit.commit();
            }
        }
    }

    /**
     * Every status change goes through here so the field and the stored copy read by getStatus
     * stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this app-local manager, so only receivers registered with
        // LocalBroadcastManager in this process get them.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is not marked cancelled, so the save can finish; a pending or
        // running expander is cancelled regardless.
        if (this.status != PlaylistStatus.SAVING) {
            if (playlistIo != null && (playlistIo.isPending() || playlistIo.isRunning())) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time in arrival order.
        if (intent == null) return;

        final String action = intent.getAction();
        if ("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            // The 86400000 default (24 hours) applies only when the extra is missing.
            final long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if (filename != null && !"".equals(filename)) {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist loaded while a cancel
                // arrived is not made current.
                if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status sent here is whichever of STALE, NOT_FOUND, ERROR_LOADING or
                    // LOADING loadPlaylist left, telling receivers why nothing loaded.
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
        } else if ("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on this snapshot of currentPlaylist, so a replacement made elsewhere
            // during the build does not change what is expanded.
            final Playlist playlist = currentPlaylist;
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
                // Each of the four extras must name a string-array resource; a missing extra
                // defaults to 0.
                final int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int typesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
                // A null filename does not turn saving off: with SAVE_AFTER_EXPANDING true, save
                // is true and savePlaylist then reports ERROR_SAVING; only an empty filename turns
                // saving off here.
                boolean save = ! "".equals(filename) && intent.getBooleanExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                Playlist expandedPlaylist = null;
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (playlistExpander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(typesResId);
                            // The expanded playlist inherits the current one's folder and load,
                            // shuffle and repeat modes, besides the id and title given to the
                            // constructor.
                            playlistExpander.folder = playlist.folder;
                            playlistExpander.loadMode = playlist.loadMode;
                            playlistExpander.shuffleMode = playlist.shuffleMode;
                            playlistExpander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // Cancellation is checked after building, so a cancel that arrives mid-build
                // discards the result instead of publishing it.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist, before currentPlaylist is replaced
                    // by it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs only after the expanded playlist has become current and been
                    // broadcast.
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!this.cancelled) {
                    // An error is reported only when no cancel was requested; a cancelled run has
                    // already reported CANCELLED_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no current playlist there is nothing to expand, so neither a filename nor
                // an id goes into the error.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if ("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.action.SAVE".equals(action)) {
            // savePlaylist sets SAVING again and treats a null current playlist or filename as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a CANCEL can flag work the
        // worker thread is still doing.
        if (intent != null && "com.mivorio.dev731714.app796862.Audio622892.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (playlistIo != null) {
                playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        
        // The CANCEL intent is still passed to the superclass for queueing; onHandleIntent takes
        // no action on it.
        return super.onStartCommand(intent, flags, startId);
    }
}
