/*
 * Runs playlist load, expand and save requests on an IntentService worker thread, one intent at a
 * time, and reports each outcome to in-process receivers through LocalBroadcastManager. Every step
 * goes through setStatus, which keeps the volatile status field and also commits it to shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read it from any
 * component. Successful loads and expands store their result in the static currentPlaylist, and
 * later expand and save requests read it from there. Cancel requests are acted on in
 * onStartCommand on the main thread, so the loader, the expander and the cancelled flag are
 * volatile.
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

public class Audio622906_PlaylistManager extends IntentService {

	static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796862.Audio622906.PlaylistManager";
	static final String STATUS = "STATUS";

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so a
	 * stored playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622906_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}

	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value written by setStatus; the NOT_LOADED and ERROR broadcasts copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance and feeds later expand and save requests.
	 */
	private static Playlist currentPlaylist = null;

	public Audio622906_PlaylistManager() {
		super("Audio622906_PlaylistManager");
	}

	/**
	 * Returns the playlist only when the loader finishes without being cancelled or failing and
	 * its timestamp is within maxAgeMillisecs. Otherwise it returns null with status STALE,
	 * NOT_FOUND or ERROR_LOADING, or with the status unchanged when the loader reports cancel or
	 * failure without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms
					// before startTime is STALE. A timestamp later than startTime gives a negative
					// age and is STALE too.
					long age = startTime - loader.timestamp;
					if (maxAgeMillisecs <= 0 || // no limit
							(age >= 0 && age <= maxAgeMillisecs)) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus even after the service has
	 * stopped, and gives UNKNOWN when nothing was ever stored. A stored string that is not a
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				String statusValue = prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusValue);
			}
		}
		return status;
	}

	/**
	 * Every ACTION_ and BROADCAST_ string below begins with this same prefix.
	 */
	public static String getPreferencePrefix() {
		return PREFERENCES_NAME + '.';
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference(STATUS, status);
	}

	/**
	 * commit writes synchronously on the worker thread, so a static reader sees the new status as
	 * soon as setStatus returns.
	 */
	private void putStatusPreference(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				prefsEditor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While status is SAVING the loader is not marked cancelled, so destroying the service
		// leaves a save alone. Otherwise a pending or running loader is cancelled, and so is a
		// pending or running expander.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Called on the worker thread for each queued intent in turn. CANCEL intents also arrive here
	 * after onStartCommand has acted on them. Each branch ends in a LOADED, NOT_LOADED, EXPANDED,
	 * SAVED or ERROR broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// DEFAULT_MAX_AGE_DAYS is a long, so the product is computed in long arithmetic: 1
				// * 24 * 60 * 60 * 1000 = 86,400,000 ms when the extra is absent.
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_DAYS * 24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// The expander field keeps its last value, so a cancel from an earlier expand
				// request is also caught here.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist == null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells receivers why nothing loaded, for example STALE, NOT_FOUND
					// or ERROR_LOADING. It is still LOADING when the loader reported failure
					// without throwing.
					bcast.putExtra(EXTRA_STATUS, status.name());
					bcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(bcast);
				} else if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_LOADED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success, so a failed load keeps the
					// previous playlist for later expand or save requests.
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_FILENAME, filename);
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Works from the static currentPlaylist, so a load or an earlier expand must have
				// set it.
				final Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlistToExpand.id;
				Playlist playlist = null;

				// Each resource ID defaults to 0 when its extra is missing, and getStringArray
				// throws Resources.NotFoundException for ID 0.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// A null filename still passes this check, and savePlaylist then reports
				// ERROR_SAVING.
				boolean save = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				} else if (playlistToExpand != null) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(playlistToExpand.id,
								playlistToExpand.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// The expanded playlist keeps the folder and the load, shuffle and
							// repeat modes of the playlist it replaces.
							expander.folder = playlistToExpand.folder;
							expander.loadMode = playlistToExpand.loadMode;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, even though currentPlaylist is
				// replaced only below.
				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent bcast = new Intent();
					bcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					bcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bcast);
				}

				// Saving runs after the EXPANDED broadcast, so receivers hear about the expansion
				// before they hear the save result.
				if (save) {
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Saves through a new PlaylistLoader that wraps the playlist. It is stored in the loader field
	 * so onDestroy and a cancel request can reach it. A null playlist, or a null or empty
	 * filename, ends at once with ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_PLAYLIST_SAVED);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcast);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Receivers read the cause from EXTRA_STATUS. The filename and playlist ID are added only when
	 * non-null, so load and save errors carry the filename and most expand errors carry the
	 * playlist ID.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bcast = new Intent();
		bcast.setAction(BROADCAST_ERROR);
		bcast.addCategory(Intent.CATEGORY_DEFAULT);
		bcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			bcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			bcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(bcast);
	}

	/**
	 * EXPANDING counts as loading here, and isSaving also counts it as saving.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL takes effect while
	 * onHandleIntent is still busy with an earlier request. It sets the flag, marks the current
	 * loader and expander cancelled and stops the service, and the intent is still queued through
	 * super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	// Intent extras
	static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Playlist loading
	static final String ACTION_LOAD = PREFERENCES_NAME + '.' + "action" + '.' + "LOAD";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	/**
	 * Fallback limit used in onHandleIntent when an intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	static final long DEFAULT_MAX_AGE_DAYS = 1;

	// Playlist expanding
	static final String ACTION_EXPAND = PREFERENCES_NAME + '.' + "action" + '.' + "EXPAND";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Playlist saving
	static final String ACTION_SAVE = PREFERENCES_NAME + '.' + "action" + '.' + "SAVE";

	// Cancel
	static final String ACTION_CANCEL = PREFERENCES_NAME + '.' + "action" + '.' + "CANCEL";

	// Broadcasts
	static final String BROADCAST_PLAYLIST_LOADED = PREFERENCES_NAME + '.' + "broadcast" + '.' +
			"PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFERENCES_NAME + '.' + "broadcast" + '.' +
			"PLAYLIST_NOT_LOADED";

	static final String BROADCAST_PLAYLIST_SAVED = PREFERENCES_NAME + '.' + "broadcast" + '.' +
			"PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFERENCES_NAME + '.' + "broadcast" + '.' +
			"PLAYLIST_EXPANDED";

	static final String BROADCAST_ERROR = PREFERENCES_NAME + '.' + "broadcast" + '.' + "ERROR";

}
