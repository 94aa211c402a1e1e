/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a file into the shared static
 * currentPlaylist, EXPAND rebuilds that playlist with tracks from string-array resources, and SAVE
 * writes it back, so LOAD or setCurrentPlaylist must come before the other two. Each step records
 * a PlaylistStatus both in a volatile field and in SharedPreferences, which lets the static query
 * helpers report progress to other components. CANCEL is handled on the main thread in
 * onStartCommand, so it can stop a loader or expander that is already busy on the worker.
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

public class Audio316200_PlaylistManager extends IntentService
{
	/**
	 * Written by the worker thread and read by onDestroy on the main thread; volatile so that
	 * reads there see the latest value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reused for both loading and saving, and touched from the main thread by onStartCommand and
	 * onDestroy while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; LOAD checks it after reading the file and EXPAND checks it
	 * before starting.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance; EXPAND and SAVE read it, and a successful LOAD
	 * or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	private static final String	ACTION_LOAD		= "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.LOAD";
	private static final String	ACTION_SAVE		= "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.SAVE";
	private static final String	ACTION_EXPAND	= "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.EXPAND";
	private static final String	ACTION_CANCEL	= "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.CANCEL";

	private static final String	EXTRA_FILES_RES_ID			= "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
	private static final String	EXTRA_TITLES_RES_ID			= "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	EXTRA_DESCRIPTIONS_RES_ID	= "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	EXTRA_TRACK_TYPES_RES_ID	= "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	EXTRA_FILENAME				= "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	private static final String	EXTRA_PLAYLIST_ID			= "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	EXTRA_MAX_AGE_MILLISECS		= "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String	EXTRA_STATUS				= "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
	private static final String	EXTRA_SAVE_AFTER_EXPANDING	= "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String	PREFIX = "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.";
	private static final String	PREFS_NAME = "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager";
	private static final String	BROADCAST_PREFIX = PREFIX.concat("broadcast.");
	
	private static final String	STATUS_KEY					= "STATUS";
	private static final String	BROADCAST_PLAYLIST_LOADED		= BROADCAST_PREFIX.concat("PLAYLIST_LOADED");
	private static final String	BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX.concat("PLAYLIST_NOT_LOADED");
	private static final String	BROADCAST_ERROR					= BROADCAST_PREFIX.concat("ERROR");
	private static final String	BROADCAST_PLAYLIST_EXPANDED		= BROADCAST_PREFIX.concat("PLAYLIST_EXPANDED");
	private static final String	BROADCAST_PLAYLIST_SAVED		= BROADCAST_PREFIX.concat("PLAYLIST_SAVED");

	public Audio316200_PlaylistManager()
	{
		super("Audio316200_PlaylistManager");		
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate(); 
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only an unfinished load is marked cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
				expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind the request the worker is handling.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent this defaults to one day, 1000 * 3600 * 24 = 86,400,000
				// ms; createLoadIntent passes 0, which turns the age check off.
				final long   maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 3600 * 24);
				Playlist playlist = null;
				// A missing or empty filename reports ERROR_LOADING without creating a loader.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation wins over any result, because a cancel may have arrived while
					// the file was being read.
					if (cancelled
					||  (loader != null && loader.isCancelled())
					||  (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null)
					{
						final Intent loadingFailedIntent = new Intent();
						loadingFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						loadingFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadingFailedIntent.putExtra(EXTRA_STATUS, status.name());
						loadingFailedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(loadingFailedIntent);
					}
					else
					{
						// Broadcast playlist loaded
						if (playlist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast goes out, so a
							// receiver can read it through getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// A missing resource ID defaults to 0, and Resources.getStringArray throws
					// Resources.NotFoundException for that ID.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename))
										  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// The expanded playlist keeps the source playlist's folder and its
								// load, shuffle and repeat modes.
								expander.folder = playlist.folder;
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Checked after expanding because a cancel can arrive while addTracks() runs.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before any broadcast is
						// sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if (expandedPlaylist != null)
						{
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}

						// Saving runs in this same worker call, after the expanded broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There is no current playlist, so there is nothing to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current, which may be null; savePlaylist then reports
				// ERROR_SAVING.
				final Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Only a completed loader.save returns early with SAVED. A null playlist, a null or empty
	 * filename or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		if (playlistToSave != null
		&&  filename != null && ! "".equals(filename))
		{
			// With the status at SAVING, onDestroy leaves this loader running.
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null)
				return;
			else
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					return;
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns the playlist only when the file loads without being cancelled or failing and is
	 * fresh enough. Every other path returns null with the status saying why, except a cancelled
	 * loader, which leaves LOADING for the caller's cancel check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so a slow read does not make the playlist
				// older.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long age = now - loader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale. With the
					// one-day default, a playlist saved two hours ago has age 7,200,000 ms and is
					// fresh; one saved 25 hours ago has age 90,000,000 ms and is stale.
					if (maxAgeMilliSecs > 0 && (age < 0L || age > maxAgeMilliSecs))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					final Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
				else if (loader.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException ex)
			{
				// This catch sits before the IOException catch because FileNotFoundException is a
				// subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return null;
	}

	/**
	 * Every status change goes through here, so the field and the stored copy stay equal.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes to storage before it returns, which blocks the worker thread
				// rather than the main thread.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the status first; the filename and playlist ID are
	 * added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when nothing is stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs =
			context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	public static String getPrefsName()
	{
		return PREFIX;
	}

	/**
	 * The max age of 0 makes loadPlaylist accept a playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent loadIntent = new Intent(ACTION_LOAD,
											 null,
											 context,
											 Audio316200_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Lets callers supply the playlist that EXPAND and SAVE work on without running a LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the stored status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper bound)
	{
		return getStatus(bound) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper bound)
	{
		final PlaylistStatus status = getStatus(bound);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper bound)
	{
		final PlaylistStatus status = getStatus(bound);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
