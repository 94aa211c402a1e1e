/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Each step records a PlaylistStatus in the
 * volatile status field and also in private shared preferences under the key STATUS. Other
 * components read that progress through the static getStatus helpers without binding to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, and later EXPAND
 * and SAVE intents read it as their input, so a load normally has to come first. Cancel intents
 * are caught in onStartCommand on the main thread, where they flag the running loader or expander.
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

public class Audio622913_PlaylistManager extends IntentService {
	/**
	 * Used as the prefix of every ACTION_ and BROADCAST_ name and as the name of the shared
	 * preferences file that holds the status. The EXTRA_ names use a shorter prefix without the
	 * Audio622913 part.
	 */
	private static final String GROUP_NAME = "com.mivorio.dev731714.app796862.Audio622913.PlaylistManager";

	public static final String ACTION_LOAD = GROUP_NAME + ".action.LOAD";
	public static final String ACTION_SAVE = GROUP_NAME + ".action.SAVE";
	public static final String ACTION_CANCEL = GROUP_NAME
			+ ".action.CANCEL";
	public static final String ACTION_EXPAND = GROUP_NAME + ".action.EXPAND";

	public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.STATUS";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager"
			+ ".extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED = GROUP_NAME
			+ ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = GROUP_NAME
			+ ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = GROUP_NAME
			+ ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = GROUP_NAME
			+ ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = GROUP_NAME
			+ ".broadcast.ERROR";

	/**
	 * Volatile because the worker thread writes it in onHandleIntent, while onDestroy and
	 * onStartCommand read it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set to true by a cancel intent on the main thread, and read by the worker thread before and
	 * after the long steps.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the last loaded or expanded playlist outlives this service instance, which stops
	 * once its intent queue is empty.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any saved playlist is accepted.
	 * An intent without this extra gets the one-day default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(Audio622913_PlaylistManager.ACTION_LOAD,
				null, context, Audio622913_PlaylistManager.class);
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns GROUP_NAME plus a dot, which is the start of every action and broadcast name
	 * declared above.
	 */
	public static String getActionPrefix() {
		return GROUP_NAME + '.';
	}
	
	/**
	 * Returns UNKNOWN if no status was ever written. PlaylistStatus.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(GROUP_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			String serializedStatus = "STATUS";
			if (prefs.contains(serializedStatus)) {
				result = PlaylistStatus.valueOf(prefs.getString(serializedStatus, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * This helper and the two below only read the persisted status, so they reflect the last
	 * setStatus call even after the service has stopped.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The name passed to the superclass names the IntentService worker thread.
	 */
	public Audio622913_PlaylistManager() {
		super("Audio622913_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this manager, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running, the loader holds the playlist being written, so it is not
		// flagged as cancelled. In every other status, an active loader is cancelled.
		boolean keepSaving = status == PlaylistStatus.SAVING;
		if (!keepSaving && playlistLoader != null) {
			boolean isActive = playlistLoader.isRunning() || playlistLoader.isPending();
			if (isActive) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			boolean isActive = playlistExpander.isRunning() || playlistExpander.isPending(); 
			if (isActive) {
				playlistExpander.cancel(); 
			}
		}
		super.onDestroy();
	}

	 @Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if (Audio622913_PlaylistManager.ACTION_LOAD.equals(action)) {
				// LOADING is written before the filename is checked, so observers see the request
				// at once, even if it fails right away.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Audio622913_PlaylistManager.EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(
                        Audio622913_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
                        24L * 3600L * 1000L );
				// A null filename is left out of the error broadcast, because broadcastError skips
				// null extras.
				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
	                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // playlistExpander is whatever expander the last EXPAND intent left, so its
	                // cancelled state also counts as a cancelled load here.
	                boolean loaderCancelled = playlistLoader != null ? playlistLoader.isCancelled() : false;
	                boolean expanderCancelled = playlistExpander != null ? playlistExpander.isCancelled() : false;
	                boolean cancelLoading = cancelled || loaderCancelled || expanderCancelled;
	                if (cancelLoading) {
	                    setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                } else {
	                	// A null playlist means loadPlaylist already set NOT_FOUND, STALE or
	                	// ERROR_LOADING. The not-loaded broadcast carries that status.
	                	boolean playlistExists = playlist != null;
	                    if (playlistExists) {
		            		playlistLoaded(filename, playlist); 
	                    } else {
                        	playlistNotLoaded(filename);
	                    }
	                }
				}
			} else if (Audio622913_PlaylistManager.ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the static field, so the whole expansion works on one playlist even
                // if currentPlaylist is replaced meanwhile.
                Playlist playlistToExpand = currentPlaylist;
				if (null == playlistToExpand) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// The source id is kept for error broadcasts, because the expanded playlist
					// may not exist.
					String originalPlaylistId = playlistToExpand.id;
					int filesResId = intent.getIntExtra(
							Audio622913_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent
							.getIntExtra(
									Audio622913_PlaylistManager.EXTRA_TITLES_RES_ID,
									0);
					int descriptionsResId = intent
							.getIntExtra(
									Audio622913_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
									0);
					int trackTypesResId = intent
							.getIntExtra(
									Audio622913_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
									0);
					String filename = intent
							.getStringExtra(Audio622913_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns saving off. A null one does not, and savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent
							.getBooleanExtra(
									Audio622913_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
									false);
                    Playlist expandedPlaylist;
                    // If a cancel arrived before this intent ran, expansion is skipped and exactly
                    // one error broadcast is sent here.
                    boolean cancelledBeforeStart = cancelled;
                    if (cancelledBeforeStart) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        expandedPlaylist = null;
                    } else {
                        expandedPlaylist = expandPlaylist(playlistToExpand,
                        		filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // The check is skipped when the cancel was already reported above, so each
                    // intent sends at most one cancel error.
                    boolean cancelExpanding = !cancelledBeforeStart && playlistExpander != null && playlistExpander.isCancelled(); 
                    if (cancelExpanding) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (!cancelledBeforeStart) {
                        if (expandedPlaylist != null) {
	                        setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService receives the expanded playlist, before
	                        // currentPlaylist is replaced.
	                        AudioService.onPlaylistExpanded(expandedPlaylist);
		            		// Replaces currentPlaylist with the expanded one before broadcasting,
		            		// so receivers that call getCurrentPlaylist see the new list.
		            		playlistExpanded(expandedPlaylist); 
		                    // The save then moves the status from EXPANDED to SAVING and on to
		                    // SAVED or ERROR_SAVING, so later readers see the save result.
		                    if (saveAfterExpanding) {
		                    	savePlaylist(expandedPlaylist, filename);
		                    }
	                    } else {
	                        setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        broadcastError(null, originalPlaylistId);
	                    }
                	}
				}
			} else if (Audio622913_PlaylistManager.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist, for example when nothing was loaded yet, ends in
				// ERROR_SAVING inside savePlaylist.
				Playlist playlist = currentPlaylist;
				String filename = intent
						.getStringExtra(Audio622913_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (Audio622913_PlaylistManager.ACTION_CANCEL
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			String action = intent.getAction();
			if (Audio622913_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// onStartCommand runs on the main thread as soon as the intent arrives, even while
				// an earlier intent is still being handled. That is why the flags are set here and
				// not in onHandleIntent.
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Calling stopSelf leads to onDestroy, which cancels any loader or expander that
				// is still active.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Builds a new playlist from four parallel string-array resources, with the source id and
	 * title, and copies folder, load, shuffle and repeat modes from the source. The expander is
	 * kept in the field so that a cancel or onDestroy can reach it while addTracks runs.
	 */
	private Playlist expandPlaylist(Playlist playlistToExpand, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Playlist result = null;
		if (playlistToExpand != null) {
			Resources resources = getResources();
			if (null != resources) {
				playlistExpander = new Playlist.PlaylistExpander(
						playlistToExpand.id, playlistToExpand.title);
				if (playlistExpander != null) {
					String[] trackFiles = resources.getStringArray(filesResId);
					String[] trackTitles = resources
							.getStringArray(titlesResId);
					String[] trackDescriptions = resources
							.getStringArray(descriptionsResId);
					String[] trackTypes = resources
							.getStringArray(trackTypesResId);
					playlistExpander.folder = playlistToExpand.folder;
					playlistExpander.loadMode = playlistToExpand.loadMode;
					playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
					playlistExpander.repeatMode = playlistToExpand.repeatMode;
					result = playlistExpander.addTracks(trackFiles, trackTitles,
							trackDescriptions, trackTypes).build();
				}
			}
		}
		return result;
	}

	/**
	 * Returns a playlist only when the read succeeded, was not cancelled and passed the age check.
	 * If the read was cancelled, the status is left as LOADING.
	 */
	private Playlist loadPlaylist(String normalizedPath, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The clock is read before the load, so the age is measured from when the request
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				playlistLoader.load(this, normalizedPath);
				if (!playlistLoader.isCancelled()) {
					if (!playlistLoader.isFailed()) {
						long ageMillis = currentTimeMillis
								- playlistLoader.timestamp;
						// Example: with a max age of 86,400,000 ms and a file timestamp 90,000,000
						// ms old, the age exceeds the limit, so the status is STALE and null is
						// returned. A timestamp in the future gives a negative age and is also
						// STALE.
						boolean verifyPlaylistAge = maxAgeMillis > 0;
						if (verifyPlaylistAge && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
							setStatus(PlaylistStatus.STALE);
						} else {
							result = playlistLoader.getPlaylist(this);
		                    setStatus(PlaylistStatus.FRESH);
		                    // AudioService gets the playlist here, before the loaded broadcast is
		                    // sent from onHandleIntent.
		                    AudioService.onPlaylistLoaded(result);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			} catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it has to be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
		}
		return result;
	}

	/**
	 * Ends either in SAVED plus a saved broadcast, or in ERROR_SAVING plus an error broadcast. A
	 * null playlist, a null or empty path, or an IOException all take the error path.
	 */
	private void savePlaylist(Playlist playlist, String normalizedPath) {
		boolean saveState = false;
		if (null != playlist && null != normalizedPath
				&& !"".equals(normalizedPath)) {
			setStatus(PlaylistStatus.SAVING);
			// The saving loader replaces playlistLoader. While the status is SAVING, onDestroy
			// leaves it alone.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, normalizedPath);
					saveState = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(normalizedPath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saveState) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(normalizedPath, null);
		}
	}

	private void playlistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            currentPlaylist = playlist;
            broadcastPlaylistLoaded(filename, playlist);
        }
	}

	private void playlistNotLoaded(String filename) {
        broadcastPlaylistNotLoaded(filename);
	}

	private void playlistExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            currentPlaylist = expandedPlaylist;
            broadcastPlaylistExpanded(expandedPlaylist);
        }
	}

	/**
	 * Both copies are updated together. commit writes synchronously, so getStatus on another
	 * thread sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String tag, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(GROUP_NAME,
				Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString(tag, value.name());
				edit.commit();
			}
		}
	}

	/**
	 * The status extra is the value the caller has just set, so callers must call setStatus before
	 * this method.
	 */
	private void broadcastError(String filename, String originalPlaylistId) {
		Intent intent = new Intent();
		intent.setAction(Audio622913_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_STATUS, status.name());
		if (null != filename) {
			intent.putExtra(Audio622913_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (null != originalPlaylistId) {
			intent.putExtra(Audio622913_PlaylistManager.EXTRA_PLAYLIST_ID,
					originalPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(Audio622913_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_PLAYLIST_ID,
				playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio622913_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_STATUS, status.name());
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction(Audio622913_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		intent.putExtra(
				Audio622913_PlaylistManager.EXTRA_PLAYLIST_ID,
				expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Audio622913_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio622913_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

}
