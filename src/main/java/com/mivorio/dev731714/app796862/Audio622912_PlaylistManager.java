/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: it loads a
 * playlist from a named file, expands the current playlist with tracks taken from string-array
 * resources, or saves the current playlist to a file. Each step records a status in the volatile
 * status field and in private shared preferences, so other components can poll it through
 * getStatus and the isLoading, isSaving and isExpanding helpers. Results go out as local
 * broadcasts that carry the filename, the playlist id or the status name. A loaded or expanded
 * playlist is kept in the static currentPlaylist, which later expand and save intents read. Cancel
 * intents are caught in onStartCommand before they are queued.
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

public class Audio622912_PlaylistManager extends IntentService {
	//region Action related
	
	private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622912.PlaylistManager.";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it is widened to long; it is
	 * the default maximum age when a load intent has no age extra.
	 */
	private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Preferences key under which the enum name of the status is stored.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Volatile because the worker thread writes it while onDestroy and broadcastError read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance and is shared by load, expand and save
	 * intents and by getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while the worker
	 * thread is using it.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only when a cancel intent arrives; the load and expand branches check it.
	 */
	private volatile boolean cancelled;
	
	public Audio622912_PlaylistManager() {
		// The name is passed to IntentService, which uses it to name its worker thread.
		super("Audio622912_PlaylistManager");
	}
	
	//region Static access

	static Intent createLoadIntent(Context ctx, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist (it needs maxAge > 0).
		// Because the extra is set explicitly, the one-day default in onHandleIntent does not
		// apply either.
		long maxAge = 0;
		
		Intent orgIntent = new Intent(ACTION_LOAD, null, ctx, Audio622912_PlaylistManager.class);
		orgIntent.putExtra(EXTRA_FILENAME, filename);
		orgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);
		
		return orgIntent;
	}
	
	//endregion
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns a playlist only when the load was neither cancelled nor failed and the data is
		// fresh enough. Otherwise it returns null and the status tells why: STALE, NOT_FOUND,
		// ERROR_LOADING, or LOADING unchanged when the loader was cancelled.
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// Taken before the load, so the age is measured from the time the load started.
			long cachedTime = System.currentTimeMillis();
			if (loader != null) {
				loader.load(Audio622912_PlaylistManager.this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long timeDiff = cachedTime - loader.timestamp;
					// Example: with maxAge 86,400,000 and a saved timestamp 90,000,000 ms before
					// cachedTime, timeDiff is 90,000,000 and the playlist is STALE. A timestamp in
					// the future gives a negative timeDiff and is also STALE.
					if (maxAge > 0 && (timeDiff < 0 || timeDiff > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						if (loader != null)
							playlist = loader.getPlaylist(Audio622912_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears about the playlist here, before onHandleIntent sends
						// the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
		} catch (FileNotFoundException e) {
			// Caught before IOException because FileNotFoundException is a subclass of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, is rejected with an error broadcast and
		// nothing is written.
		if (playlist == null || (filename == null || "".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the loader field lets onDestroy see this save. onDestroy does not cancel the
		// loader while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		try {
			if (loader != null)
				loader.save(Audio622912_PlaylistManager.this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// commit() writes synchronously, so getStatus in another component sees the new value as
		// soon as this returns.
		this.status = status;
		saveStatusPref(STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String name, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored. saveStatusPref writes only enum names, so
	 * valueOf can parse what it finds.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; 
		SharedPreferences prefs = ctx.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Includes the current status name so receivers can tell which failure happened. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) 
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING); 
	}

	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING); 
	}
	
	//region Service overrides

	@Override
	public void onCreate() { 
        super.onCreate();
        
        // Get a local broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

	@Override
	public void onDestroy() {
		// A save in progress is left to finish. A running or pending load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load branch: LOADING is stored first so pollers see work in progress.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
			Playlist playlist = null; 

			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxPlaylistAge);
				// A cancel from any source wins over the load result. It is reported as
				// CANCELLED_LOADING with an error broadcast and no loaded or not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// Intent to broadcast that the playlist has been loaded
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_LOADED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is set before the broadcast, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_FILENAME, filename);
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
					return;
				}
				// Intent to broadcast that the playlist has not been loaded
				Intent bcast = new Intent();
				bcast.setAction(BCAST_PLAYLIST_NOT_LOADED);
				bcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status separates the reasons for not loading, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				bcast.putExtra(EXTRA_STATUS, status.name());
				bcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(bcast);
				return;
			}
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
			return;
		}
		else if (ACTION_EXPAND.equals(action)) {
			// Expand branch: builds a new playlist with the original's id, title, folder and
			// modes, plus the tracks from four string-array resources.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist origPlaylist = currentPlaylist;
			Playlist playlist = null;
			String playlistId = null; 
			if (origPlaylist != null) {
				playlistId = origPlaylist.id;
				// Each id must name an existing string-array. getStringArray throws
				// Resources.NotFoundException for an unknown id, including the default 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int ttsResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns off saving. A null filename still reads the flag, and
				// savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				}
				else if (origPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
						if (expander != null) {
							String[] fileNames = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descsResId);
							String[] trackTypes = res.getStringArray(ttsResId);
							expander.folder = origPlaylist.folder;
							expander.loadMode = origPlaylist.loadMode;
							expander.shuffleMode = origPlaylist.shuffleMode;
							expander.repeatMode = origPlaylist.repeatMode;
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					// After EXPANDED is stored and broadcast, an optional save moves the status on
					// to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Intent to broadcast that the playlist has been expanded
						Intent bcast = new Intent();
						bcast.setAction(BCAST_PLAYLIST_EXPANDED);
						bcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(bcast);
					}
					if (saveAfterExpanding) savePlaylist(playlist, filename);
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// With no current playlist there is nothing to expand, so the error broadcast carries
			// no id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
			return;
		}
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist was last loaded or expanded. The filename comes from the
			// intent.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
		else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel takes effect even
        // while the worker is busy with an earlier intent. The cancel intent is still passed to
        // super and reaches onHandleIntent, where it does nothing.
        if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				this.stopSelf();
	        }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	//endregion

}
