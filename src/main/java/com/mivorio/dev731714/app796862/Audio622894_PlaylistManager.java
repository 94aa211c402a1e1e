/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a stored playlist and
 * checks how old it is, ACTION_EXPAND builds a fuller playlist from four string-array resources,
 * and ACTION_SAVE writes the current playlist to a file. Each step records a PlaylistStatus both
 * in a field and in SharedPreferences, so the static isLoading, isSaving and isExpanding checks
 * can read it from any Context. Results go out as local broadcasts, and the static currentPlaylist
 * is replaced just before a loaded or expanded broadcast is sent. ACTION_CANCEL is caught in
 * onStartCommand on the main thread, so it can flag a job already running.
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

public class Audio622894_PlaylistManager extends IntentService {

	/**
	 * Prefix for action and broadcast names; extras use EXTRA_PREFIX, which lacks the Audio622894
	 * segment, so extra keys must come from these constants and not from getActionPrefix.
	 */
	private static final String FMQ_PACKAGE_PREFIX = "com.mivorio.dev731714.app796862.Audio622894.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622894.PlaylistManager";
	/**
	 * The status is stored under this key as the enum constant's name.
	 */
	private static final String PREF_STATUS_KEY = "STATUS";

	public static final String ACTION_LOAD = FMQ_PACKAGE_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = FMQ_PACKAGE_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = FMQ_PACKAGE_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = FMQ_PACKAGE_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = FMQ_PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = FMQ_PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = FMQ_PACKAGE_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = FMQ_PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = FMQ_PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/**
	 * Mirrors the last status written to preferences; the broadcast helpers copy it into
	 * EXTRA_STATUS, so callers set it before broadcasting.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared by every instance and by callers through setCurrentPlaylist; EXPAND and SAVE read it,
	 * and a successful LOAD or EXPAND replaces it.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy on the
	 * main thread read and cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never reset in this class, so once a cancel arrives every later LOAD on this instance ends
	 * as CANCELLED_LOADING, and every EXPAND with a current playlist as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio622894_PlaylistManager() {
		super("Audio622894_PlaylistManager");
	}

	/**
	 * Max age 0 turns off the freshness check, so a successful read is always accepted; an intent
	 * without this extra gets the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622894_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when it was read and is fresh enough; null covers stale, missing,
	 * failed and cancelled reads, and the status set here tells broadcast receivers which one it
	 * was.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load so the age reflects the moment the read began, not how long
				// the read itself took.
				long loadStartMillisecs = System.currentTimeMillis();
				loader.load(this, playlistFilename);
				// On cancel no status is set here, so it stays LOADING until the caller settles
				// it. A failure sets ERROR_LOADING below.
				if (!(loader.isCancelled() || loader.isFailed())) {

					// If there is a maxAgeMillisecs then check whether cached playlist modified time is fresh enough.
					if (maxAgeMillisecs <= 0) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// With the one-day default of 86,400,000 ms and a copy written two hours
						// before, age is 7,200,000 and the playlist is FRESH; a timestamp later
						// than the start gives a negative age and counts as STALE.
						long cachedAgeMillisecs = loadStartMillisecs - loader.timestamp;
						if (cachedAgeMillisecs >= 0
								&& cachedAgeMillisecs <= maxAgeMillisecs) {
							playlist = loader.getPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(playlist);
						} else {
							// No playlist is returned, so onHandleIntent sends PLAYLIST_NOT_LOADED
							// carrying STALE.
							setStatus(PlaylistStatus.STALE);
						}
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException ex) {
				// A missing file gets its own status, so NOT_LOADED receivers can tell it apart
				// from ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Lets other components check progress without a handle on the service; UNKNOWN when nothing
	 * has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS_KEY)) {
				String statusStr = prefs.getString(PREF_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusStr);
			}
		}
		return status;
	}

	/**
	 * Lets receivers match the action and broadcast names built from this prefix.
	 */
	public static String getActionPrefix() {
		return FMQ_PACKAGE_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Needs a playlist and a non-empty filename, otherwise it reports ERROR_SAVING at once. SAVING
	 * is set before the loader is created, so onDestroy leaves this save running.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename) {

		if (playlist != null && playlistFilename != null && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);

			// Wraps the playlist in a loader to use its save; storing it in the field makes it
			// visible to onDestroy.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(playlistFilename);
				} catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(playlistFilename, null);
				}
			}
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another component sees the new value once this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS_KEY, status);
	}

	private void broadcastSaved(String playlistFilename) {
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void saveStatus(String prefKey, PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(prefKey, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS carries the current status, so each caller sets the failure status first; a
	 * null filename or id is simply left out.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFilename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both report busy during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, and onHandleIntent only runs after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load is marked cancelled by
		// setting its state directly.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending()
						|| loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending()
					|| expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one queued intent at a time in arrival order.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Default max age is one day: 60 * 60 * 24 * 1000 = 86,400,000 ms.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 60 * 60 * 24 * 1000L);
				if (playlistFilename != null && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					// Any cancel signal, including a cancelled expander left from an earlier
					// EXPAND, makes the result CANCELLED_LOADING even when the playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							broadcastLoaded(playlistFilename, playlist);
						} else {
							broadcastNotLoaded(playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				} else {
					// Missing or empty filename: nothing is read.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Local copy, so a later replacement of the shared field does not change which
				// playlist is expanded.
				Playlist incomingPlaylist = currentPlaylist;
				if (incomingPlaylist != null) {
					String playlistId = incomingPlaylist.id;

					// Ids default to 0, so callers must supply all four array ids; getStringArray
					// throws Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filesFilename = intent.getStringExtra(EXTRA_FILENAME);
					// Saves only when asked to and the filename is not the empty string.
					boolean saveAfterExpanding = (!"".equals(filesFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Checked before any resources are read, so a cancel that came first skips the
					// work.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incomingPlaylist.id);
						return;
					} else if (incomingPlaylist != null) {

						Resources resources = getResources();
						if (resources != null) {

							// Stored in the field before tracks are added, so a cancel from
							// onStartCommand or onDestroy can reach it while it builds.
							expander = new Playlist.PlaylistExpander(
									incomingPlaylist.id,
									incomingPlaylist.title);

							if (expander != null) {

								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Id and title go through the constructor; these settings are
								// copied so the expanded playlist keeps the original's folder and
								// modes.
								expander.folder = incomingPlaylist.folder;
								expander.loadMode = incomingPlaylist.loadMode;
								expander.shuffleMode = incomingPlaylist.shuffleMode;
								expander.repeatMode = incomingPlaylist.repeatMode;

								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during the build wins over a playlist that was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// Listeners receive the expanded playlist, which the broadcast below
							// also makes current. Saving happens after that and uses the expanded
							// playlist.
							AudioService.onPlaylistExpanded(playlist);
							broadcastPlaylistExpanded(playlist);
							if (saveAfterExpanding) {
								savePlaylist(playlist, filesFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else {
					// No current playlist to expand, so the error carries neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// The local shadows the static field, so the field is named through the class.
				Playlist currentPlaylist = Audio622894_PlaylistManager.currentPlaylist;
				String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistFilename);

			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent playlistExpandedIntent = new Intent();
			playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the expanded
			// playlist.
			currentPlaylist = expandedPlaylist;
			playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(playlistExpandedIntent);
		}
	}

	private void broadcastNotLoaded(String playlistFilename) {
		Intent playlistNotLoadedIntent = new Intent();
		playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the reason, such as STALE, NOT_FOUND or ERROR_LOADING.
		playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	}

	private void broadcastLoaded(String playlistFilename, Playlist playlist) {
		if (playlist != null) {
			Intent playlistLoadedIntent = new Intent();
			playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending, so receivers that call getCurrentPlaylist get the loaded
			// playlist.
			currentPlaylist = playlist;
			playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
			playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(playlistLoadedIntent);
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before super queues the intent, so a cancel flags a job already
		// running on the worker instead of waiting behind it; the cancel intent is still queued
		// afterwards.
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
