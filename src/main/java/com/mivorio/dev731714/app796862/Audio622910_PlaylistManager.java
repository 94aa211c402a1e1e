/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to the app through local broadcasts. The intent's action picks the
 * work. Load reads a file through a loader and rejects it when too old. Expand builds a larger
 * playlist from the current one plus four string-array resources, then may save it. Save writes
 * the current playlist. The latest playlist lives in a static field, and every status change goes
 * both to a volatile field and to shared preferences, so static helpers can read progress without
 * a service handle. Cancel is acted on in onStartCommand on the main thread by setting a flag and
 * cancelling any loader or expander; the handlers check these after their work.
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

public class Audio622910_PlaylistManager extends IntentService
{
    /**
     * Name of the preferences file where setStatus stores the status under the key "STATUS" and
     * getStatus reads it back; both must use the same name and key.
     */
    static final String SHARED_PREFS_FILE_NAME = "com.mivorio.dev731714.app796862.Audio622910.PlaylistManager";


    private static final String PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev731714.app796862.Audio622910.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";

    // Action requests
    private static final String ACTION_LOAD =
            PLAYLIST_MANAGER_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
            PLAYLIST_MANAGER_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
            PLAYLIST_MANAGER_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
            PLAYLIST_MANAGER_PREFIX + "action.CANCEL";

    // Request extra parameters
    static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS =
            EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Broadcast notifications
    static final String BROADCAST_PLAYLIST_LOADED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
            PLAYLIST_MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            PLAYLIST_MANAGER_PREFIX + "broadcast.ERROR";


    /**
     * Holds the playlist from the last successful load or expand. Being static, it outlives each
     * service instance, so expand and save requests arriving later can still use it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    // State
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by onStartCommand on the main thread while onHandleIntent may be running on the worker
     * thread, hence volatile.
     */
    private volatile boolean cancelled = false;

    // Task objects used internally
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /** A custom Intent for loading a playlist  */
    static Intent createLoadIntent(Context appContext, String filename)
    {
        // A max age of 0 turns off the staleness test in loadPlaylist, which only applies when
        // maxAgeMillis is greater than 0.
        Intent intent = new Intent(ACTION_LOAD, null, appContext, Audio622910_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0)); // Always reload the playlist
        return intent;
    }

    public Audio622910_PlaylistManager()
    {
        // The string names the worker thread that IntentService creates.
        super("Audio622910_PlaylistManager");
    }

    public static String getPrefix()
    {
        return PLAYLIST_MANAGER_PREFIX;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast method uses this manager, so they depend on onCreate having run; the
        // framework does that before delivering any intent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While saving, the loader field holds the saving loader from savePlaylist, so it is left
        // alone and only a load in progress is marked cancelled.
        if (status != PlaylistStatus.SAVING
            && loader != null && (loader.isRunning() || loader.isPending()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and the status is left unchanged.
        if (intent == null) {return;}

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the default is 1000 * 60 * 60 * 24 = 86,400,000 ms;
            // createLoadIntent passes 0 instead.
            long maxAgeMillis = intent.getLongExtra(
                EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); //24 hours
            Playlist playlist = null;

            // A missing or empty filename ends the request with ERROR_LOADING before any loader is
            // made; the error broadcast then has no filename extra when it was null.
            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            else
            {
                playlist = loadPlaylist(filename, maxAgeMillis);
            }

            // Checked after loading because a cancel request can arrive on the main thread while
            // loadPlaylist is running.
            if (cancelled ||
                (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            else if (playlist == null)
            {
                // Sent when loadPlaylist returned nothing without a cancel. EXTRA_STATUS carries
                // whatever status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, so
                // receivers can tell the cases apart.
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_STATUS, status.name());
                bcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
            }
            else // playlist != null
            {
                // Save the playlist as the static Playlist variable,
                // then broadcast an intent to all components
                if (playlist != null)
                {
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is set before the broadcast is sent, so a receiver that
                    // calls getCurrentPlaylist already sees the new playlist.
                    currentPlaylist = playlist;
                    bcastIntent.putExtra(EXTRA_FILENAME, filename);
                    bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            }
        }
        else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Takes a local copy so the whole expansion works on one playlist even if the static
            // field is replaced meanwhile.
            Playlist seedPlaylist = currentPlaylist;
            Playlist expandedPlaylist = null;
            if (seedPlaylist != null)
            {
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving follows only when the extra is true and the filename is not empty. A null
                // filename passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                boolean shouldSaveAfter =
                    (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked first so that a cancel already received skips all resource reads and
                // expansion work.
                if (cancelled)
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seedPlaylist.id);
                    return;
                }
                else if (seedPlaylist != null)
                {
                    // The Resources object is retrieved before the expansion task runs
                    Resources rsrc = getResources();
                    if (rsrc != null)
                    {
                        // Stored in the field before the work starts, so onStartCommand or
                        // onDestroy can cancel it while addTracks and build run.
                        expander = new Playlist.PlaylistExpander(seedPlaylist.id, seedPlaylist.title);
                        if (expander != null)
                        {
                            String[] fileNames = rsrc.getStringArray(filesResId);
                            String[] titles = rsrc.getStringArray(titlesResId);
                            String[] descriptions = rsrc.getStringArray(descriptionsResId);
                            String[] trackTypes = rsrc.getStringArray(trackTypesResId);
                            // The expander takes the seed playlist's folder and modes, and the
                            // resource arrays are then passed through addTracks.
                            expander.folder = seedPlaylist.folder;
                            expander.loadMode = seedPlaylist.loadMode;
                            expander.shuffleMode = seedPlaylist.shuffleMode;
                            expander.repeatMode = seedPlaylist.repeatMode;
                            // addTracks returns the expander itself, so build can be chained. The
                            // four arrays are passed in the order files, titles, descriptions,
                            // track types.
                            expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes)
                                .build();
                        }
                    }
                }
                // A cancel that arrived during expansion throws the result away, so neither
                // currentPlaylist nor AudioService sees it.
                if (expander != null && expander.isCancelled())
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, seedPlaylist.id);
                    return;
                }

                if (expandedPlaylist != null)
                {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Update the current playlist in the Service
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Update the current playlist in this IntentService
                    if (expandedPlaylist != null)
                    {
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As with loading, the static field is updated before the broadcast so
                        // receivers read the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }

                    if (shouldSaveAfter)
                    {
                        // savePlaylist moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING, so after a save the stored status is no longer EXPANDED.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, seedPlaylist.id);
                }
            }
            else
            {
                // With no current playlist there is nothing to expand; the error broadcast carries
                // neither a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // currentPlaylist may be null when no load or expand has succeeded; savePlaylist then
            // sets ERROR_SAVING and broadcasts an error.
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action))
        {
            // Handled in `onStartCommand(...)`
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // onStartCommand runs on the main thread before the intent is queued. A cancel therefore
        // takes effect while the worker is still busy with an earlier request, instead of waiting
        // behind it.
        final String action = (intent != null) ? intent.getAction() : null;

        if ( ACTION_CANCEL.equals(action) )
        {
            cancelled = true;
            if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
            if (expander != null) { expander.cancel(); }

            // After stopping, the cancel intent is still handed to super, and onHandleIntent
            // ignores it.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Reads the status from preferences rather than from a running instance. The result is UNKNOWN
     * when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper appState)
    {
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = appState.getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        if (prefs != null && prefs.contains("STATUS"))
        {
            // The stored string is always an enum name written by putStatusPref, so valueOf can
            // map it back.
            returnStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return returnStatus;
    }

    /**
     * Returns a playlist only when the loader ends without cancel or failure and the file is fresh
     * enough. Each exit sets a status: FRESH, STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // A new loader is created for each load and replaces the previous one in the field, so a
        // cancel always reaches the current load.
        loader = new Playlist.PlaylistLoader();
        PlaylistStatus calculatedStatus;

        if (loader == null) {return null;}

        try
        {
            // Taken before load, so the age is measured from when loading began.
            long now = System.currentTimeMillis();

            loader.load(this, filename);

            if (!loader.isCancelled() && !loader.isFailed())
            {
                long age = now - loader.timestamp;

                // A negative age means the timestamp lies in the future, and that is treated as stale
                // too. Example: with a max age of 86,400,000 ms and a timestamp 25 hours ago, the age
                // is 90,000,000 ms, so the result is STALE.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                // The playlist is only built after the age test passes, so a stale file never
                // becomes the current playlist.
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);

                AudioService.onPlaylistLoaded(playlist);
            }
            return playlist;
        }
        catch (FileNotFoundException fnfX)
        {
            calculatedStatus = PlaylistStatus.NOT_FOUND;
        }
        catch (IOException ioX)
        {
            ioX.printStackTrace();
            calculatedStatus = PlaylistStatus.ERROR_LOADING;
        }

        setStatus(calculatedStatus);

        return playlist;
    }

    /** Set the status of the playlist manager */
    private void setStatus(PlaylistStatus curstatus)
    {
        status = curstatus;

        // Persist the status so it can be read without a handle to this service
        putStatusPref("STATUS", curstatus);
    }

    private void putStatusPref(String key, PlaylistStatus value)
    {
        // Mode 0 is MODE_PRIVATE. commit writes synchronously, so a getStatus call right after
        // setStatus returns already sees the new value.
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_FILE_NAME, 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field along with the filename and playlist id, each only when it is
     * not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            bcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    /**
     * Rejects a null playlist or a missing or empty filename with ERROR_SAVING before any file
     * work. Otherwise it wraps the playlist in a new loader for writing, then ends with SAVED or
     * ERROR_SAVING plus the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // Stored in the shared loader field; onDestroy's SAVING check relies on this to leave a
        // save in progress alone.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
        {
            return;
        }

        try
        {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        }
        catch (IOException ioX)
        {
            ioX.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void broadcastSaved(String filename)
    {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * This and the two helpers below read the stored status, so they report the last status
     * written even when the service is not running.
     */
    static boolean isExpanding(ContextWrapper appState)
    {
        return (getStatus(appState) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper appState)
    {
        PlaylistStatus status = getStatus(appState);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper appState)
    {
        PlaylistStatus status = getStatus(appState);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }


}
