/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * one intent at a time, and reports each outcome with a local broadcast. Every step records a
 * PlaylistStatus in the instance field and in shared preferences, so other components can poll it
 * through readStatus and the is… helpers. A load puts its result in the static loadedPlaylist. A
 * later expand reads it, replaces it with the expanded playlist and can save it, while a save
 * writes whatever loadedPlaylist holds at that moment. Cancel intents skip the queue in
 * onStartCommand: they flag the instance and cancel the current loader or expander.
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

public class Audio622889_PlaylistManager extends IntentService
{
    /**
     * Allowed age of the stored playlist. createLoadIntent puts 0, which means any age, while an
     * intent without this extra gets the one-day default (86400000 ms) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only read when the filename extra is not the empty string; see onHandleIntent.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries the status name in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preference key that holds the PlaylistStatus name written by saveStatus.
     */
    private static final String STATUS_KEY = "STATUS";

    /**
     * The cancel action is acted on in onStartCommand; onHandleIntent only dispatches load, expand
     * and save.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.action.SAVE";

    /**
     * All of these go out through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers
     * in this process get them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.broadcast.ERROR";



    /**
     * Shared prefix of the action and broadcast names. With its trailing dot removed it also names
     * the preferences file used for the status.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev731714.app796862.Audio622889.PlaylistManager.";
    }

    /**
     * Returns the last persisted status, or UNKNOWN when nothing is stored yet. saveStatus writes
     * value.name(), so valueOf maps the stored string back to the same constant.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Mode 0 is Context.MODE_PRIVATE. The file name must match the one in saveStatus, or the
        // status written there is never seen here.
        SharedPreferences prefs = ctx.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null && prefs.contains(STATUS_KEY))
        {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper ctx)
    {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx)
    {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The playlist is static, so it is shared by every instance of the service and outlives any
     * single run of it.
     */
    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist)
    {
        loadedPlaylist = playlist;
    }

    /**
     * Builds an explicit intent for this service. Its max age of 0 makes loadPlaylist accept a
     * stored playlist whatever its timestamp.
     */
    static Intent createLoadIntent(Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio622889_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Set after a successful load or expand, and read by the expand and save branches.
     */
    private static Playlist loadedPlaylist;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Mirrors the persisted status, and broadcastError reads it for the status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    
    /**
     * Nothing in this class resets it, so once a cancel arrives, later load and expand intents
     * handled by this instance report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns a playlist only when the load finished and is fresh enough; otherwise it returns
     * null. In that case the status is STALE, NOT_FOUND or ERROR_LOADING, or it stays as the
     * caller set it (LOADING) when the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMs)
    {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null)
        {
            try
            {
                // The time is taken before the load, so the time spent loading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed())
                {
                    final long age = now - playlistFile.timestamp;
                    // For example, with maxAgeMs 86400000 a timestamp 1000 ms old gives age 1000,
                    // which is fresh. One two days old gives 172800000, which is STALE. A future
                    // timestamp gives a negative age and counts as stale unless maxAgeMs is 0 or
                    // less.
                    if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs))
                    {
                        // under the max age
                        result = playlistFile.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller sends BROADCAST_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else
                    {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Needs a non-null playlist and a non-empty filename. Bad arguments or an IOException fall
     * through to ERROR_SAVING with an error broadcast, and only a successful write returns early.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the given playlist so the loader writes it instead of reading one.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile != null)
            {
                try
                {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        // Reached on bad arguments or a failed write. The error broadcast carries the filename,
        // even when that is null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first and then persisted, so the in-memory and stored status always
     * move together.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus value)
    {
        SharedPreferences prefs = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), 0);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made right after sees the
                // new value. Blocking is acceptable here because callers run on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent(); 
        intent.setAction(BROADCAST_PLAYLIST_SAVED); 
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The status extra is whatever setStatus recorded just before the call. The filename and id
     * extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    public Audio622889_PlaylistManager()
    {
        // Names the worker thread that IntentService creates.
        super("Audio622889_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any intent is handled; broadcasts made without it would throw
        // NullPointerException. onCreate runs before onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // During a save the loader is left alone. Otherwise a pending or running loader is marked
        // CANCELLED, and an active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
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
        // Dispatches on the action, on the worker thread. Each branch first records its
        // in-progress status so pollers see it.
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit.
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMs);
                    // Cancellation takes precedence over a result. A playlist that loaded before
                    // the cancel is dropped here, and loadedPlaylist keeps its old value.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers can fetch
                            // it right away with getLoadedPlaylist.
                            loadedPlaylist = playlist;

                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without an exception.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
                else
                {
                    // The filename was missing or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so this run is unaffected if the static field changes while
                // expanding.
                final Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    // Kept for the error broadcasts below.
                    final String plastId = playlist.id;
                    // Missing ids default to 0, and getStringArray throws
                    // Resources.NotFoundException for id 0, so callers must supply all four ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename does not
                    // (!"".equals(null) is true), so savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

                    Playlist eplaylist = null;

                    // Checked before any work, and returns without touching loadedPlaylist.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Copies the source playlist's folder and its load, shuffle and
                                // repeat modes into the expanded playlist.
                                expander.folder = playlist.folder;
                                expander.loadMode = playlist.loadMode;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;

                                eplaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during addTracks or build, from onStartCommand or
                    // onDestroy, wins over any built result.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plastId);
                    }
                    else if (eplaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified before loadedPlaylist is replaced and the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(eplaylist);

                        if (eplaylist != null)
                        {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replacing the loaded playlist means a later save writes the expanded
                            // version.
                            loadedPlaylist = eplaylist;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, eplaylist.id);
                            broadcaster.sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding)
                        {
                            // Runs on the same thread after the expanded broadcast, so receivers
                            // see EXPANDED before SAVED or the error.
                            savePlaylist(eplaylist, filename);
                        }
                    }
                    else
                    {
                        // eplaylist stays null when getResources returned null or the expander
                        // built nothing.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plastId);
                    }
                }
                else
                {
                    // No playlist has been loaded, so there is nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. It writes loadedPlaylist as it stands and
                // reports ERROR_SAVING if none is loaded.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand
            }
        }
    }

    // Cancel requests are acted on at once, before the queued intents are handled.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                // This runs on the main thread, so the volatile flag and the loader and expander
                // states reach the worker while it is busy.
                cancelled = true;
                if (playlistFile != null)
                {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // onDestroy repeats the cancellation for any loader or expander still pending or
                // running.
                stopSelf();
            }
        }

        // The super call still queues the intent; a cancel intent reaching onHandleIntent matches
        // no branch that does work.
        return super.onStartCommand(intent, flags, startId);
    }
}
