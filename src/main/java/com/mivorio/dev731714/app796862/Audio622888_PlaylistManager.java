/*
 * Loads, expands and saves a playlist as queued background jobs. Each status change is kept both
 * in a field and in private shared preferences, so other components can query it through
 * readStatus() and the is*() helpers. Results go out as local broadcasts. A load or expand stores
 * its result in the static currentPlaylist, which later EXPAND and SAVE jobs read. A CANCEL intent
 * is handled in onStartCommand() rather than queued work: it flags the running loader or expander
 * and stops the service.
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

public class Audio622888_PlaylistManager extends IntentService {
    /**
     * Every action string is this prefix plus a suffix, e.g. the load action is the prefix
     * followed by "action.LOAD"; onHandleIntent() matches on the same concatenation.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622888.PlaylistManager.";
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    /**
     * Name of the preferences file that holds the single "STATUS" key written by writeStatus() and
     * read by readStatus().
     */
    private static final String STATUS_PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622888.PlaylistManager";
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; used only when a LOAD intent carries no
     * max-age extra.
     */
    static final int DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it, and EXPAND and
     * SAVE read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand() and onDestroy() run on the main thread and touch it while
     * onHandleIntent() uses it on the worker thread; the same holds for the fields below.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status; readStatus() reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent and never cleared in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;

    public Audio622888_PlaylistManager() {
        super("Audio622888_PlaylistManager");
    }

    /**
     * Create and populate an Intent to load a playlist. Pass it to
     * <code>context.startService(intent)</code> to start loading.
     * @param context The context to use for starting the service
     * @param filename File to read the playlist from
     * @return The intent to pass to <code>context.startService(intent)</code>
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
                Audio622888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 makes loadPlaylist() accept a file of any age, so loads started from this
        // intent never end as STALE.
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status was ever written; a stored string that is not a
     * PlaylistStatus constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusStr = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusStr);
            }
        }
        return result;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here and also as saving in isSaving(), so both report true
     * during an expand.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Loading and expanding are stopped here; saving is left to finish.

        // Stop loading the playlist, unless it is being saved
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            // Cancels by setting the loader's state directly; status SAVING is excluded so a save
            // in progress can still complete.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        // Stop expanding any more playlist items
        if (playlistExpander != null
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent can be null, so it is checked and the call returns at once.
        if (intent == null)
            return;

        final String action = intent.getAction();
        if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            // Load the playlist synchronously; the status is kept so that others can ask for it.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            // Without the extra the one-day DEFAULT_MAX_AGE applies.
            final long maxAge = intent.getLongExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_AGE);
            // A null or empty filename fails before any I/O; the error broadcast then carries the
            // ERROR_LOADING status and no filename when it was null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist result = loadPlaylist(filename, maxAge);
            // The expander check also catches an expand cancelled earlier in this instance, which
            // reports the load as cancelled too.
            if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status is whatever loadPlaylist() left: STALE, NOT_FOUND or ERROR_LOADING.
            if (result == null) {
                // Tell the receivers that the playlist could not be loaded
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                loadedIntent.putExtra(
                        "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
                loadedIntent.putExtra(
                        "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
                broadcaster.sendBroadcast(loadedIntent);
                return;
            }
            // Publish the loaded playlist
            if (result != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast, so a receiver calling
                // getCurrentPlaylist() sees the new playlist.
                currentPlaylist = result;
                loadedIntent.putExtra(
                        "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra(
                        "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", result.id);
                broadcaster.sendBroadcast(loadedIntent);
            }
        }
        else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expand the currently loaded playlist from the resource arrays given in the intent
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist result = null;
            String playlistId = playlist.id;
            // Each of the four resource ids falls back to 0 when the extra is absent; 0 is not a
            // valid resource id, and getStringArray() throws Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            // Only an empty filename is excluded here; a null filename with the flag set still
            // reaches savePlaylist(), which then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Context context = this;
                Resources resources = context.getResources();
                if (resources != null) {
                    // The new expander starts from the current playlist's id and title and copies
                    // its folder and modes, so the expanded playlist keeps those settings.
                    playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (playlistExpander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistExpander.folder = playlist.folder;
                        playlistExpander.loadMode = playlist.loadMode;
                        playlistExpander.shuffleMode = playlist.shuffleMode;
                        playlistExpander.repeatMode = playlist.repeatMode;
                        result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Catches a cancel that arrived through onStartCommand() while addTracks() was
            // running.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the expanded playlist, before currentPlaylist is replaced
                // below.
                AudioService.onPlaylistExpanded(result);
                if (result != null) {
                    Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED");
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = result;
                    expandedIntent.putExtra(
                            "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", result.id);
                    broadcaster.sendBroadcast(expandedIntent);
                }
                // Saving runs after the broadcast, so receivers see EXPANDED and then, via
                // savePlaylist(), SAVING followed by SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(result, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        }
        else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or a missing filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME"));

        }
        else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            // Nothing to do here; cancelling is handled in onStartCommand()
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand() runs on the main thread as soon as the intent arrives, so a CANCEL
        // takes effect while an earlier job is still running on the worker thread; stopSelf() then
        // leads to onDestroy().
        if (intent != null && (ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            // Cancel loading
            if (playlistStore != null) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            // Stop expanding any more playlist items
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }
        // The CANCEL intent is still handed to the superclass and queued, where onHandleIntent()
        // ignores it.
        return super.onStartCommand(intent,flags,startId);
    }

    /**
     * Any rejected input, a null playlist or a null or empty filename, falls through to the
     * ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistStore, so a later cancel or onDestroy() acts on this saver instead
            // of an earlier loader.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);

                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    // Error saving playlist
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                    return;
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh, and null otherwise, with the
     * reason left in status. Example: maxAge 86,400,000 and a timestamp 7,200,000 ms before now
     * give difference 7,200,000, inside the range, so FRESH; a timestamp in the future gives a
     * negative difference and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (playlistStore != null){
            try {
                // A playlist older than maxAge is stale; a maxAge of 0 or less accepts any age.
                final long currentTimeMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                long difference = currentTimeMillis - playlistStore.timestamp; 
                // A cancelled load returns null and leaves the status at LOADING; a failed one
                // sets ERROR_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
                    if (maxAge <= 0L || (difference >= 0L && difference <= maxAge)) {
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told only about a fresh playlist; stale, failed and
                        // cancelled loads do not reach it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (!playlistStore.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            // Error loading playlist
            catch (FileNotFoundException e) {
                // Couldn't find playlist file
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Keeps the field and the stored preference in step; the status a broadcast sends is read from
     * the field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a readStatus() made after setStatus() returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    /**
     * Every error broadcast carries the current status name; filename and playlist id are added
     * only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_PREFIX + "ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra(
                    "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcaster.sendBroadcast(errorIntent);
    }
}
