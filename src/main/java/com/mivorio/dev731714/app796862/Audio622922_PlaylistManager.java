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
 * IntentService handles one intent at a time on a worker thread. The status is kept in memory and
 * also in shared preferences, so the static is* methods can read it from any context.
 */
public class Audio622922_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with this prefix. The extra keys below use their own
	 * literal prefix, so changing this one does not rename them.
	 */
	private static final String PREFIX = "com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.";
	
	/** Name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622922.PlaylistManager";
	
	public static String getPrefix() {
		return PREFIX;
	}
	
	/** Action to load a playlist. */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	/** Action to expand a playlist. */
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	/** Action to save a playlist. */
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	/** Action to cancel any current action. */
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	/** Broadcast action sent when a playlist is successfully loaded. */
	public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Broadcast action sent if a playlist could not be loaded. */
	public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action sent when a playlist is successfully expanded. */
	public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action sent if loading, expanding or saving a playlist failed or was cancelled. */
	public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	/** Broadcast action sent when a playlist is successfully saved. */
	public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/** Extra containing the filename of the playlist. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	/** Extra containing the maximum age in milliseconds of a playlist file before it is considered to be out of date. */
	private static final String EXTRA_MAX_AGE_MILLISEC = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** Extra containing the boolean whether or not to save the expanded playlist. */
	private static final String EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** Extra containing the resource id of the array of file URLs. */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
	/** Extra containing the resource id of the array of titles. */
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
	/** Extra containing the resource id of the array of descriptions. */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** Extra containing the resource id of the array of track types. */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra containing the status of loading, expanding or saving the playlist. */
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
	/** Extra containing the id of a playlist. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	
	/** Saves the status of playlist loading, expanding or saving. */
	private static final String PREF_STATUS = "STATUS";
	
	/** Local broadcast manager used to send the results. */
	private LocalBroadcastManager mLocalBroadcastManager;
	
	/** The playlist being loaded, expanded or saved. */
	private static Playlist mPlaylist;
	
	/** The status of loading, expanding or saving. */
	private volatile PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;
	
	/** The playlist loader. */
	private volatile Playlist.PlaylistLoader mPlaylistLoader;
	
	/** The playlist expander. */
	private volatile Playlist.PlaylistExpander mPlaylistExpander;
	
	/** Whether or not loading, expanding or saving has been cancelled. */
	private volatile boolean mCancelled;
	
	/** The current playlist. */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives a service instance that is destroyed between intents.
		return mPlaylist;
	}
	
	/** Sets the current playlist. */
	static void setCurrentPlaylist(final Playlist playlist) {
		mPlaylist = playlist;
	}
	
	/**
	 * Convenience method to find out if a playlist is currently being expanded.
	 * 
	 * @param context The context.
	 * @return True if a playlist is being expanded.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the stored status, not mStatus, so it works while the service is not running. A
		// stored status stays until another status overwrites it.
		final PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Convenience method to find out if a playlist is currently being loaded.
	 * 
	 * @param context The context.
	 * @return True if a playlist is in the loading state.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading.
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Convenience method to find out if a playlist is currently being saved.
	 * 
	 * @param context The context.
	 * @return True if a playlist is in the saving state.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as saving, since an expand can end by saving the expanded
		// playlist.
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		} else {
			return false;
		}
		
	}
	
	/**
	 * Saves the status of loading, expanding or saving the playlist to shared preferences.
	 * 
	 * @param key The key to save the value into shared preferences.
	 * @param status The playlist status.
	 */
	private void saveStatus(final String key, final PlaylistStatus status) {
		final SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus on another thread sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads from shared preferences the current status of loading, expanding or saving the playlist.
	 * 
	 * @param wrapper The wrapper which contains the context used to read from shared preferences.
	 * @return The playlist status.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		// With no stored status the result is UNKNOWN. The stored string must be a PlaylistStatus
		// constant name, or valueOf throws; renaming a constant breaks values already stored.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Saves the status of loading, expanding or saving a playlist.
	 * 
	 * @param status The new status.
	 */
	private void setCurrentStatus(final PlaylistStatus status) {
		// broadcastError and the not-loaded broadcast report mStatus, so the status must be set
		// before they are sent.
		mStatus = status;
		saveStatus(PREF_STATUS, status);
	}
	
	public Audio622922_PlaylistManager() {
		super("Audio622922_PlaylistManager");
	}
	
	/**
	 * Creates an intent to load the playlist.
	 * 
	 * @param context The context.
	 * @param filename The filename of the playlist.
	 * @return The intent.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit component intent, so only this service receives it.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio622922_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0l);
		return intent;
	}

	/**
	 * Called when the playlist manager is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// Results go out as local broadcasts, so they stay inside this app's process.
		mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Called when the playlist manager is stopped.
	 */
	@Override
	public void onDestroy() {
		// Cancel any current operation, but don't cancel a save operation.
		if (mStatus != PlaylistStatus.SAVING && mPlaylistLoader != null && (mPlaylistLoader.isPending() || mPlaylistLoader.isRunning())) {
			// A running save is left alone so a file write is not abandoned partway.
			mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (mPlaylistExpander != null && (mPlaylistExpander.isPending() || mPlaylistExpander.isRunning())) {
			mPlaylistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * Called when the playlist manager is started and there are intents to process.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			
			if (ACTION_LOAD.equals(action)) {
				setCurrentStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);
				Playlist playlist = null;
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				} else {
					setCurrentStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// mCancelled is set on the main thread in onStartCommand while this runs on the
				// worker thread.
				if (mCancelled == true || (mPlaylistLoader != null && mPlaylistLoader.isCancelled()) || (mPlaylistExpander != null && mPlaylistExpander.isCancelled())) {
					// Cancelled ...
					setCurrentStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} else if (playlist == null) {
					// Post a broadcast indicating the result of the operation ...
					final Intent localIntent = new Intent();
					localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// The status is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist. A
					// loader that reports failure without throwing leaves LOADING.
					localIntent.putExtra(EXTRA_STATUS, mStatus.name());
					localIntent.putExtra(EXTRA_FILENAME, filename);
					
					mLocalBroadcastManager.sendBroadcast(localIntent);
					return;
				} else {
					if (playlist != null) {
						// Post a broadcast indicating the result of the operation ...
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Set before the broadcast so receivers calling getCurrentPlaylist get the
						// new playlist.
						mPlaylist = playlist;
						
						localIntent.putExtra(EXTRA_FILENAME, filename);
						localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
						mLocalBroadcastManager.sendBroadcast(localIntent);
					}
					return;
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				setCurrentStatus(PlaylistStatus.EXPANDING);
				// Expands the playlist from the last load or from setCurrentPlaylist.
				Playlist playlist = mPlaylist;
				if (playlist == null) {
					setCurrentStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// All four ids are required. A missing extra gives 0, and getStringArray throws
				// Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String fileUrl = intent.getStringExtra(EXTRA_FILENAME);
				
				boolean saveAfterExpanding = false;
				// An empty filename turns off saving. A null one does not, and savePlaylist then
				// ends with ERROR_SAVING.
				if (!"".equals(fileUrl)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_PLAYLIST_AFTER_EXPANDING, false);
				}
				
				Playlist expandedPlaylist = null;
				if (mCancelled == true) {
					// Cancelled ...
					setCurrentStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					// Get the resources containing the playlist details.
					final Resources resources = getResources();
					if (resources != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it from
						// another thread.
						mPlaylistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (mPlaylistExpander != null) {
							final String fileUrls[] = resources.getStringArray(filesResId);
							final String titles[] = resources.getStringArray(titlesResId);
							final String descriptions[] = resources.getStringArray(descriptionsResId);
							final String trackTypes[] = resources.getStringArray(trackTypesResId);
							
							mPlaylistExpander.folder = playlist.folder;
							mPlaylistExpander.loadMode = playlist.loadMode;
							mPlaylistExpander.shuffleMode = playlist.shuffleMode;
							mPlaylistExpander.repeatMode = playlist.repeatMode;
							
							expandedPlaylist = mPlaylistExpander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Checked before the null result, so a cancelled expand reports
				// CANCELLED_EXPANDING instead of ERROR_EXPANDING.
				if (mPlaylistExpander != null && mPlaylistExpander.isCancelled()) {
					// The expanding of the playlist was cancelled.
					setCurrentStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (expandedPlaylist == null) {
					setCurrentStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else {
					setCurrentStatus(PlaylistStatus.EXPANDED);
					// Update the service with the playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					
					if (expandedPlaylist != null) {
						// Post a broadcast indicating the result of the operation ...
						final Intent localIntent = new Intent();
						localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Replaced before the broadcast so receivers see the expanded playlist.
						mPlaylist = expandedPlaylist;
						
						localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						mLocalBroadcastManager.sendBroadcast(localIntent);
					}
					
					// Runs after the EXPANDED broadcast, so receivers get that first and then
					// SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, fileUrl);
					}
					
					return;
					
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				setCurrentStatus(PlaylistStatus.SAVING);
				// Saves whatever mPlaylist holds now. If it is null, the result is ERROR_SAVING.
				savePlaylist(mPlaylist, intent.getStringExtra(EXTRA_FILENAME));
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}
	

	/**
	 * Cancels any current operation and stops the service when a cancel intent arrives.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as soon as the intent arrives, ahead of the queue, so a cancel
		// can stop the intent being handled now. mCancelled is never reset, so every later load or
		// expand in this instance ends as cancelled.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			mCancelled = true;
			if (mPlaylistLoader != null) {
				mPlaylistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (mPlaylistExpander != null) {
				mPlaylistExpander.cancel();
			}
			
			// Stops the PlaylistManager.
			stopSelf();
		}
		// The cancel intent is still queued and reaches onHandleIntent as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Loads a playlist from a filename.
	 * Not to be run on the main thread!
	 * 
	 * @param filename The filename of the playlist.
	 * @param maxAgeMillisecs The maximum age of the playlist; 0 or less accepts any age.
	 * 
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		
		mPlaylistLoader = new Playlist.PlaylistLoader();
		if (mPlaylistLoader == null) {
			return playlist;
		}
		
		try {
			// Taken before loading, so the time spent loading is not counted as file age.
			final long now = System.currentTimeMillis();
			mPlaylistLoader.load(this, filename);
			// Loading was cancelled or failed.
			if (mPlaylistLoader.isCancelled() || mPlaylistLoader.isFailed()) {
				return playlist;
			}
			
			// Check to see if the playlist is too old.
			final long ageMillisecs = now - mPlaylistLoader.timestamp;
			// A max age of 0 or less accepts any age.
			if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
				setCurrentStatus(PlaylistStatus.STALE);
				return playlist;
			}
			
			playlist = mPlaylistLoader.getPlaylist(this);
			
			// FRESH is set only once getPlaylist has returned.
			setCurrentStatus(PlaylistStatus.FRESH);
			
			// Makes the current playlist available to the service.
			AudioService.onPlaylistLoaded(playlist);
			
		} catch (final FileNotFoundException e) {
			// This catch must stay before the IOException catch, since FileNotFoundException is a
			// subclass of it.
			setCurrentStatus(PlaylistStatus.NOT_FOUND);
			
		} catch (final IOException e) {
			e.printStackTrace();
			setCurrentStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	/**
	 * Saves a playlist to a filename.
	 * 
	 * @param playlist The playlist to be saved.
	 * @param filename The filename under which the playlist is to be saved.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setCurrentStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
			return;
		}
		
		// Set again because the expand path arrives here with status EXPANDED.
		setCurrentStatus(PlaylistStatus.SAVING);
		
		// Stored in the field so a cancel intent can reach it. onDestroy leaves it running while
		// the status is SAVING.
		mPlaylistLoader = new Playlist.PlaylistLoader(playlist);
		if (mPlaylistLoader == null) {
			return;
		}
		
		try {
			mPlaylistLoader.save(this, filename);
			setCurrentStatus(PlaylistStatus.SAVED);
			// Post a broadcast indicating the result of the operation ...
			broadcastPlaylistSaved(filename);
			return;
			
		} catch (final IOException e) {
			e.printStackTrace();
			setCurrentStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null); 
		}
	}
	
	/**
	 * The status is always included. The filename and playlist id are added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_STATUS, mStatus.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		mLocalBroadcastManager.sendBroadcast(localIntent);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent localIntent = new Intent();
		localIntent.setAction(ACTION_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		localIntent.putExtra(EXTRA_FILENAME, filename);
		
		mLocalBroadcastManager.sendBroadcast(localIntent);
	}
}
