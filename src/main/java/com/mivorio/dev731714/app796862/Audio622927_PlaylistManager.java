/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences, so other components can poll it through readStatus
 * and the is... helpers. A loaded or expanded playlist becomes the process-wide currentPlaylist
 * just before its broadcast goes out. EXPAND and SAVE work from that playlist, so a successful
 * LOAD or a call to setCurrentPlaylist has to come first. CANCEL is handled in onStartCommand on
 * the main thread, where it flags the running loader or expander ahead of the queue.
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

public class Audio622927_PlaylistManager extends IntentService {
	private static final String PREFERENCES_NAME = "com.mivorio.dev731714.app796862.Audio622927.PlaylistManager";
	/**
	 * Every action and broadcast name starts with this prefix, so receivers can match on it;
	 * extras use EXTRA_PREFIX instead.
	 */
	public static String getActionPrefix() {
		return PREFERENCES_NAME + ".";
	}
	private static final String action_EXPAND = PREFERENCES_NAME + ".action.EXPAND";
	private static final String action_CANCEL = PREFERENCES_NAME + ".action.CANCEL";
	private static final String action_LOAD = PREFERENCES_NAME + ".action.LOAD";
	private static final String action_SAVE = PREFERENCES_NAME + ".action.SAVE";
	private static final String broadcast_PLAYLIST_LOADED = PREFERENCES_NAME + ".broadcast.PLAYLIST_LOADED";
	private static final String broadcast_PLAYLIST_NOT_LOADED = PREFERENCES_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcast_PLAYLIST_EXPANDED = PREFERENCES_NAME + ".broadcast.PLAYLIST_EXPANDED";
	private static final String broadcast_PLAYLIST_SAVED = PREFERENCES_NAME + ".broadcast.PLAYLIST_SAVED";
	private static final String broadcast_ERROR = PREFERENCES_NAME + ".broadcast.ERROR";
	// Extras use a prefix without the "Audio622927" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";
	private static final String extra_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String extra_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String extra_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String extra_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String extra_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String extra_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String extra_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String extra_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String extra_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * 24*60*60*1000 = 86,400,000 ms, one day, which fits in int arithmetic before widening to
	 * long. It applies only when a LOAD intent has no max-age extra, and createLoadIntent always
	 * puts 0.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * The worker thread writes loader and expander, and the main thread reads them in
	 * onStartCommand and onDestroy to cancel them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Holds the last value passed to setStatus; onDestroy reads it, and so do the error and
	 * not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives each service instance and is shared with every caller of
	 * getCurrentPlaylist in the process.
	 */
	private static Playlist currentPlaylist;
	
	public Audio622927_PlaylistManager() {
		super("Audio622927_PlaylistManager");
	}

    // A maxAge of 0 loads an existing playlist regardless of its age
	static Intent createLoadIntent(final Context context, final String filename) {
		// The explicit component makes the intent go only to this service.
		Intent intent = new Intent(action_LOAD, null, context, Audio622927_PlaylistManager.class);
		intent.putExtra(extra_FILENAME, filename);
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    // If you specify a maxAge of 0 it will load an existing playlist regardless of age, otherwise
    // it will check the age (using the timestamp) and if its older than maxAge the playlist
    // is reported as stale and not loaded
	private Playlist loadPlaylist(final String filename, long maxAgeMilliSecs){
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				final long loadStartTime = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (!this.loader.isCancelled() && !this.loader.isFailed()) {				
					// Example with the one-day default of 86,400,000: a timestamp 90,000,000 ms
					// before loadStartTime gives a larger age, so the result is STALE and null is
					// returned. A timestamp later than the start gives a negative age, which is
					// also STALE.
					final long age = loadStartTime - this.loader.timestamp;
					if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						// AudioService is told about a fresh playlist before the caller broadcasts
						// it.
						playlist = this.loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// This catch must stay above the IOException one, because FileNotFoundException is
				// a subclass; otherwise a missing file would be reported as ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Reads the same preference file that saveStatusPreference writes. If no status has been
        // stored yet, the result stays UNKNOWN.
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFERENCE_STATUS)) {
	        String statusName = prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
	        status = PlaylistStatus.valueOf(statusName); 
        }
        return status;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
    	return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
    	PlaylistStatus status = readStatus(contextWrapper);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
    
	private void saveStatusPreference(final String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, blocking the worker thread until the status is
				// stored.
				prefsEditor.commit();
			}
		}		
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatusPreference(PREFERENCE_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(final String filename){
		Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(final String filename, final String playlistId){
		Intent intent = new Intent();
        intent.setAction(broadcast_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(extra_STATUS, this.status.name());
        if (filename != null) {
        	intent.putExtra(extra_FILENAME, filename);
        }
        if (playlistId != null) {
        	intent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	private void savePlaylist(Playlist playlist, final String filename) {
		// Missing input falls through to the ERROR_SAVING report at the end.
		if (playlist == null || filename == null || "".equals(filename)) {
			// Couldn't save playlist as one part missing
		}
		else {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in this.loader. Because status is SAVING at this point, onDestroy leaves the
			// save running.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader == null) {
				return;
			}
			try {
				this.loader.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
				// Returning here skips the error report below, so that report runs only for
				// missing input or an IOException.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}			
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent, so every broadcast helper finds the manager
		// set.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Don't cancel the loader while it is saving
		if (this.status != PlaylistStatus.SAVING) {
			if (this.loader != null) {
				if (this.loader.isPending()
					|| this.loader.isRunning()) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		// Unlike the loader, a pending or running expander is cancelled whatever the status is.
		if (this.expander != null) {
			if (this.expander.isPending()
				|| this.expander.isRunning()) {
				this.expander.cancel();
			}
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();
			if (action_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra_FILENAME);
				// A LOAD intent without this extra gets the one-day default; createLoadIntent puts
				// 0, so nothing it loads is ever stale.
				long maxAgeMilliSecs = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					// Not enough information
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else {
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel from onStartCommand can arrive while the load runs. Checking after
					// it returns reports CANCELLED_LOADING instead of a result.
					if (this.cancelled
						|| this.loader != null && this.loader.isCancelled()
						|| this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);								
						return;
					}
					// Null means stale, not found or failed. The not-loaded broadcast carries the
					// status so receivers can tell which.
					if (playlist != null) {
						this.broadcastPlaylistLoaded(filename, playlist);
					}
					else {
						this.broadcastPlaylistNotLoaded(filename);
					}
				}
			}
			else if (action_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion builds on the shared current playlist, so a missing one fails at once
				// with ERROR_EXPANDING.
				Playlist loadedPlaylist = Audio622927_PlaylistManager.currentPlaylist;
				String loadedPlaylistId = null;
				if (loadedPlaylist != null) {
					loadedPlaylistId = loadedPlaylist.id;				
				}
				else {
					// Not enough information
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);
					return;
				}
				// All four array IDs are required. With the default of 0, getStringArray finds no
				// resource and throws Resources.NotFoundException.
				final int fileResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(extra_FILENAME);
				// Saving is requested only when the flag is true and the filename is not the empty
				// string.
				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false);
				
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);
					return;
				}
				else if (loadedPlaylist != null){
					Resources resources = this.getResources();
					if (resources != null) {
						loadedPlaylistId = loadedPlaylist.id;						
						// The expanded playlist keeps the loaded playlist's id and title, and also
						// copies its folder, load, shuffle and repeat modes.
						this.expander = new Playlist.PlaylistExpander(loadedPlaylistId, loadedPlaylist.title);
						if (this.expander != null) {
							String[] fileUrls = resources.getStringArray(fileResId);
							String[] titles = resources.getStringArray(titleResId);
							String[] descriptions = resources.getStringArray(descriptionResId);
							String[] trackTypes = resources.getStringArray(trackTypeResId);
							expander.folder = loadedPlaylist.folder;
							expander.loadMode = loadedPlaylist.loadMode;
							expander.shuffleMode = loadedPlaylist.shuffleMode;				
							expander.repeatMode = loadedPlaylist.repeatMode;
							playlist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The expander may have been cancelled from the main thread while addTracks or
				// build ran.
				if (this.expander != null && this.expander.isCancelled()) {
					// Cancellation
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);
					return;
				}
				if (playlist != null){
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist, and the broadcast below sends the
					// expanded one and makes it current.
					AudioService.onPlaylistExpanded(playlist);
					
					// The save runs only after this broadcast, so receivers hear about the
					// expanded playlist before it reaches the file.
					this.broadcastPlaylistExpanded(loadedPlaylistId, playlist);

					if (saveAfterExpanding) {
						this.savePlaylist(playlist, filename);
					}
				}
				else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, loadedPlaylistId);					
				}
			}
			else if (action_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are present. A null
				// currentPlaylist or a missing filename ends in ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio622927_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(extra_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			else if (action_CANCEL.equals(action)) {
				// Nothing to do here, cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread as soon as the intent arrives, before earlier
			// queued work finishes, so the flags can reach a load or expansion in progress.
			if (action_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		// super still queues the intent for onHandleIntent, which ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistNotLoaded(final String filename) {
		Intent intent = new Intent();
        intent.setAction(broadcast_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries STALE, NOT_FOUND or ERROR_LOADING so receivers can tell why nothing was loaded.
        intent.putExtra(extra_STATUS, this.status.name());
        intent.putExtra(extra_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);		
	}
	
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null){
			Intent intent = new Intent();
	        intent.setAction(broadcast_PLAYLIST_LOADED);
	        intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Set before sending, so receivers that call getCurrentPlaylist get this playlist.
        	Audio622927_PlaylistManager.currentPlaylist = playlist; 
	        intent.putExtra(extra_FILENAME, filename);
	        intent.putExtra(extra_PLAYLIST_ID, playlist.id);
	        broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(final String loadedPlaylistId, final Playlist playlist) {
		if (playlist != null){
			Intent intent = new Intent();
			intent.setAction(broadcast_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replacing the current playlist here makes a later SAVE write the expanded version.
			Audio622927_PlaylistManager.currentPlaylist = playlist; 
			intent.putExtra(extra_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);			
		}
	}

}
