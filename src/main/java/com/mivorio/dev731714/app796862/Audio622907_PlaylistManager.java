/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on a background worker and reports
 * each outcome through local broadcasts. Each request sets a PlaylistStatus that is kept in a
 * field and also written to shared preferences. That lets the static isLoading, isExpanding and
 * isSaving helpers read it from any context. A loaded or expanded playlist becomes the static
 * current playlist, which later EXPAND and SAVE requests work on, unless setCurrentPlaylist
 * supplies one. CANCEL is handled in onStartCommand on the calling thread: it flags the running
 * loader or expander and stops the service.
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

public class Audio622907_PlaylistManager extends IntentService {	
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.broadcast.ERROR";
	/** extra used for PLAYLIST_NOT_LOADED or ERROR */
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * Static, so it outlives each service instance. It is set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so the specific status must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;	
	/**
	 * Written from onStartCommand on the main thread and read by the worker in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Hold the most recent expander and loader so that cancellation from onStartCommand or
	 * onDestroy can reach the running job.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
			
	/**
	 * Creates a new PlaylistManager service.
	 */
	public Audio622907_PlaylistManager() {
		super("Audio622907_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD request with a max age of 0. That value turns off the staleness check in
	 * loadPlaylist, so a saved copy of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622907_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Reads the file through a new PlaylistLoader. It returns null when loading was cancelled,
	 * failed, stale or threw. On success it sets FRESH and hands the playlist to AudioService
	 * before onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader =  new Playlist.PlaylistLoader();
		if (loader == null) return null;

		PlaylistStatus status = null;
		try {
			// Taken before the load, so the age is measured from when the request began rather
			// than after the read.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// go on only if loading was neither cancelled nor failed
			if (!(loader.isCancelled() || loader.isFailed())) {
				
				// Zero or a negative value skips the age check. Example: a max of 86400000 and a
				// timestamp 90000000 ms old gives age > max, so the result is STALE and null. A
				// timestamp in the future gives a negative age and is also stale.
				if (maxAgeMilliSecs > 0L) { 
					long age = now - loader.timestamp;
					if (age < 0L || age > maxAgeMilliSecs) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException ffne) {
			// Exceptions only record a status here, and it is applied after the try. A missing
			// file is reported as NOT_FOUND, apart from other I/O failures.
			status = PlaylistStatus.NOT_FOUND;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			status = PlaylistStatus.ERROR_LOADING;
		}
		
		if (status != null) { 
			setStatus(status); 
		}		
		
		return playlist;
	}

	/**
	 * Returns the persisted status, or UNKNOWN when nothing has been written yet. It reads shared
	 * preferences rather than the service field, so it works without a running service.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
		if (pref != null) { 
			if (pref.contains(PREFS_STATUS)) {
				status = PlaylistStatus.valueOf(pref.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));			
			}
		}
		return status;
	}
	
	/**
	 * Prefix shared by every ACTION_ string declared in this class.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796862.Audio622907.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Null or empty input is reported as ERROR_SAVING at once. Otherwise a loader wrapping the
	 * playlist writes it, then SAVED is set and broadcast. An IOException falls through to the
	 * ERROR_SAVING path at the end.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) { 
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
			return; 
		}
		setStatus(PlaylistStatus.SAVING);
		
		loader =  new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null); 
	}
	
	/**
	 * Updates the field and persists it at once, so the static status queries see each transition.
	 */
	private void setStatus(PlaylistStatus newStatus) { 
		status = newStatus; 
		writeStatus(PREFS_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcast);		
	}
	
    private void writeStatus(String name, PlaylistStatus status) {
		SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		if (pref != null) { 
			SharedPreferences.Editor prefEditor = pref.edit();
			if (prefEditor != null) {
				prefEditor.putString(name, status.name());    
				// commit() writes synchronously, so the status is stored before the next step or
				// broadcast.
				prefEditor.commit();
			}
		}
    }	
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current field value, which is why every caller sets its error status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { broadcast.putExtra(EXTRA_FILENAME, filename); }
		if (playlistId != null) { broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
		broadcaster.sendBroadcast(broadcast);		
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here, and also as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Every handler sends its broadcasts through this instance.
		broadcaster = LocalBroadcastManager.getInstance(this);			
	}
	
	@Override
	public void onDestroy() {
		// if we're currently saving wait for it to finish, otherwise cancel
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// The loader is cancelled by setting its state field directly. The expander below
				// is cancelled whenever it is active, even during a save.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers requests one by one on its worker thread. A null intent is
		// ignored.
		if (intent == null) { return; } 

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);		
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// one day
			long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else {
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// A cancel from onStartCommand may arrive during the load. Any one of these three
				// signals turns the outcome into CANCELLED_LOADING instead of a loaded or
				// not-loaded broadcast.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else {				
					if (playlist != null) {			
						// broadcast that the playlist has been loaded
						if (playlist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // The playlist becomes current before the broadcast goes out, so
					        // receivers can fetch it through getCurrentPlaylist.
					        currentPlaylist = playlist;
					        broadcast.putExtra(EXTRA_FILENAME, filename);
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcaster.sendBroadcast(broadcast);
						}						
					} else {
						// broadcast that the playlist could not be loaded
				        Intent broadcast = new Intent();				        
				        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
				        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				        // Carries whatever status loadPlaylist left behind, for example STALE or
				        // NOT_FOUND.
				        broadcast.putExtra(EXTRA_STATUS, status.name());
				        broadcast.putExtra(EXTRA_FILENAME, filename);
				        broadcaster.sendBroadcast(broadcast);
					}
				}
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);	
			// Works on a snapshot of the current playlist. If there is none, the request ends in
			// ERROR_EXPANDING with neither filename nor id.
			final Playlist playlist = currentPlaylist;
			if (playlist != null) {	
				Playlist expandedPlaylist = null;
				final String playlistId = playlist.id;	
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				// Only an empty string blocks saving. A null filename still lets the flag through,
				// and savePlaylist then reports ERROR_SAVING.
				if (!("".equals(filename))) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);	
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander =  new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null) {
							// The four resource ids select string arrays of files, titles,
							// descriptions and track types, which are passed together to
							// addTracks.
							String[] mediaFiles = resources.getStringArray(filesResId);
							String[] mediaTitles = resources.getStringArray(titlesResId);
							String[] mediaDescriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The source playlist's folder and load, shuffle and repeat modes are
							// copied onto the expander before build.
							expander.folder = playlist.folder;										
							expander.loadMode = playlist.loadMode;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expandedPlaylist = expander.addTracks(mediaFiles, mediaTitles, mediaDescriptions, trackTypes).build();
						}
					}
				} 

				// check whether expanding was cancelled
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (expandedPlaylist != null) {
						// tell the AudioService that the playlist has been expanded
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
				        // if the expanding was successful broadcast intent indicating that the playlist has been expanded
				        if (expandedPlaylist != null) {
					        Intent broadcast = new Intent();
					        broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
					        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					        // Replaces the current playlist, so a later SAVE or EXPAND uses the
					        // expanded one.
					        currentPlaylist = expandedPlaylist;
					        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcaster.sendBroadcast(broadcast);
				        }
				        // save the expanded playlist if requested
				        if (saveAfterExpanding) {
				        	// Runs after the EXPANDED broadcast, so receivers see EXPANDED before
				        	// the SAVED or error broadcast.
				        	savePlaylist(expandedPlaylist, filename);	
				        }				        
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or replaces it with ERROR_SAVING on null or empty
			// input.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) { loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; }
				if (expander != null) { expander.cancel(); }	
				stopSelf();
			}
		}
		// CANCEL is still queued by super, but it matches no branch in onHandleIntent, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
