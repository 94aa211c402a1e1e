/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. It also stores its progress as a status name in private shared
 * preferences, which other components read through readStatus and the isLoading, isExpanding and
 * isSaving helpers. LOAD reads a file through PlaylistLoader and checks its age. EXPAND rebuilds
 * the currently loaded playlist from four string-array resources and may then save it. SAVE writes
 * the loaded playlist. CANCEL is caught in onStartCommand, which flags the cancelled field, loader
 * and expander; onHandleIntent checks these once its work returns.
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

public class Audio622901_PlaylistManager
	extends IntentService {

	public Audio622901_PlaylistManager() {
		super ("Audio622901_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a file of any age, so this intent never ends as
	 * STALE; an intent without the extra falls back to one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.action.LOAD",
				null, context, Audio622901_PlaylistManager.class);
		i.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	@Override
	public void onCreate() {
		super.onCreate ();
		broadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the save loader created in savePlaylist, so it is left alone
		// rather than marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) &&
					(loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader
					.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				(expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		// Kept in a field so onStartCommand and onDestroy, which run on the main thread, can mark
		// it cancelled while load runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from the start of the request.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled or failed after open, the status is set to
				// CANCELLED_LOADING or ERROR_LOADING and null is returned.
				if (!(loader.isCancelled() || loader.isFailed())) {
					// Check age of playlist if we have it in
					// internal storage.
					long age = now - loader.timestamp;
					// With maxAge 86400000 and a timestamp 1000 ms before now, age is 1000 and the
					// playlist is fresh; a timestamp later than now gives a negative age and is
					// stale unless maxAge is 0 or less.
					if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge))) {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Hand the playlist to AudioService right away.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						// It's stale (too old).
						setStatus(PlaylistStatus.STALE);
					}
				} else
					setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Playlist isn't saved in internal storage yet.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Any other read failure ends as ERROR_LOADING with a null result.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		// Null for every outcome except FRESH; the stored status tells the caller which case
		// happened.
		return playlist;
	}

	private void savePlaylist(Playlist playlist,
			String filename) {

		// Bad input is rejected before any loader is made; the error broadcast then carries
		// ERROR_SAVING and leaves out the filename extra when it is null.
		if ((playlist == null) || (filename == null) ||
				"".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Status is set before loader is replaced, so onDestroy sees SAVING and does not mark the
		// save loader cancelled.
		setStatus(PlaylistStatus.SAVING);		
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved (filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				// Fall through
			}
		}
		// Reached after save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field serves this instance, and the stored copy serves the static readers in other
	 * components.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus("STATUS", status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev731714.app796862.Audio622901.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit writes synchronously, which is acceptable because setStatus is only
				// called from the worker thread.
				edit.commit();
			}
		}
	}

	static PlaylistStatus readStatus(
			ContextWrapper context) {
		// UNKNOWN is returned when nothing has been stored yet; stored values always come from
		// status.name(), so valueOf can parse them.
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev731714.app796862.Audio622901.PlaylistManager", MODE_PRIVATE);
		if ((sp != null) &&
				sp.contains("STATUS")) {
			ret = PlaylistStatus.valueOf(sp.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Matches the start of the action and broadcast names, but not the extra keys, which use a
	 * different prefix.
	 */
	public static String getPrefix() {
		return "com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.";
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename,
			String id) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, for example ERROR_SAVING or CANCELLED_EXPANDING.
		intent.putExtra(
				"com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null)
			intent.putExtra(
					"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
					filename);
		if (id != null)
			intent.putExtra(
					"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
					id);
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		Audio622901_PlaylistManager
				.loadedPlaylist = playlist;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so both return true during an
	 * expand.
	 */
	static boolean isLoading(ContextWrapper
			context) {
		PlaylistStatus status =
				readStatus(context);
		return (status ==
				PlaylistStatus.LOADING) ||
				(status ==
						PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper
			context) {
		PlaylistStatus status =
				readStatus(context);
		return status ==
				PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper
			context) {
		PlaylistStatus status =
				readStatus(context);
		return (status ==
				PlaylistStatus.SAVING) ||
				(status ==
						PlaylistStatus.EXPANDING);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent
					.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.action.LOAD"
					.equals(action)) {
				// LOADING is stored before the filename is checked, so a bad request briefly reads
				// as loading.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent
						.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
				// Defaults to one day.
				long maxAge = intent
						.getLongExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				if ((filename == null) ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked only after loadPlaylist returns, and it overrides a
				// playlist that loaded successfully.
				if (cancelled ||
						(loader !=null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null)
					broadcastPlaylistLoaded (filename, playlist);
				else {
					// Notify receiver of failure to load.
					Intent i = new Intent();
					// The status extra tells STALE, NOT_FOUND and ERROR_LOADING apart. It is
					// ERROR_LOADING if the loader failed without throwing.
					i.setAction("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS",
							status.name());
					i.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(i);
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.action.EXPAND"
					.equals(action)) {
				// EXPAND works on the static loadedPlaylist, not on a file, so a LOAD or
				// setLoadedPlaylist must come first.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist originalPlaylist = getLoadedPlaylist();
				if (originalPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String id = originalPlaylist.id;
				// All four extras name string-array resources that are read below.
				int filesResId = intent.getIntExtra(
						"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra(
						"com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent
						.getIntExtra(
								"com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				int trackTypesResId = intent.getIntExtra(
						"com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				String filename = intent
						.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
				// A null filename does not stop the save flag here, but savePlaylist later rejects
				// it with ERROR_SAVING.
				boolean saveAfterExpanding = (
						"".equals(filename)) ? false :
						intent.getBooleanExtra(
								"com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);

				// A cancel that arrived before this point skips all resource work.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (originalPlaylist != null) {
					Resources resources =
							getResources();
					if (resources != null) {
						// The id, title, folder and modes are copied so the expanded playlist
						// keeps the original's settings.
						expander = new Playlist.PlaylistExpander(
								originalPlaylist.id,
								originalPlaylist.title);
						if (expander != null) {
							String[] oldFiles =
									resources.getStringArray(filesResId);
							String[] oldTitles =
									resources.getStringArray(titlesResId);
							String[] oldDescriptions =
									resources.getStringArray(descriptionsResId);
							String[] oldTrackTypes =
									resources.getStringArray(trackTypesResId);
							expander.folder =
									originalPlaylist.folder;
							expander.loadMode =
									originalPlaylist.loadMode;
							expander.shuffleMode =
									originalPlaylist.shuffleMode;
							expander.repeatMode =
									originalPlaylist.repeatMode;
							playlist = expander.addTracks(oldFiles,
									oldTitles,
									oldDescriptions,
									oldTrackTypes).build();
						}
					}
				}

				// A cancelled expander wins even if build returned a playlist.
				if ((expander != null) &&
						expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (playlist != null)
						setStatus(PlaylistStatus.EXPANDED);
					else
						setStatus(PlaylistStatus.ERROR_EXPANDING);

					if (playlist != null) {
						// AudioService gets the expanded playlist, and the broadcast below makes
						// it the loaded playlist.
						AudioService.onPlaylistExpanded(playlist);
						broadcastPlaylistExpanded(
								playlist);
					}

					// Saving happens after the expanded broadcast, so receivers see EXPANDED first
					// and then SAVING and SAVED or ERROR_SAVING.
					if (playlist != null) {
						// If we were asked to save the playlist
						// after expanding then save it.
						if (saveAfterExpanding)
							savePlaylist (playlist, filename);
					} else
						broadcastError(null, id);
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.action.SAVE"
					.equals(action)) {
				// Saves the static loaded playlist; if none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent
						.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
				Playlist playlist = getLoadedPlaylist();
				savePlaylist(playlist, filename);
			} else if ("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int
			flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.action.CANCEL"
					.equals (action)) {
				// This runs on the main thread before the intent is queued, so it reaches work
				// already running in onHandleIntent. Nothing in this class ever clears the flag,
				// so it stays true for the rest of this instance.
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.
							LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// super queues the intent, including CANCEL, for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand (intent, flags, startId);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {

		// Send a broadcast indicating success.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so a receiver calling getLoadedPlaylist gets the new
			// playlist.
			Audio622901_PlaylistManager
					.loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {

		// Send a broadcast indicating success.
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev731714.app796862.Audio622901.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio622901_PlaylistManager
					.loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
			intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; a later EXPAND or SAVE handled by a new
	 * instance still finds the playlist loaded earlier.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate before any intent is handled, so every broadcast method can use it.
	 */
	private LocalBroadcastManager broadcastManager;
}
