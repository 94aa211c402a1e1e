/*
 * Runs playlist work on an IntentService worker thread: ACTION_LOAD reads a playlist file,
 * ACTION_EXPAND builds a new playlist from the current one plus string-array resources, and
 * ACTION_SAVE writes the current playlist to a path. Each action records a PlaylistStatus both in
 * a volatile field and in private SharedPreferences, so the static getStatus helpers can report
 * progress to other components without a service instance. Results go out as local broadcasts and,
 * for loads and expansions, to AudioService. A successful load or expand also replaces the static
 * currentPlaylist, which expand and save read. ACTION_CANCEL is handled early in onStartCommand,
 * setting flags the worker checks once its current step returns.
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

public class Audio622902_PlaylistManager extends IntentService {
	private static String ACTION_LOAD = 
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.action.LOAD";
	private static String ACTION_SAVE = 
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.action.SAVE";
	private static String ACTION_CANCEL = 
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.action.CANCEL";
	private static String ACTION_EXPAND = 
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.action.EXPAND";

	private static String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.broadcast.PLAYLIST_LOADED";

	private static String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	private static String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.broadcast.PLAYLIST_SAVED";

	private static String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	private static String BROADCAST_ERROR =
			"com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.broadcast.ERROR";

	private static String EXTRA_FILENAME =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";

	private static String EXTRA_STATUS =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";

	private static String EXTRA_FILES_RES_ID =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";

	private static String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";

	private static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	private static String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";

	private static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/**
	 * 86,400,000 ms, one day; applied only when a load intent carries no EXTRA_MAX_AGE_MILLISECS,
	 * and createLoadIntent always sets that extra to 0.
	 */
	private static long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

	/**
	 * Volatile because the worker thread assigns these in loadPlaylist, savePlaylist and the
	 * expand branch, while onStartCommand and onDestroy read them on the main thread to cancel
	 * work in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL in onStartCommand and not cleared afterwards, so it affects every later
	 * intent handled by the same service instance.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public static String getPrefix() {
		return "com.mivorio.dev731714.app796862.Audio622902.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any component
	 * even when the service is not running; a missing entry gives UNKNOWN. The stored text is
	 * always written with name() in putStatusPref, which is what valueOf expects.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistPrefs = context.getSharedPreferences("com.mivorio.dev731714.app796862.Audio622902.PlaylistManager",
																	   Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.SAVING ||
				state == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus state = getStatus(context);
		return state == PlaylistStatus.LOADING ||
				state == PlaylistStatus.EXPANDING;
	}

	/** The current playlist. */
	private static Playlist currentPlaylist;
	
	/**
	 * Shared across the process; the service replaces it when a load or expand succeeds.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	};
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Passes a max age of 0, which turns off the staleness test in loadPlaylist because that test
	 * needs maxAgeMillis > 0, so a load started this way never ends STALE.
	 */
	static Intent createLoadIntent(Context context, String path) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622902_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent; 
	}

	public Audio622902_PlaylistManager() {
		super("Audio622902_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent reaches onHandleIntent, so the broadcast helpers can
		// rely on this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the playlist being written because savePlaylist reuses the
		// field, so it is left alone to let the save finish; otherwise a pending or running load
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// An expander is cancelled whatever the status.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread when the intent arrives, before it waits in the worker queue, so a
	 * cancel can reach a loader or expander that onHandleIntent is still running. The cancel
	 * intent is still passed to super and later reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf() without a start id stops the service even if other intents are
				// queued; onDestroy then repeats the cancellation.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// The status is persisted as LOADING first, so isLoadingOrExpanding reports true
				// while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);
				Playlist newPlaylist = null;
				// A null or empty name fails at once; broadcastError leaves out the filename extra
				// when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns, through both the flag
					// and the loader's state. The expander field, which keeps whatever an earlier
					// ACTION_EXPAND assigned, is checked too. Any of these turns the outcome into
					// CANCELLED_LOADING, even if a playlist was read.
					if (!cancelled && (loader == null || !loader.isCancelled())) {
						if (expander == null || !expander.isCancelled()) {
							if (newPlaylist != null) {
								broadcastPlaylistLoaded(filename, newPlaylist);
							} else {
								// Here the status extra explains the miss: STALE, NOT_FOUND or
								// ERROR_LOADING, as set in loadPlaylist.
								broadcastPlaylistNotLoaded(filename);
							}
						} else { // expander was cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
					} else { // loader was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion starts from currentPlaylist, so a playlist must already have been
				// loaded or set. It is copied to a local so that a later change to the static
				// field does not affect this run.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				Playlist rawPlaylist = currentPlaylist;
				if (rawPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = rawPlaylist.id;

				// Each extra must name a string-array resource; a missing extra gives 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs EXTRA_SAVE_AFTER_EXPANDING set to true and a filename other than
				// the empty string. A null filename passes this test and then ends in ERROR_SAVING
				// inside savePlaylist.
				final boolean needToSave = 
						! "".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// The loop body runs once because each path ends in break or return. A break
				// before build() leaves newPlaylist null, which the code after the loop reports as
				// ERROR_EXPANDING.
				for (;;) { // break on success
					// This catches a cancel that arrived before the expander exists; a later one
					// reaches the expander through cancel() and is checked after the loop.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, rawPlaylist.id);
						return;
					}
					
					if (rawPlaylist == null) {
						break;
					}
					
					final Resources resources = getResources();
					if (resources == null) {
						break;
					}
					
					// Stored in the field before addTracks runs, so onStartCommand and onDestroy
					// can cancel it mid-build.
					expander = createExpander(rawPlaylist);
					if (expander == null) {
						break;
					}
					
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] types = resources.getStringArray(trackTypesResId);
					newPlaylist = expander.addTracks(files, titles,
											 descriptions, types).build();
					break;
				}

				// Cancellation is tested before success, so a cancelled expander reports
				// CANCELLED_EXPANDING even when build() returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (newPlaylist != null) {
					// The status becomes EXPANDED before AudioService and receivers are told, so
					// isExpanding already reads false when they react.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and the broadcast both receive the expanded playlist.
					AudioService.onPlaylistExpanded(newPlaylist);
					broadcastPlaylistExpanded(newPlaylist);
					if (needToSave) {
						// savePlaylist moves the status on to SAVING and then to SAVED or
						// ERROR_SAVING, so afterwards the persisted status no longer reads
						// EXPANDED.
						savePlaylist(newPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; a null playlist or a null
				// or empty filename ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	/**
	 * Assigns a fresh loader to the field so a cancel can reach it, then judges freshness from
	 * loader.timestamp against the time taken just before load() began. Example: with maxAgeMillis
	 * 86,400,000 and a timestamp 90,000,000 ms before now, age 90,000,000 exceeds the maximum, so
	 * the status is STALE and null is returned. A timestamp in the future (age < 0) is also STALE,
	 * and a maxAgeMillis of 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load returns null and leaves status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (!loader.isCancelled() &&
					!loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 &&
						(age < 0 ||
						 age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only the fresh path returns a playlist and tells AudioService, which
						// hears of it before the loaded broadcast that onHandleIntent sends.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Reuses the loader field for the write, and the SAVING status set first keeps onDestroy from
	 * cancelling it. Bad arguments and an IOException both fall through to one error path, which
	 * sets ERROR_SAVING and broadcasts the path.
	 */
	private void savePlaylist(Playlist playlist, String path) {
		boolean error = false;
		if (playlist == null ||
			path == null ||
			"".equals(path)) {
			error = true;
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, path);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(path);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(path, null);
		}
	}

	/**
	 * The field feeds the status extra of the broadcasts, and the preference feeds the static
	 * getStatus helpers. commit() writes synchronously, so the stored value is current before any
	 * broadcast that follows.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPref("STATUS", status);
	}

	private void putStatusPref(String key, PlaylistStatus value) {
		SharedPreferences playlistPrefs = getSharedPreferences("com.mivorio.dev731714.app796862.Audio622902.PlaylistManager",
														 	   Context.MODE_PRIVATE);
		if (playlistPrefs != null) {
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Copies only the id, title, folder and the load, shuffle and repeat modes from the source;
	 * the tracks come from the resource arrays passed to addTracks.
	 */
	private Playlist.PlaylistExpander createExpander(Playlist playlist) {
		Playlist.PlaylistExpander result = null;
		if (playlist != null) {
			result = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			result.folder = playlist.folder;
			result.loadMode = playlist.loadMode;
			result.shuffleMode = playlist.shuffleMode;
			result.repeatMode = playlist.repeatMode;
		}
		return result;
	}

	/**
	 * Sets the playlist as current before sending, so receivers calling getCurrentPlaylist get it;
	 * a null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String path, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, path);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Also replaces currentPlaylist with the expanded one, which a later ACTION_SAVE will write.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String path) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, path);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status extra comes from the field, so callers set the status first; a null path or
	 * playlist id leaves that extra out.
	 */
	private void broadcastError(String path, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (path != null) {
			intent.putExtra(EXTRA_FILENAME, path);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
}
