/*
 * Runs playlist work (loading from a file, expanding with tracks from resource string arrays,
 * saving to a file) on the IntentService worker thread, one queued intent at a time. Each outcome
 * is reported through LocalBroadcastManager, and a successfully loaded or expanded playlist is
 * kept in a static cache that callers read with getLoadedPlaylist. Every status change goes into a
 * volatile field and into private SharedPreferences, so other components can query progress
 * through getStatus and the isX helpers. CANCEL is handled in onStartCommand on the main thread so
 * it can reach a loader or expander while it is still running. EXPAND works on the cached
 * playlist, so it needs an earlier LOAD.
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

public class Audio622899_PlaylistManager
	extends IntentService
{
	// Private constants
	static class ExtraKeys
	{
		static final String STATUS = "STATUS";
	}
	
	/**
	 * Name of the private SharedPreferences file that holds the persisted status.
	 */
	private static final String PREFS_TAG = "com.mivorio.dev731714.app796862.Audio622899.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";
	
	// Public constants
	public static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622899.PlaylistManager."; 
	public static class Actions
	{
		public static final String LOAD = ACTION_PREFIX + "action.LOAD";
		public static final String EXPAND = ACTION_PREFIX + "action.EXPAND";
		public static final String SAVE = ACTION_PREFIX + "action.SAVE";
		public static final String CANCEL = ACTION_PREFIX + "action.CANCEL";
	}
	public static class Extras
	{
		public static final String FILENAME = EXTRA_PREFIX + "extra.FILENAME";
		public static final String MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		public static final String FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
		public static final String TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
		public static final String STATUS = EXTRA_PREFIX + "extra.STATUS";
		public static final String PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
		public static final String SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	}
	public static class BroadcastActions
	{
		public static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		public static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		public static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
		public static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";
	}
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when a LOAD intent carries no
	 * MAX_AGE_MILLISECS extra.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24L * 60L * 60L * 1000L; // 24 hours
	
	// Private singleton cache
	private static Playlist loadedPlaylist = null;
	 
	// Runtime fields
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread by setStatus and read by onDestroy on the main thread, so it is
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL intent and never cleared while this instance lives, so later LOAD and
	 * EXPAND intents in the same queue also take their cancelled branch.
	 */
	private volatile boolean cancelled;
	
	public Audio622899_PlaylistManager()
	{
		super("Audio622899_PlaylistManager");
	}

	/**
	 * Passes a max age of 0, which loadPlaylist reads as no age limit, so a load started this way
	 * is never reported STALE.
	 */
	static Intent createLoadIntent(Context context, final String filename)
	{
		Intent intent = new Intent(Actions.LOAD, null, context, Audio622899_PlaylistManager.class);
		intent.putExtra(Extras.FILENAME, filename);
		intent.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. Only setStatus writes this key, and it
	 * stores enum names, so valueOf gets a valid constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (prefs != null && prefs.contains(ExtraKeys.STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(ExtraKeys.STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		final PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}
	
	/**
	 * The static cache is shared by every service instance and caller. The service itself replaces
	 * it only after a successful LOAD or EXPAND.
	 */
	static void setLoadedPlaylist(Playlist playlist)
	{
		loadedPlaylist = playlist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
    	broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL is acted on here because onHandleIntent would not see it until the running intent
		// finished. The loader is stopped by setting its state field directly.
		if (intent != null && Actions.CANCEL.equals(intent.getAction()) )
		{
			cancelled = true;
			// Try to stop any operations in progress
			if (playlistLoader != null)
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The CANCEL intent is still handed to the superclass, and onHandleIntent does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		Playlist.PlaylistLoader loader = null;
		Playlist.PlaylistExpander expander = null;
		// A loader is left alone while status is SAVING, because savePlaylist reuses the
		// playlistLoader field for the save. Only pending or running work is cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
			loader = playlistLoader;
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
			expander = playlistExpander;
		if (loader != null)
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
        if (intent != null)
        {
            final String action = intent.getAction();
            Intent broadcastIntent;
            
            if (Actions.LOAD.equals(action))
            {
            	// LOADING is persisted before the filename is checked, so isLoadingOrExpanding
            	// reports true from the start.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra(Extras.FILENAME);
            	final long maxAgeMillisecs = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            	// A null or empty filename ends the load with ERROR_LOADING. A null filename is
            	// left out of the error broadcast.
            	if (filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(filename, null);
            		return;
            	}
            	final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns, so even a playlist that loaded
				// is dropped here and the cache is not updated. By then loadPlaylist may already
				// have passed it to AudioService.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || 
					(playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
            	else if (playlist == null)
				{
					// The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
					// ERROR_LOADING, or still LOADING if the loader reported failure without
					// throwing.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(BroadcastActions.PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status will have been set by the loadPlaylist method
					broadcastIntent.putExtra(Extras.STATUS, status.name());
					broadcastIntent.putExtra(Extras.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
            	else
            	{
					// Ensure we always send the loaded (or expanded) playlist
    				if (playlist != null)
    				{
    					broadcastIntent = new Intent();
    					broadcastIntent.setAction(BroadcastActions.PLAYLIST_LOADED);
    					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// The cache is set before the broadcast so a receiver can call
    					// getLoadedPlaylist at once. The intent carries only the id.
    					loadedPlaylist = playlist;
    					broadcastIntent.putExtra(Extras.FILENAME, filename);
    					broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
    				}
            	}
			}
            else if (Actions.EXPAND.equals(action))
            {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expandedPlaylist = null;
            	// Uses the playlist cached by an earlier LOAD or EXPAND. With none cached, the
            	// branch that sets ERROR_EXPANDING runs.
            	Playlist playlist = loadedPlaylist;
            	if (playlist != null)
            	{
            		String playlistId = playlist.id;
            		// All four array ids must be supplied. A missing one defaults to 0, and
            		// getStringArray rejects 0 with Resources.NotFoundException.
            		final int fileArrayId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            		final int titleArrayId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            		final int descriptionArrayId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            		final int trackTypeArrayId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            		final String filename = intent.getStringExtra(Extras.FILENAME);
            		// Saving needs the flag plus a filename that is not empty. A null filename
            		// still passes this test, and savePlaylist then reports ERROR_SAVING.
            		final boolean saveAfterExpanding = (!("".equals(filename)) && 
            							                intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false));
            		
            		// Checked before any tracks are built, so a CANCEL that arrived earlier skips
            		// the expansion.
            		if (cancelled)
            		{
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            			sendErrorBroadcast(null, playlist.id);
            			return;
            		}
            		else if (playlist != null)
            		{
                		final Resources res = getResources();
						if (res != null)
						{
		             		// The expander starts from the source playlist's id and title and
		             		// takes over its folder, load, shuffle and repeat modes. addTracks
		             		// then appends the four arrays.
		             		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		                    if (playlistExpander != null)
		                    {
		                		final String [] files = res.getStringArray(fileArrayId);
		                		final String [] titles = res.getStringArray(titleArrayId);
		                		final String [] descriptions = res.getStringArray(descriptionArrayId);
		                		final String [] trackTypes = res.getStringArray(trackTypeArrayId);
		                		final Playlist.PlaylistExpander expander = playlistExpander;
		                		expander.folder = playlist.folder;
		                		expander.loadMode = playlist.loadMode;
		                		expander.shuffleMode = playlist.shuffleMode;
		                		expander.repeatMode = playlist.repeatMode;
		                		expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
		                    }
						}
            		}
					
					// A cancel during the build wins over any result the build returned.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						// The order is EXPANDED, then AudioService, then the broadcast, then the
						// optional save. A save moves the status on to SAVING and then to SAVED or
						// ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Update the service playlist too
						AudioService.onPlaylistExpanded(expandedPlaylist);
						// Ensure we always send the loaded (or expanded) playlist
	    				if (expandedPlaylist != null)
	    				{
    						broadcastIntent = new Intent();
    						broadcastIntent.setAction(BroadcastActions.PLAYLIST_EXPANDED);
    						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    						loadedPlaylist = expandedPlaylist;
    						broadcastIntent.putExtra(Extras.PLAYLIST_ID, expandedPlaylist.id);
	        				broadcastManager.sendBroadcast(broadcastIntent);
	    				}
						// If save after expand - save synchronously
	    				if (saveAfterExpanding)
	    				{
	    					// Runs on the worker thread, so the next queued intent waits until the
	    					// file is written.
	    					savePlaylist(expandedPlaylist, filename);
	    				}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendErrorBroadcast(null, playlistId);
					}
            	}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
            else if (Actions.SAVE.equals(action))
            {
            	// Saves the cached playlist. If none is cached, or the filename is null or empty,
            	// the save ends in ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(Extras.FILENAME);
            	savePlaylist(loadedPlaylist, filename);
			}
            else if (Actions.CANCEL.equals(action))
            {
            	// We only handle Actions.CANCEL in onStartCommand
            }
        }
	}

	/**
	 * Creates a new loader on each call and stores it in the field, where CANCEL and onDestroy can
	 * reach it. Returns null on stale, missing, failed or cancelled loads, with the status already
	 * set.
	 */
	private Playlist loadPlaylist(final String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		playlistLoader= new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try 
			{
				// The current time is taken before loading, so the time the load takes does not
				// count toward the playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				
				// Only proceed if loading wasn't cancelled or failed
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					long loadedAtTimestamp = playlistLoader.timestamp;
					long ageMillisecs = now - loadedAtTimestamp;
					// If playlist is too old, report it as stale
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
						result = null;
					}
					else
					{
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						//Update the player playlist too
						AudioService.onPlaylistLoaded(result);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				// This catch sits before the IOException one because FileNotFoundException is a
				// subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	/**
	 * Every failure path (bad arguments or IOException) ends in a single ERROR_SAVING status and
	 * one error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the playlist for saving. With status SAVING, onDestroy does not
			// cancel it.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSavedBroadcast(filename);
					saved = true;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * The broadcast carries the current status name so receivers can tell causes apart. The
	 * filename and id are added only when they are not null.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(Extras.FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void sendPlaylistSavedBroadcast(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BroadcastActions.PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Extras.FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The field is updated first, then the preferences. commit writes them synchronously, so
	 * getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(ExtraKeys.STATUS, status);
	}
	
	private void saveStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_TAG, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

}
