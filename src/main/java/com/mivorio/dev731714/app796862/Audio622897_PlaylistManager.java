/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through LocalBroadcastManager. Every step records a
 * PlaylistStatus through setStatus, which also writes it to SharedPreferences so that the static
 * helpers such as isLoading can read it from other components. The static currentPlaylist links
 * the actions: a successful load stores it, an expand reads it and replaces it with the expanded
 * playlist, and a save writes it to a file. A CANCEL intent is handled in onStartCommand on the
 * main thread, which sets flags on the volatile loader, expander and cancelled fields that the
 * worker checks after each step.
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

public class Audio622897_PlaylistManager
        extends IntentService
{
    //  Action prefix
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622897.PlaylistManager.";

    //  Input Actions
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    //  Output Actions
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * This prefix lacks the Audio622897 segment used in ACTION_PREFIX, so senders and receivers
     * must use these constants rather than rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";

    //  Output extra parameters
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    //  Input extra parameters
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The main thread reads this in onDestroy while the worker thread writes it, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new instance is made for each load or save, and onStartCommand and onDestroy can mark it
     * CANCELLED while the worker is using it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist read
     * and write it from other classes.
     */
    private static Playlist currentPlaylist;
    /**
     * Only onStartCommand sets this; the worker checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;

    public Audio622897_PlaylistManager()
    {
        super("Audio622897_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age; without this extra
     * onHandleIntent would use its one-day default.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio622897_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the loader is neither cancelled nor failed and the saved
     * timestamp is within maxAgeMillis. Otherwise it returns null with status STALE, NOT_FOUND or
     * ERROR_LOADING, or status left at LOADING when the loader was cancelled or failed without
     * throwing. Example: maxAgeMillis 86400000 and a timestamp two hours old gives age 7200000,
     * which is accepted as FRESH.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            // Taken before the load, so the age is measured from when the request started.
            long now = System.currentTimeMillis();
            try
            {
                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() && !playlistStore.isFailed())
                {
                    long age = now - playlistStore.timestamp;
                    // A maxAgeMillis of zero or less accepts any age; otherwise a negative age,
                    // meaning a timestamp in the future, counts as stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
                    {
                        result = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it as
                        // currentPlaylist and sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(result);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException ex)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored. Enum valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus loadStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The file name and the "STATUS" key must match the ones used by storeStatus.
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622897.PlaylistManager", Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }


    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }


    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
     * error broadcast. An IOException falls through to the same lines. Only a completed save sets
     * SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        //  If there is a remembered playlist, then save it.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null)
            {
                return ;
            }
            try
            {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Returning here keeps a successful save from reaching the error lines below.
                return ;

            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Every status change goes through here, so the field and the stored value stay in step.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        storeStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, fileName);

        broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796862.Audio622897.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs == null)
        {
            return ;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null)
        {
            return ;
        }
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so the stored status is on disk before
        // the broadcast that follows a status change.
        editor.commit();
    }

    /**
     * The current status name goes with every error so receivers can tell which operation failed;
     * the file name and playlist id are added only when they are not null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getCurrentPlaylist()
    {
        return (currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus loadStatus = loadStatus(context);

        return (loadStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it as saving, so during an
     * expansion both return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus loadStatus = loadStatus(context);

        return ((loadStatus == PlaylistStatus.LOADING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus loadStatus = loadStatus(context);

        return ((loadStatus == PlaylistStatus.SAVING) || (loadStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager; the service lifecycle calls onCreate before
        // any onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load in progress is marked cancelled unless the status is SAVING; a pending or running
        // expander is always cancelled.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null) &&
            (playlistStore.isPending() || playlistStore.isRunning()))
        {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((playlistExpander != null) &&
            (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                //  Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if ((fileName != null) && !"".equals(fileName))
                {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation is checked first, so a cancelled request reports
                    // CANCELLED_LOADING even if loadPlaylist returned a playlist.
                    if (cancelled ||
                            ((playlistStore != null) && playlistStore.isCancelled()) ||
                            ((playlistExpander != null) && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null)
                    {
                        // The status sent here is the one left by loadPlaylist, such as STALE or
                        // NOT_FOUND.
                        Intent didNotExpand = new Intent();
                        didNotExpand.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        didNotExpand.addCategory(Intent.CATEGORY_DEFAULT);

                        didNotExpand.putExtra(EXTRA_STATUS, status.name());
                        didNotExpand.putExtra(EXTRA_FILENAME, fileName);
                        broadcastManager.sendBroadcast(didNotExpand);
                    } else if (playlist != null)
                    {
                        // Stored before the broadcast, so a receiver calling getCurrentPlaylist
                        // sees the new playlist.
                        currentPlaylist = playlist;
                        Intent loaded = new Intent();
                        loaded.setAction(ACTION_PLAYLIST_LOADED);
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);

                        loaded.putExtra(EXTRA_FILENAME, fileName);
                        loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loaded);
                    }
                } else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on whatever playlist is current, so a load or setCurrentPlaylist
                // must have supplied one first.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null)
                {
                    String masterId = playlist.id;
                    // Each id must name a string-array resource; all four arrays are read from the
                    // app's Resources.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty file name turns off saving; a null file name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(fileName) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    //  Skip expanding if already cancelled.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        String[] files = null;
                        String[] titles = null;
                        String[] descriptions = null;
                        String[] trackTypes = null;
                        if (playlist != null)
                        {
                            Resources r = getResources();
                            if (r != null)
                            {
                                // The expanded playlist keeps the master's id and title, and the
                                // folder and the three modes are copied before build.
                                playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (playlistExpander != null)
                                {
                                    files = r.getStringArray(filesResId);
                                    titles = r.getStringArray(titlesResId);
                                    descriptions = r.getStringArray(descriptionsResId);
                                    trackTypes = r.getStringArray(trackTypesResId);

                                    playlistExpander.folder = playlist.folder;
                                    playlistExpander.loadMode = playlist.loadMode;
                                    playlistExpander.shuffleMode = playlist.shuffleMode;
                                    playlistExpander.repeatMode = playlist.repeatMode;

                                    expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // Checked after build, so a cancel that arrives during expansion reports
                    // CANCELLED_EXPANDING with the master id.
                    if ((playlistExpander != null) && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, masterId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist becomes the expanded one just after.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null)
                        {
                            currentPlaylist = expandedPlaylist;
                            Intent didExpand = new Intent();
                            didExpand.setAction(ACTION_PLAYLIST_EXPANDED);
                            didExpand.addCategory(Intent.CATEGORY_DEFAULT);

                            didExpand.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(didExpand);
                        }
                        if (saveAfterExpanding)
                        {
                            // Runs in the same worker call after the EXPANDED broadcast, so the
                            // status moves on to SAVING and then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        //  Could not expand playlist, so send the error message/
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, masterId);
                    }
                } else {
                    //  Could not expand playlist, so send the error message/
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and handles a null playlist or file name as an
                // error.
                savePlaylist(playlist, fileName);

            } else if (ACTION_CANCEL.equals(action))
            {
                //  Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind queued work. The intent is still passed to super, and
     * onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistStore != null)
                {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
