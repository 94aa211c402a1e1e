/*
 * Loads, expands and saves a playlist on the IntentService worker thread, reports each outcome by
 * local broadcast, and writes a status to shared preferences that other components read through
 * readStatus and the is* helpers. LOAD, EXPAND and SAVE share the static lastPlaylist: a
 * successful load or expand sets it, and EXPAND and SAVE read it. CANCEL is handled on the main
 * thread in onStartCommand. It sets the volatile cancelled flag, cancels the current loader and
 * expander, and stops the service. onHandleIntent checks those flags after its work returns, so
 * cancelled results are discarded.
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

public class Audio622914_PlaylistManager extends IntentService {

	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.action.LOAD";
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";


	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.action.EXPAND";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.action.SAVE";

	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.action.CANCEL";

	// Broadcasts
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager";

	// Preference key for the status
	private static final String STATUS = "STATUS";

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread and
	 * touch them while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;
	/**
	 * Kept in step with the preferences copy by setStatus; broadcastError sends its name, so it
	 * must be set before an error is broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio622914_PlaylistManager() {
		super("Audio622914_PlaylistManager");
	}

	/**
	 * The max age of 0 turns off the age check in loadPlaylist, so a playlist of any age is
	 * accepted. The 86400000 ms (24 h) default in onHandleIntent applies only to intents that lack
	 * this extra.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio622914_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A load in progress is cancelled, a save is not.
		if (status != PlaylistStatus.SAVING && loader != null) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
	

		super.onDestroy();
	}

	/**
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE,
						86400000L);
				// A null or empty file name is rejected before any loader is made.
				if (filename != null && !"".equals(filename)) {
					Playlist p = loadPlaylist(filename, maxAge);

					// Cancellation is checked only after loadPlaylist returns. If a CANCEL
					// arrived, a playlist that did load is dropped and the error broadcast carries
					// CANCELLED_LOADING.
					if (!cancelled
							&& (loader == null || !loader.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								Audio622914_PlaylistManager.setLastPlaylist(p);
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										p.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
						} else {
							// If p is null and nothing was cancelled, status holds what
							// loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
							// when the loader reported failure without an exception.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);

							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on the playlist kept by the last load or expand. With none, it
				// broadcasts ERROR_EXPANDING with neither file name nor id.
				final Playlist p = Audio622914_PlaylistManager
						.getLastPlaylist();
				if (p != null) {
					final String playlistId = p.id;
					// Each extra is a string-array resource id, and the four arrays go to
					// addTracks together.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypeResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// An empty file name turns off the save. A null one passes this test and then
					// fails in savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist playlist = null;
					if (!cancelled) {
						if (p != null) {
							Resources r = getResources();
							if (r != null) {
								expander = new Playlist.PlaylistExpander(p.id, p.title);
								if (expander != null) {
									final String[] filenames = r
											.getStringArray(filesResId);

									final String[] titles = r
											.getStringArray(titlesResId);
									final String[] descriptions = r
											.getStringArray(descriptionsResId);
									final String[] trackTypes = r
											.getStringArray(trackTypeResId);

									// The expanded playlist keeps the folder and modes of the
									// playlist it was built from.
									expander.folder = p.folder;
									expander.loadMode = p.loadMode;
									expander.shuffleMode = p.shuffleMode;
									expander.repeatMode = p.repeatMode;
									// The new playlist keeps the id and title of p, so the
									// broadcast id matches the source playlist.
									playlist = expander.addTracks(filenames, titles,
													descriptions, trackTypes)
											.build();
								}
							}
						}
					} else {
						// Cancelled before expansion began, so no expander is built for this
						// intent.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					}

					// This catches a CANCEL that arrived while addTracks or build was running.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then lastPlaylist is replaced, so a
							// later SAVE writes the expanded playlist.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								Audio622914_PlaylistManager.setLastPlaylist(playlist);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs inside this same intent and sends its own SAVED or
							// ERROR_SAVING broadcast after EXPANDED.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist p = Audio622914_PlaylistManager.getLastPlaylist();
				// A null lastPlaylist or an empty file name ends in ERROR_SAVING.
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing since this is handled by onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent is queued, so CANCEL acts at once instead of
		// waiting behind queued work. The intent still goes to super and reaches the empty CANCEL
		// branch later. cancelled is never cleared, so it holds for the rest of this service
		// instance's life.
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
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the playlist only when the load was neither cancelled nor failed and its age passes
	 * the check. In every other case it returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist p = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: maxAge 86400000 and a timestamp two days before startTime give an
					// age of 172800000, which is over the limit, so the result is STALE and null.
					// A timestamp after startTime gives a negative age, which is also stale.
					// maxAge 0 accepts any age.
					final long age = startTime - loader.timestamp;
					if (!(maxAge > 0 && (age < 0 || age > maxAge))) {
						p = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * The playlist is wrapped in a new loader that replaces the loader field, so CANCEL can reach
	 * a save in progress while onDestroy skips it because status is SAVING.
	 */
	private void savePlaylist(final Playlist p, final String filename) {
		boolean error = false;
		if (p != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(p);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written. A stored name is mapped back with valueOf,
	 * which throws IllegalArgumentException for a name that is not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(STATUS)) {
				final String s = prefs.getString(STATUS,
						PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(s);
			}
		}
		return status;
	}

	/**
	 * Counts expanding as loading. isBusy instead counts saving and expanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isBusy(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the in-memory status and the preferences copy together, so readStatus in other
	 * components sees the same value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {

		SharedPreferences prefs = getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows; callers run on the worker thread.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * @return the lastPlaylist
	 */
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}

	/**
	 * Static, so it outlives a single service instance and is shared with the package-level getter
	 * and setter.
	 */
	private static Playlist lastPlaylist;

	/**
	 * @param p
	 *            the lastPlaylist to set
	 */
	static void setLastPlaylist(Playlist p) {
		lastPlaylist = p;
	}

	public static String getPrefsName() {
		return "com.mivorio.dev731714.app796862.Audio622914.PlaylistManager.";
	}
}
