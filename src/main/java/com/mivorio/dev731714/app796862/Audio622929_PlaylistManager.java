/*
 * Runs playlist loading, expansion and saving as queued work on an IntentService worker thread,
 * and reports each outcome to listeners through local broadcasts. Callers send LOAD, EXPAND, SAVE
 * or CANCEL intents. onHandleIntent handles the first three one at a time, while CANCEL is caught
 * in onStartCommand on the main thread so it can reach work that is already running. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static is* helpers can report progress to other components. A loaded or expanded playlist is
 * kept in a static field that other code reads through getCurrentPlaylist.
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

public class Audio622929_PlaylistManager extends IntentService
{
    /**
     * Replaced after each successful load or expansion. It is static so it outlives the service
     * instance, which an IntentService stops once its queue is empty.
     */
    private static Playlist  currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel these
     * objects while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader   loader   = null;
    private volatile Playlist.PlaylistExpander expander = null;

    /**
     * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled       = false;
    /**
     * Mirrors the value that setStatus writes to preferences. broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status   = PlaylistStatus.UNKNOWN;

    /**
     * Preferences file holding the single "STATUS" key.
     */
    private static final String PREFS        = "com.mivorio.dev731714.app796862.Audio622929.PlaylistManager";

    private static final String PREFIX       = "com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so receivers must use these exact
     * key strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";
    private static final String PLAYLIST_ID  = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String FILENAME     = EXTRA_PREFIX + "extra.FILENAME";
    private static final String STATUS       = EXTRA_PREFIX + "extra.STATUS";
    private static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String TITLES_RES_ID       = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS    = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String ACTION_CANCEL        = PREFIX + "action.CANCEL";
    private static final String ACTION_LOAD          = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE          = PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND        = PREFIX + "action.EXPAND";

    private static final String BROADCAST_ERROR      = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_LOADED     = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED   = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED      = PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Assigned in onCreate, and every broadcast goes through it, so results are delivered only to
     * receivers inside this app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public Audio622929_PlaylistManager() {
        super("Audio622929_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * A MAX_AGE_MILLISECS of 0 matches NEVER_OVERWRITE in loadPlaylist, so the file is accepted
     * however old it is, unlike the 24 hour default used when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622929_PlaylistManager.class);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * EXPANDING counts both here and in isLoading, so during an expansion both helpers return
     * true.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus loaderStatus = readStatus(contextWrapper);
        return (loaderStatus == PlaylistStatus.SAVING ||
                loaderStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus loaderStatus = readStatus(contextWrapper);
        return (loaderStatus == PlaylistStatus.LOADING ||
                loaderStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /*
     * Retrieve status from SharedPreferences
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // Falls back to UNKNOWN when the key has never been written, for example before the first
        // intent is handled. A stored value is a constant name written by saveStatus.
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                rc = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return rc;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, because every branch there can broadcast.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Use status to ensure we stop a cancellable load only,
        // not a save which might be in progress.
        if (status != PlaylistStatus.SAVING) {
            // Marks only a pending or running load as cancelled when the service is torn down. A
            // finished loader is left as it is.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a CANCEL reaches the loader and
        // expander while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Cancel anything that might be running
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // The CANCEL intent is still passed to super.onStartCommand below, and
                // onHandleIntent does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME);
                // Without this extra, a file older than 24 hours (86,400,000 ms) counts as stale.
                // createLoadIntent always passes 0 instead.
                long maxAgeMilliSecs = intent.getLongExtra(MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);

                // For a null name the error broadcast carries no FILENAME extra, while an empty
                // name is sent as an empty string.
                if (filename == null || "".equals(filename)) {
                    // Handle error - filename required
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loading, so a cancel that arrives during the load wins over a
                // loaded playlist. A cancelled expander left over from an earlier EXPAND in this
                // instance also counts.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // currentPlaylist is replaced only on success. Receivers get the file name and
                // playlist id, not the playlist itself, which stays in currentPlaylist.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedInt = new Intent();
                        loadedInt.setAction(BROADCAST_LOADED);
                        loadedInt.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        loadedInt.putExtra(FILENAME, filename);
                        loadedInt.putExtra(PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedInt);
                    }
                } else {
                    // Tell listeners the playlist was not loaded
                    Intent notLoadedInt = new Intent();
                    notLoadedInt.setAction(BROADCAST_NOT_LOADED);
                    notLoadedInt.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever status loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING, LOADING when the loader reported failure without throwing, or
                    // FRESH when getPlaylist returned null.
                    notLoadedInt.putExtra(STATUS, status.name());
                    notLoadedInt.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedInt);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands currentPlaylist rather than a file, so it needs an earlier successful
                // LOAD or setCurrentPlaylist. Without one it ends in ERROR_EXPANDING with no id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                Playlist playlist = null;
                if (original != null) {
                    String playlistId = original.id;

                    // Resource IDs of the arrays the playlist is expanded from
                    int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(FILENAME);
                    // Saving needs SAVE_AFTER_EXPANDING set to true and a non-empty FILENAME. A
                    // missing FILENAME passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before tracks are added, so a CANCEL or
                            // onDestroy on the main thread can call expander.cancel() while
                            // addTracks is running.
                            this.expander = new Playlist.PlaylistExpander(original.id,
                                    original.title);
                            if (this.expander != null) {
                                // The four arrays come from resource ids in the intent. The
                                // expander copies the folder and the three modes from the original
                                // so the expanded playlist keeps those settings.
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.folder = original.folder;
                                expander.loadMode = original.loadMode;
                                expander.shuffleMode = original.shuffleMode;
                                expander.repeatMode = original.repeatMode;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after building, so a cancel during addTracks throws away the result
                    // without replacing currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // Gets the expanded playlist; currentPlaylist is swapped to it just
                        // below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {

                            Intent expandedInt = new Intent();
                            expandedInt.setAction(BROADCAST_EXPANDED);
                            expandedInt.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            expandedInt.putExtra(PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(expandedInt);
                        }

                        // Runs on the same worker thread before the next queued intent, so status
                        // moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Handle error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // currentPlaylist is null if nothing has been loaded, and savePlaylist then
                // broadcasts ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /*
     * Load Playlist object from specified file, or return null if it could not be
     * loaded or the file is older than maxAgeMilliSecs.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        // A maxAgeMilliSecs of 0 or less turns the age check off. With the 24 hour default, a file
        // 25 hours old gives an age of 90,000,000 ms, which is more than 86,400,000, so it is
        // STALE. A timestamp in the future gives a negative age and is stale too.
        final long NEVER_OVERWRITE = 0L;

        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the time spent reading does not add to the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliSecs = now - loader.timestamp;
                    if (maxAgeMilliSecs > NEVER_OVERWRITE &&
                            (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
                        // playlist stays null, so onHandleIntent sends the not-loaded broadcast
                        // with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException,
                // which lets a missing file (NOT_FOUND) be told apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null file name or an empty file name fails at once with ERROR_SAVING.
        if (playlist == null ||
                filename == null ||
                "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Save the playlist to the specified file
        setStatus(PlaylistStatus.SAVING);
        // The loader field is reused for saving. The SAVING status set just above is what keeps
        // onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // Each change is committed to preferences synchronously, so readStatus in other components
        // sees it as soon as this returns.
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Always carries the current status name. FILENAME and PLAYLIST_ID are added only when they
     * are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errInt = new Intent();
        errInt.setAction(BROADCAST_ERROR);
        errInt.addCategory(Intent.CATEGORY_DEFAULT);
        errInt.putExtra(STATUS, status.name());
        if (filename != null)
            errInt.putExtra(FILENAME, filename);
        if (playlistId != null)
            errInt.putExtra(PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errInt);
    }

    /**
     * Sent only after loader.save returns without an IOException.
     */
    private void broadcastSaved(String filename) {
        Intent saveInt = new Intent();
        saveInt.setAction(BROADCAST_SAVED);
        saveInt.addCategory(Intent.CATEGORY_DEFAULT);
        saveInt.putExtra(FILENAME, filename);
        broadcastManager.sendBroadcast(saveInt);
    }

    /*
     * Store status in SharedPreferences
     */
    private void saveStatus(String key, PlaylistStatus value)
    {
        // key is always "STATUS" here, the same key that readStatus looks up.
        SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }
}
