/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Progress is reported
 * through a status that is saved to SharedPreferences and through local broadcasts. onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist, EXPAND adds tracks from string-array
 * resources with a PlaylistExpander, and SAVE goes through savePlaylist. The loaded or expanded
 * playlist is kept in a static field that outlives the service instance. CANCEL is caught in
 * onStartCommand, which runs on the main thread while the worker may be busy, so it can flag the
 * live loader or expander. The static queries read the saved status so that code outside the
 * service can check progress.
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

public class Audio622895_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status. It is volatile because the worker thread writes it and
	 * onDestroy reads it on the main thread, and setStatus keeps the saved copy in step.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set on the main thread and read by the worker. Nothing clears it, so it stays true for the
	 * rest of this service instance.
	 */
	private volatile boolean cancelled;

	/**
	 * These hold the most recently created loader and expander so the main thread can cancel them.
	 * The loader field is also reused for saving.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio622895_PlaylistManager() {
		super("Audio622895_PlaylistManager");
	}

	/**
	 * Static, so it survives across service instances. Both onHandleIntent and setCurrentPlaylist
	 * replace it.
	 */
	private static Playlist currentPlaylist;

	public static String getIntentPrefix() {
		return "com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored name that matches no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev731714.app796862.Audio622895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, because that check only runs
	 * when maxAge > 0.
	 */
	static Intent newLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.action.LOAD",
				null, context, Audio622895_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
				filename);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader field may hold the loader doing a save, so it is left alone while SAVING. The
		// expander is cancelled whenever it is still pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is still passed to super afterwards, so CANCEL is also queued for
		// onHandleIntent, where it does nothing.
		if (intent != null) {
			String strAction = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.action.CANCEL"
					.equals(strAction)) {
				this.cancelled = true;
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

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.action.LOAD"
					.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(
						"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit is one day: 1000*60*60*24 = 86,400,000 ms.
				long maxAge = intent.getLongExtra(
						"com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000 * 60 * 60 * 24);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// Cancellation is checked after loading returns and wins even if a playlist
					// was produced, so a cancelled load is never published.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
						return;
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent bintent = new Intent();
								bintent.setAction("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.broadcast.PLAYLIST_LOADED");
								bintent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before the broadcast so receivers
								// that call getCurrentPlaylist see the new playlist.
								Audio622895_PlaylistManager.currentPlaylist = playlist;
								bintent.putExtra(
										"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
								bintent.putExtra(
										"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								broadcaster.sendBroadcast(bintent);
							}
							return;
						} else {
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status was left by loadPlaylist: STALE, NOT_FOUND or
							// ERROR_LOADING, or still LOADING if the loader failed without
							// throwing.
							bintent.putExtra(
									"com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra(
									"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);
							broadcaster.sendBroadcast(bintent);
							return;
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.action.EXPAND"
					.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audio622895_PlaylistManager.currentPlaylist;
				if (playlist != null) {
					String loadedPlaylistId = playlist.id;
					// Each of the four extras must name a string-array resource; a missing one
					// falls back to 0, which getStringArray cannot resolve.
					int files_res_id = intent.getIntExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptions_res_id = intent.getIntExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int track_types_res_id = intent.getIntExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null filename passes this test; savePlaylist
					// then rejects it and reports ERROR_SAVING.
					boolean save_playlist_after = !"".equals(filename)
							&& intent
									.getBooleanExtra(
											"com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
											false);
					Playlist result = null;
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.title);
							if (expander != null) {
								String[] files = res
										.getStringArray(files_res_id);
								String[] titles = res
										.getStringArray(titles_res_id);
								String[] descriptions = res
										.getStringArray(descriptions_res_id);
								String[] trackTypes = res
										.getStringArray(track_types_res_id);

								// Folder and the three modes are copied from the current playlist
								// so the expanded one keeps them.
								expander.folder = playlist.folder;
								expander.loadMode = playlist.loadMode;
								expander.shuffleMode = playlist.shuffleMode;
								expander.repeatMode = playlist.repeatMode;
								result = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}
					// Checked even when build returned a result, so a cancelled expansion is
					// reported as an error rather than published.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
						return;
					} else if (result != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(result);
						if (result != null) {
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							Audio622895_PlaylistManager.currentPlaylist = result;
							bintent.putExtra(
									"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", result.id);
							broadcaster.sendBroadcast(bintent);
						}
						// Saving happens after the broadcast, and the status then moves on to
						// SAVED or ERROR_SAVING.
						if (save_playlist_after) {
							this.savePlaylist(result, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, loadedPlaylistId);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.action.SAVE"
					.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				// Saves the static current playlist; a null playlist or filename ends in
				// ERROR_SAVING.
				this.savePlaylist(Audio622895_PlaylistManager.currentPlaylist,
						intent.getStringExtra(
								"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME"));
				return;
			} else if ("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * The age is measured from the moment just before load was called. For example, with a maxAge
	 * of 86,400,000 and a timestamp 90,000,000 ms earlier, the age is too large, so the status
	 * becomes STALE and null is returned. A negative age (a timestamp in the future) also counts
	 * as stale. Null is also returned when the loader is cancelled or failed, leaving the status
	 * unchanged, and when load throws.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			Playlist play = null;
			try {
				long loadCallTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check timestamp
					boolean tooOld = false;
					long loaderTime = loader.timestamp;
					long age = loadCallTime - loaderTime;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						tooOld = true;
					}
					if (tooOld) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						play = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent sends its broadcast.
						AudioService.onPlaylistLoaded(play);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
			return play;
		}
		return null;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Every path except a successful save falls through to ERROR_SAVING plus an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the shared field is why onDestroy skips loader
			// cancellation while SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus bs) {
		this.status = bs;
		this.storeStatus("STATUS", bs);
	}

	private void storeStatus(String key, PlaylistStatus bs) {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev731714.app796862.Audio622895.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, bs.name());
				// commit writes synchronously, so a getStatus call right after sees the new value;
				// this runs on the worker thread.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * The STATUS extra reads the field at send time, so callers set the status before calling
	 * this.
	 */
	private void broadcastError(String filename, String playlist_id) {
		Intent bintent = new Intent();
		bintent.setAction("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			bintent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlist_id != null) {
			bintent.putExtra(
					"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
		}
		broadcaster.sendBroadcast(bintent);
	}

	private void broadcastSaved(String filename) {
		Intent bintent = new Intent();
		bintent.setAction("com.mivorio.dev731714.app796862.Audio622895.PlaylistManager.broadcast.PLAYLIST_SAVED");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(
				"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
				filename);
		broadcaster.sendBroadcast(bintent);
	}
}
