/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to the app through local broadcasts. The current playlist lives in a
 * static field, so it is shared by every instance of the service and survives between requests.
 * Each step's status is kept in a field and also written to shared preferences, so the static
 * helpers can read it from other components. A cancel request is handled in onStartCommand on the
 * main thread, which flags the loader and the expander that onHandleIntent is using.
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

public class Audio622896_PlaylistManager extends IntentService {
	private final static String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622896.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL_OPERATION = ACTION_PREFIX + "action.CANCEL";
	
	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/**
	 * ACTION_PREFIX with its trailing dot removed, so the preferences file is named after the
	 * prefix itself.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";
	
	/**
	 * Replaced only after a successful load or expand, and always before the matching broadcast
	 * goes out.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * changes this on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;

	public Audio622896_PlaylistManager(){
		super("Audio622896_PlaylistManager");
	}
	
	public static String getActionPrefix(){
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist){
		Audio622896_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
	 * age is above zero; without this extra, onHandleIntent would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename){
		final Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio622896_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper ctx){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)){
			final String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	/**
	 * commit writes synchronously, so the static helpers see the new status as soon as this
	 * returns.
	 */
	private void updateStatus(final PlaylistStatus status){
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}
	
	private void persistStatus(final String name, final PlaylistStatus status){
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString(name, status.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so no intent can be handled before onCreate has run.
		broadcaster = LocalBroadcastManager.getInstance(this); 
	}
	
	@Override
	public void onDestroy() {
		// The loader is left alone while saving because savePlaylist puts a saving loader in the
		// same field.
		if (status != PlaylistStatus.SAVING){
			if (loader != null && (loader.isPending() || loader.isRunning())){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())){
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
    protected void onHandleIntent(final Intent intent) {
		Playlist loadedPlaylist = null;
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)){
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPl = loadPlaylist(filename, maxAgeMillisecs);
				// Catches a cancel that arrived during loading, whether it set the flag or marked
				// the loader or expander as cancelled.
				if (cancelled || 
						(loader != null && loader.isCancelled()) || 
						(expander != null && expander.isCancelled())){
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPl != null){
					loadedPlaylist = loadedPl;
					final boolean success = loadedPlaylist != null;
					if (success){
						Intent b = new Intent();
						b.setAction(PLAYLIST_LOADED_BROADCAST);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist get the new one.
						currentPlaylist = loadedPlaylist;
						b.putExtra(EXTRA_FILENAME, filename);
						b.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						broadcaster.sendBroadcast(b);
					}
					return;
				}
				// Reached when loadPlaylist returned null without a cancel; the status extra holds
				// whatever loadPlaylist last set, such as STALE, NOT_FOUND or ERROR_LOADING.
				Intent b = new Intent();
				b.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				b.addCategory(Intent.CATEGORY_DEFAULT);
				b.putExtra(EXTRA_STATUS, status.name());
				b.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(b);
				return;
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.EXPANDING);
				final Playlist pl = currentPlaylist;
				Playlist expandedPlaylist = null;
				// Expanding needs a loaded playlist; without one, the code falls through to
				// ERROR_EXPANDING with neither filename nor id.
				if (pl != null){
					final String pid = pl.id;
					// All four resource ids must be supplied, since a missing extra gives 0, which
					// is not a valid resource id for getStringArray.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off saving here; a missing (null) filename gets
					// through, but savePlaylist then rejects it and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled){
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					} else if (pl != null){
						final Resources res = getResources();
						if (res != null){
							this.expander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (this.expander != null){
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] types = res.getStringArray(trackTypesResId);
								// The folder and the load, shuffle and repeat modes are copied
								// from the current playlist, so the expanded playlist keeps them.
								this.expander.folder = pl.folder;
								this.expander.loadMode = pl.loadMode;
								this.expander.shuffleMode = pl.shuffleMode;
								this.expander.repeatMode = pl.repeatMode;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// The expander may be cancelled from the main thread while addTracks or build
					// is running.
					if (this.expander != null && this.expander.isCancelled()){
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pid);
						return;
					}
					if (expandedPlaylist != null){
						updateStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the expanded playlist before currentPlaylist
						// is replaced and before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
					} else {
						updateStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, pid);
						return;
					}
					if (expandedPlaylist != null){
						Intent b = new Intent();
						b.setAction(PLAYLIST_EXPANDED_BROADCAST);
						b.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						b.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(b);
					}
					// The status then goes from EXPANDED to SAVING and then to SAVED or
					// ERROR_SAVING, and a saved or error broadcast follows the expanded one.
					if (saveAfterExpanding){
						savePlaylist(expandedPlaylist, filename);
						return;
					}
					return;
				}
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				updateStatus(PlaylistStatus.SAVING);
				// Saves whatever is current; a null playlist or a null or empty filename ends in
				// ERROR_SAVING.
				Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(pl, filename);
				return;
			} else if (ACTION_CANCEL_OPERATION.equals(action)){
				// cancelling is handled in onStartCommand
			}
		}
		return;
	}
	
	/**
	 * Returns null on cancel, failure, staleness or an I/O exception, after setting the status to
	 * match (a cancel leaves the status unchanged); on success it sets FRESH and notifies
	 * AudioService.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs){
		Playlist pl = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null){
			try {
				// The time is taken before the load starts, so the playlist's age is measured from
				// when the request began.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()){
					if (loader.isFailed()){
						updateStatus(PlaylistStatus.ERROR_LOADING);
					}
					return pl;
				}
				// Example: a timestamp two hours old gives 7,200,000 ms, which is within the
				// one-day default; a negative age (a timestamp in the future) is also treated as
				// stale.
				final long ageMillis = now - loader.timestamp;
				if (maxAgeMillisecs > 0){
					if (ageMillis < 0 || ageMillis > maxAgeMillisecs){
						// Stale playlist
						updateStatus(PlaylistStatus.STALE);
						return pl;
					}
				}
				pl = loader.getPlaylist(this);
				updateStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(pl);
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return pl;	
	}
	
	/**
	 * Any path that does not return after a successful save ends at ERROR_SAVING, including an
	 * IOException.
	 */
	private void savePlaylist(final Playlist playlist, final String filename){
		if (playlist != null && filename != null && !"".equals(filename)){
			Playlist pl = playlist;
			updateStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, which is why onDestroy does not cancel the loader
			// while the status is SAVING.
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null){
				return;
			}
			try {
				loader.save(this, filename);
				updateStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		updateStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		return;	
	}
	
	private void broadcastPlaylistSaved(final String filename){
		final Intent b = new Intent();
		b.setAction(PLAYLIST_SAVED_BROADCAST);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(Audio622896_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(b);
	}
	
	/**
	 * The status extra always holds the status field as it is at this moment; the filename and
	 * playlist id are added only when they are not null.
	 */
	private void broadcastError(final String filename,
			final String playlistId){
		final Intent b = new Intent();
		b.setAction(ERROR_BROADCAST);
		b.addCategory(Intent.CATEGORY_DEFAULT);
		b.putExtra(EXTRA_STATUS, status.name());
		if (filename != null){
			b.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null){
			b.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(b);
	}
	
	
	/**
	 * These helpers read the status stored in preferences, not the field, so they work without a
	 * service instance and report the last status written, even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} 
	
	static boolean isSavingOrExpanding(final ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	} 
	
	static boolean isExpanding(final ContextWrapper ctx){
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	} 
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null && ACTION_CANCEL_OPERATION.equals(intent.getAction())){
			cancelled = true;
			if (loader != null){
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null){
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
