/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome through local broadcasts that carry the file name, the playlist id or a status name.
 * Every step goes through updateStatus, which keeps the latest PlaylistStatus in a volatile field
 * and also commits it to private shared preferences, so static helpers such as
 * isLoadingOrExpanding can query it from any component. A loaded or expanded playlist is kept in
 * the static currentPlaylist, and the expand and save actions read it as their input. A cancel
 * request is acted on as soon as it arrives in onStartCommand: it sets a flag and marks the active
 * loader and expander cancelled, and the running handler checks these once its work returns.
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

public class Audio622925_PlaylistManager extends IntentService {

	// Actions
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.action.EXPAND";

	// Action extras
	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expand action extras
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcasts
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.broadcast.ERROR";

	// Preferences
	private static final String PREFERENCES_FILENAME = "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	

	/**
	 * Set only by a cancel request and read by the load and expand handlers; volatile because
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status written by updateStatus. broadcastError and the not-loaded
	 * broadcast send its name, so it must be updated before they are called.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced for every load and save, and kept in a field so onStartCommand and onDestroy can
	 * mark it cancelled from another thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance. It is set after a successful load or
	 * expansion, or through setCurrentPlaylist, and is read as the input to expand and save.
	 */
	private static Playlist currentPlaylist;

	public Audio622925_PlaylistManager() {
		super("Audio622925_PlaylistManager");
	}

	/**
	 * Sets a maximum age of 0, which turns off the staleness check in loadPlaylist, so a readable
	 * file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622925_PlaylistManager.class);
		intent.putExtra(Audio622925_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audio622925_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the loader fails or is cancelled, or when the file is stale, missing or
	 * unreadable; the stale, missing and unreadable cases are recorded with updateStatus. On
	 * success the status becomes FRESH and AudioService is told before the caller sends its
	 * broadcast.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus status;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading. A timestamp later than this gives a negative age, which
				// also counts as stale.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long fileAge = now - loader.timestamp;
					// Staleness applies only when maxAgeMillis is positive. With the 24-hour
					// default of 86400000, a file saved 25 hours ago has an age of 90000000, which
					// is over the limit, so the status becomes STALE and null is returned without
					// building the playlist.
					if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
						updateStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					updateStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is recorded as NOT_FOUND rather than ERROR_LOADING, so receivers
				// can tell the two apart by the status in the not-loaded broadcast.
				status = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				status = PlaylistStatus.ERROR_LOADING;
			}
			updateStatus(status);
		}
		return playlist;
	}


	/**
	 * Reads the persisted status, so callers outside the service can check it. Returns UNKNOWN
	 * when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if ((preferences != null) && (preferences.contains(PREFERENCE_STATUS))) {
			status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Shared prefix of the action and broadcast names above. The extra keys use a different
	 * prefix, so it cannot be used to build them.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796862.Audio622925.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Requires a playlist and a non-empty file name; without them it reports ERROR_SAVING and
	 * touches no file. On success the status goes from SAVING to SAVED and
	 * PLAYLIST_SAVED_BROADCAST is sent. An IOException leads to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if ((playlist == null) || (fileName==null) || ("".equals(fileName))) {
			// Not enough context to save playlist
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		updateStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, fileName);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(fileName, null);
			}
		}		
	}


	/**
	 * Keeps the field and the stored preference in step; every status change in this class goes
	 * through here.
	 */
	private void updateStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREFERENCE_STATUS, status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent localIntent = new Intent();
		localIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(localIntent);
		
	}

	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus sees the new status as soon as this
				// returns, at the cost of disk access on the worker thread.
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers learn which step failed. The file name and
	 * playlist id are added only when they are known, so receivers must allow for either being
	 * absent.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(ERROR_BROADCAST);
		localIntent.addCategory("android.intent.category.DEFAULT");
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			localIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
		
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the stored status rather than the field, so they work from any component
	 * holding a ContextWrapper, even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context)==PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status==PlaylistStatus.LOADING)||(status==PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status==PlaylistStatus.SAVING)||(status==PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every handler sends its results through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so a save in progress is not marked cancelled
		// when the service is destroyed. Loads and expansions are cancelled.
		if ((status != PlaylistStatus.SAVING) && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first, so isLoadingOrExpanding reports true while the file is being read.
				updateStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the maximum age defaults to 86400000 ms, which is 24 hours;
				// createLoadIntent always supplies 0 instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((fileName != null) && (!"".equals(fileName))) {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation overrides any result, even a playlist that finished loading,
					// and is reported as CANCELLED_LOADING through the error broadcast.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	        	updateStatus(PlaylistStatus.CANCELLED_LOADING);
	        	broadcastError(fileName, null);
	        } else {
	        	if (playlist != null) {
							if (playlist != null) {
								Intent localIntent = new Intent();
								localIntent.setAction(PLAYLIST_LOADED_BROADCAST);
								localIntent.addCategory("android.intent.category.DEFAULT");
								// Stored before broadcasting, so a receiver that reacts by
								// requesting an expand or save finds this playlist in
								// currentPlaylist.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, fileName);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(localIntent);
							}
						} else {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							localIntent.addCategory("android.intent.category.DEFAULT");
							// This is the status loadPlaylist left, such as STALE, NOT_FOUND or
							// ERROR_LOADING, which tells receivers why nothing was loaded.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				} else {
					// Load with no valid filename -> error!
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist != null) {
					Playlist expandedPlaylist = null;
					String playlistId = playlist.id;
					// Each id names a string array resource and defaults to 0 when absent; the
					// four arrays are passed together to the expander.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when it is requested and the file name is not empty. A
					// null file name still allows it, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = ("".equals(fileName)) ? false : (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The expander takes the id and title here and copies the folder and
							// the load, shuffle and repeat modes below, so the expanded playlist
							// keeps the current one's settings.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							String[] fileNames = (expander != null) ? res.getStringArray(filesResId) : null;
							String[] titles = (expander != null) ? res.getStringArray(titlesResId) : null;
							String[] descriptions = (expander != null) ? res.getStringArray(descriptionsResId) : null;
							String[] trackTypes = (expander != null) ? res.getStringArray(trackTypesResId) : null;
							if (expander != null) {
								expander.folder = playlist.folder;
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The outcome is chosen in this order: already cancelled, cancelled during
					// expansion, a built playlist, and otherwise an expansion error.
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// Cancelled before expanding started, and already reported above.
					} else if ((expander != null) && (expander.isCancelled())) {
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);					
					} else if (expandedPlaylist != null) {
						updateStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							localIntent.addCategory("android.intent.category.DEFAULT");
							// Replaces the current playlist, so a later save or expand works on
							// the expanded version.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}
						}
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// No playlist to expand
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before savePlaylist checks its inputs, so isSavingOrExpanding
				// reports true briefly even for a request that then fails.
				updateStatus(PlaylistStatus.SAVING);
				Playlist thisPlaylist = getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thisPlaylist, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread as soon as the request arrives, ahead of any request queued
			// for or running in onHandleIntent, so a long load or expansion can be stopped partway
			// through.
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
		// Passing a cancel request on still queues it, and onHandleIntent then does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

}
