/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND builds a new playlist from the current one plus
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, which readStatus and the
 * static is* helpers read back from any context. Results go out as local broadcasts. Loaded or
 * expanded playlists are also handed to AudioService and kept in the static currentPlaylist, which
 * EXPAND and SAVE take as input, so a LOAD or setCurrentPlaylist must come first. CANCEL is acted
 * on in onStartCommand on the main thread, which is why the shared loader, expander and flag are
 * volatile.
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

public class Audio622893_PlaylistManager extends IntentService {
    
    /**
     * onHandleIntent and onStartCommand dispatch on these action strings; they and the broadcast
     * strings below share the prefix returned by getActionPrefix.
     */
    private static final String LOAD =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.LOAD";
    private static final String EXPAND =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.EXPAND";
    private static final String SAVE =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.SAVE";
    private static final String CANCEL =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcasts go through LocalBroadcastManager, so only receivers in this app's process get
     * them, and each carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILENAME =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // name of the shared preferences holding the persisted status
    private static final String LOG_TOKEN =
            "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager";
    
    /**
     * This is the last status set by updateStatus. broadcastError and the not-loaded broadcast
     * report it, so it must be updated before they are sent.
     */
    private            volatile PlaylistStatus status         = PlaylistStatus.UNKNOWN;
    /**
     * This is set by a CANCEL in onStartCommand on the main thread and read by the worker in
     * onHandleIntent; volatile makes that write visible across the two threads.
     */
    private            volatile boolean        cancelled;
    
    /**
     * Holds the loader of the latest LOAD or SAVE, so that onStartCommand and onDestroy can mark
     * it cancelled.
     */
    private            volatile Playlist.PlaylistLoader    loader;
    private            volatile Playlist.PlaylistExpander  expander;
    
    /**
     * Static, so it outlives one service instance. It is set after a successful LOAD or EXPAND or
     * through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private             static Playlist           currentPlaylist;
    
    /**
     * Obtained in onCreate, and every broadcast path uses it, so no broadcast can be sent before
     * the service is created.
     */
    private                    LocalBroadcastManager
                                                   broadcaster;
    
    
    public Audio622893_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio622893_PlaylistManager");
    }
    
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(LOAD, null, c, Audio622893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a file of any age is accepted.
        long defaultMaxAgeMillisecs = 0;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMillisecs);
        return intent;
    }
    
    /**
     * Returns the playlist only if loading succeeded and the age check passed, setting FRESH and
     * notifying AudioService. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or leaves status unchanged when the loader reports cancellation or failure
     * without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        
        try {
            // The time is taken before loading. Example: timestamp one hour earlier gives an
            // age of 3600000, which passes a max of 86400000. A future timestamp gives a
            // negative age, which is stale whenever max > 0.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                long ageMillisecs = nowMillisecs - loader.timestamp;
                // a non-positive maximum age accepts a playlist of any age
                if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                    playlist = loader.getPlaylist(this);
                    updateStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    updateStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // give NOT_FOUND rather than ERROR_LOADING.
            updateStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
    
    /**
     * Reads the value persistStatus wrote under key STATUS, so it sees the status from any
     * instance or an earlier run, and gives UNKNOWN when nothing is stored. valueOf throws
     * IllegalArgumentException for a string that is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(LOG_TOKEN, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * Receivers can filter by this prefix for actions and broadcasts; the extra keys lack the
     * Audio622893 segment and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.";
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * EXPANDING also counts as loading, so this is true while either a LOAD or an EXPAND is
     * running.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        boolean loading = (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
        return loading;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        boolean loading = (s == PlaylistStatus.EXPANDING);
        return loading;
    }
    
    /**
     * Also true during EXPANDING; SAVED and ERROR_SAVING give false.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        boolean saving = (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader field also holds the save loader from savePlaylist, so it is not marked
        // cancelled while status is SAVING. Only a loader or expander that is running or pending
        // is cancelled.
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
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass null here when the service is restarted, and nothing is done
        // then.
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading reports true while the file is read,
                // even if the filename check below fails.
                updateStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents from createLoadIntent always carry 0 here. The 86400000 default, one
                // day, applies only when the extra is missing.
                final long max = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, max);
                // A CANCEL seen in onStartCommand, or a cancelled loader or expander, wins over
                // any result. The loaded playlist is dropped and an error broadcast with
                // CANCELLED_LOADING is sent.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only on success, so a failed LOAD keeps
                            // the previous playlist for EXPAND and SAVE.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers the reason: STALE, NOT_FOUND or
                        // ERROR_LOADING, or still LOADING if the loader failed without throwing.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcast);
                    }
                }
            } else if (EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Copied to a local, so a change to the static field during expansion does not
                // affect this run.
                final Playlist incoming = currentPlaylist;
                if (incoming == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = incoming.id;
                // Each id names a string-array resource, and the four arrays are passed to
                // addTracks together.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, so with the save flag set, savePlaylist later
                // rejects it with ERROR_SAVING. An empty filename turns saving off.
                final boolean shouldSave = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // A CANCEL that arrived before this point stops the expand before any resources
                // are read.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (null != incoming) {
                    Resources resources = getResources();
                    if (resources != null) {
                        expander = new Playlist.PlaylistExpander(incoming.id,
                                incoming.title);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            
                            // The expander takes the current playlist's folder and modes before
                            // the resource arrays go to addTracks.
                            expander.folder        = incoming.folder;
                            expander.loadMode = incoming.loadMode;
                            expander.shuffleMode       = incoming.shuffleMode;
                            expander.repeatMode   = incoming.repeatMode;
                            
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Cancellation during addTracks or build is checked before the result is used, so
                // a cancelled expand never replaces currentPlaylist.
                if (expander != null && expander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        // EXPANDED is set before AudioService and receivers are told. If
                        // shouldSave is true, SAVING then SAVED or ERROR_SAVING follow.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                    playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (shouldSave) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (SAVE.equals(action)) {
                updateStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or a
                // missing filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Reuses the loader field for writing, so a CANCEL can mark this loader too. An IOException
     * from save gives ERROR_SAVING and an error broadcast; otherwise the result is SAVED and a
     * saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
    
    /**
     * Every status change goes through here, so the field and the persisted copy stay equal.
     * status2 must not be null, since persistStatus calls name() on it.
     */
    private void updateStatus(PlaylistStatus status2) {
        this.status = status2;
        persistStatus("STATUS", status2);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without a start id stops the service regardless of queued intents,
                // which leads to onDestroy.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    private void persistStatus(final String name, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences(LOG_TOKEN, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(name, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once this returns.
                prefsEditor.commit();
            }
        }
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }
    
    /**
     * Sends the current status as the reason. filename and playlistId are added only when
     * non-null, so receivers must allow either one to be missing.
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
        broadcaster.sendBroadcast(intent);
    }
    
    /**
     * Lets other code supply the input for EXPAND and SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
