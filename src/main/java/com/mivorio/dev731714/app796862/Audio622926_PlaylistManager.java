/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step also writes a status to shared
 * preferences, so other components can query progress through the static helpers without binding
 * to the service. Cancel requests are handled on the main thread in onStartCommand: it sets a flag
 * and cancels the live loader or expander, and onHandleIntent checks that flag after the work
 * returns. A loaded or expanded playlist becomes the static current playlist. Expand and save
 * requests read it, so they fail unless a load or setCurrentPlaylist has supplied one.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio622926_PlaylistManager extends IntentService {
	
	// ===========================================================
	// Public static constants
	// ===========================================================
	
	private static final String	STORE_NAME = "com.mivorio.dev731714.app796862.Audio622926.PlaylistManager";
	public static final String PREFIX = "com.mivorio.dev731714.app796862.Audio622926.PlaylistManager.";
	/**
	 * Extras use a different prefix from actions and broadcasts: it lacks the Audio622926 segment.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";
	/**
	 * Key under which setStatus stores the status enum name in the STORE_NAME preferences file.
	 */
	public static final String STATUS_KEY = "STATUS";
	public static final String	ACTION_LOAD = PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = PREFIX + "action.SAVE";
	public static final String	ACTION_EXPAND = PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * When absent, the one-day default applies. Zero or a negative value turns off the staleness
	 * check in loadPlaylist.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	/**
	 * The four resource ids name string arrays read by expandPlaylist. A missing extra yields id
	 * 0, which Resources cannot resolve, so getStringArray throws.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * This flag is honoured unless the filename extra is the empty string. A null filename still
	 * reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String	EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String	EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	public static final String	BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	// One day.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// ===========================================================
	// Private static variables
	// ===========================================================
	
	private static Playlist currentPlaylist = null;
	
	// ===========================================================
	// Private variables
	// ===========================================================
	
	private volatile PlaylistStatus	status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by ACTION_CANCEL and never cleared, so later requests handled by the same
	 * service instance also see it.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and expander are written on the worker thread and read on the main thread in
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander	expander;
	private LocalBroadcastManager broadcastManager;
	
	// ===========================================================
	// Static creators
	// ===========================================================
	
	static Intent createLoadIntent(Context context, String fileName) {
		
		// Passes a max age of 0, so a stored playlist is accepted however old its timestamp.
		Intent result = new Intent(ACTION_LOAD, null,
				context, Audio622926_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, fileName);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
		
	// ===========================================================
	// Constructors
	// ===========================================================

	/**
	 * A constructor is required, and must call the super
	 * {@link IntentService#IntentService(String)} constructor with	a name for the worker thread.
	 */
	public Audio622926_PlaylistManager() {
		
		// The name is given to the worker thread.
		super("Audio622926_PlaylistManager");
	}

	// ===========================================================
	// Lifecycle overrides
	// ===========================================================
	
	@Override public void onCreate() {
		
		super.onCreate();
		
		// Create broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override public void onDestroy() {
		
		// A loader is left alone while saving, so an in-progress save is not cut short when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * Handle cancel requests immediately, before they are queued to the worker thread.
	 */
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// long load or expand is still running on the worker.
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
		// Every intent is still queued, including a cancel. A cancel matches no branch in
		// onHandleIntent and does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Load a playlist.
				
				setStatus(PlaylistStatus.LOADING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty filename reports ERROR_LOADING without creating a loader.
				if (fileName != null && !"".equals(fileName)) {
					Playlist	loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked only after loadPlaylist returns. A cancelled loader
					// leaves the status at LOADING, and it is replaced with CANCELLED_LOADING
					// here.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (loadedPlaylist == null) {
						
						// Notify listeners that playlist wasn't loaded.
						Intent	finalIntent = new Intent();
						// No cancellation and no playlist: the broadcast carries whatever status
						// loadPlaylist set, such as STALE or NOT_FOUND.
						finalIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						finalIntent.addCategory(Intent.CATEGORY_DEFAULT);
						finalIntent.putExtra(EXTRA_STATUS, status.name());
						finalIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(finalIntent);
						
					} else {
						
						// Notify listeners that playlist is loaded.
						broadcastPlaylistLoaded(fileName, loadedPlaylist);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				
				// Expand the current playlist.
				
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so a later reassignment does not change which
				// playlist this request expands.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					String fileName = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = !"".equals(fileName) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist;
					// The flag is captured before expanding. A cancel that arrives during
					// expansion is caught instead through expander.isCancelled below.
					boolean cancelledBeforeExpanding = cancelled;
					if (cancelledBeforeExpanding) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						expandedPlaylist = null;
					} else {
						expandedPlaylist = expandPlaylist(sourcePlaylist, intent);
					}
					
					// This branch is empty so the cancel is not reported twice.
					if (cancelledBeforeExpanding) {
						// Already reported as CANCELLED_EXPANDING above.
					} else if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Notify service that the current playlist was expanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// Notify listeners that playlist is expanded.
						broadcastPlaylistExpanded(expandedPlaylist);
					
						// Do we also need to save it.
						if (saveAfterExpanding) {
							// By this point broadcastPlaylistExpanded has already made the
							// expanded playlist current.
							savePlaylist(expandedPlaylist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				
				// Save a playlist.
				
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null current playlist or missing filename
				// ends in ERROR_SAVING.
				savePlaylist(currentPlaylist,
						intent.getStringExtra(EXTRA_FILENAME));
			}
		}		
	}
	
	// ===========================================================
	// Static public methods
	// ===========================================================
	
	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		
		// UNKNOWN is returned when no status has been stored yet. A stored value that is not an
		// enum name makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences store = context.getSharedPreferences(
				STORE_NAME, Context.MODE_PRIVATE);
		
		if (store != null && store.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(
					store.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return result;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		return (getStoredStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	// ===========================================================
	// Private methods
	// ===========================================================
	
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		
		Playlist result = null;
    	
    	// The loader is stored in the field before load runs, so onStartCommand can cancel it
    	// mid-load.
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
    		try {
    			// The age is measured from when the request started, not from when loading
    			// finished.
    			long now = System.currentTimeMillis();
    			loader.load(this, fileName);
    			if (!loader.isCancelled() && !loader.isFailed()) {
    				// For example, with a timestamp 1000 ms before now and the default max age of
    				// 86,400,000 ms, the age is 1000, so the playlist is FRESH. A timestamp in the
    				// future gives a negative age and is treated as STALE.
    				long age = now - loader.timestamp;
        			if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
        				setStatus(PlaylistStatus.STALE);
        			} else {
        				result = loader.getPlaylist(this);
        				setStatus(PlaylistStatus.FRESH);

        				// Notify service of the loaded playlist.
        				AudioService.onPlaylistLoaded(result);
        			}
    			} else if (loader.isFailed()) {
    				// A cancelled, non-failed loader sets no status here and returns null.
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} catch (FileNotFoundException x) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException x) {
    			x.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return result;
	}
	
	/**
	 * This replaces the loader field with one wrapping the playlist to save. On success it reports
	 * SAVED; a null playlist, a null or empty filename, or an IOException falls through to
	 * ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String fileName) {
		
		if (playlistToSave != null && fileName != null &&
				!"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlistToSave);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		loader.save(this, fileName);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastSaved(fileName);
	    		return;
	    	} catch (IOException x) {
	    		x.printStackTrace();
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	/**
	 * Builds a new playlist with the source's id and title from four parallel string arrays named
	 * by resource ids in the intent. It returns null only if getResources yields null.
	 */
	private Playlist expandPlaylist(Playlist sourcePlaylist, Intent intent) {
			
		Playlist result = null;
		
		Resources res = getResources();
		if (res != null) {
			expander = new Playlist.PlaylistExpander(
					sourcePlaylist.id, sourcePlaylist.title);
			if (expander != null) {
				String[] files = res.getStringArray(
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
				String[] titles = res.getStringArray(
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
				String[] descriptions = res.getStringArray(
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
				String[] trackTypes = res.getStringArray(
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
				// Copies folder, load mode, shuffle and repeat so the expanded playlist keeps the
				// source's settings.
				expander.folder = sourcePlaylist.folder;
				expander.loadMode = sourcePlaylist.loadMode;
				expander.shuffleMode = sourcePlaylist.shuffleMode;
				expander.repeatMode = sourcePlaylist.repeatMode;
				result = expander.addTracks(
						files, titles, descriptions, trackTypes).build();
			}
		}
	
		return result;
	}
	
	/**
	 * The field is set first, so broadcasts built afterwards read the new status, then it is
	 * persisted for the static query helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;
		
		// Save status.
		saveStatus(STATUS_KEY, status);
	}
	
	private void broadcastError(String fileName, String playlistId) {
		
		Intent	intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so callers run setStatus before broadcasting.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		
		if (playlist != null) {
			Intent	intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Making the broadcast playlist current is a side effect; later expand and save
			// requests rely on it.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistLoaded(
			String fileName, Playlist playlist) {
		
		if (playlist != null) {
			Intent	intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// A successful load likewise replaces the current playlist before listeners are told.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastSaved(String fileName) {
		
		Intent	intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences store = getSharedPreferences(
				STORE_NAME, Context.MODE_PRIVATE);
		if (store != null) {
			SharedPreferences.Editor editor = store.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, blocking the worker, so the status is stored before
				// the next step or broadcast happens.
				editor.commit();
			}
		}
	}
	
	// ===========================================================
	// Static accessors
	// ===========================================================
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio622926_PlaylistManager.currentPlaylist = currentPlaylist;
	}
}
