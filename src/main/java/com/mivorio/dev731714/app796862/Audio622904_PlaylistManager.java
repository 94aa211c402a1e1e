/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * recording each phase as a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static is* helpers can query it from elsewhere. onStartCommand catches ACTION_CANCEL on the
 * main thread, before it is queued, and cancels whatever loader or expander is running;
 * onHandleIntent handles the other actions. The static currentPlaylist is shared between requests:
 * a load or expand replaces it, and expand and save read it, so one of those or setCurrentPlaylist
 * must come first. Outcomes go out as local broadcasts carrying filename, playlist id or status
 * extras.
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

public class Audio622904_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name starts with the string getActionPrefix returns, so receivers
	 * can match on it; the EXTRA_ keys use a shorter prefix without the class part.
	 */
	private final static String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.LOAD";
	private final static String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.CANCEL";
	private final static String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.EXPAND";
	private final static String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.SAVE";
	private final static String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.ERROR";
	private final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	private final static String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
    private final static String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
	/**
	 * The status is stored in this file under KEY_STATUS, so getSavedStatus can read the last
	 * phase without a service instance.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager";
	private final static String KEY_STATUS = "STATUS";

    // Last loaded or expanded playlist, shared between requests
    private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy read or change them on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled; // Set if ACTION_CANCEL is received
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set in onCreate; every send method uses it, so nothing may broadcast before onCreate has
	 * run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio622904_PlaylistManager() {
		super("Audio622904_PlaylistManager");
	}

	/**
	 * Helper to create an intent to load a playlist
	 * @param filename The filename of the saved playlist to load
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the age check in loadPlaylist; an ACTION_LOAD intent without
		// this extra gets a one-day limit instead.
		Intent newIntent = new Intent(ACTION_LOAD, null, context, Audio622904_PlaylistManager.class);
		newIntent.putExtra(EXTRA_FILENAME, filename);
		newIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return newIntent;
	}
	
	/**
	 * Load a saved playlist, unless it is older than maxAgeMillisecs (when that is positive)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist newPlaylist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so age is measured from the start of the
				// request; a timestamp three hours old gives 10,800,000 ms, within a one-day limit
				// of 86,400,000, so the playlist is FRESH.
				long time = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load leaves status unchanged and returns null;
				// onHandleIntent then reports CANCELLED_LOADING for a cancelled loader, or a
				// not-loaded broadcast for a failed one.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = time - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as STALE whenever
					// a limit is set.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						newPlaylist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// Only a fresh playlist reaches AudioService, and it does so before
						// onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}
	

    /**
     * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException for a
     * name that is no longer a PlaylistStatus constant, so renaming a constant breaks reading a
     * value saved earlier.
     */
    static PlaylistStatus getSavedStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static public String getActionPrefix() {
        return "com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING plus an error broadcast carrying the filename, which may be null; success sets
     * SAVED before the saved broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendSavedBroadcast(filename);
                    saved = true;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the worker waits until the new status is stored and any
     * later getSavedStatus call sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(KEY_STATUS, newStatus);
    }

    private void sendSavedBroadcast(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is sent, so callers set the failure status first, as every call site
     * here does.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers see the last stored status, written by any request, not the state of a live
     * object.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getSavedStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getSavedStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The loader is not cancelled while status is SAVING, so a save in progress continues; a load
     * still running or pending is marked CANCELLED directly.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Playlist playlist = null;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default of 24*60*60*1000 = 86,400,000 ms, one day, applies only when the
				// extra is absent; createLoadIntent always sets 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}
				else {
					// A null or empty filename fails at once with an error broadcast and no load.
					setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
				}
				// Cancellation is checked after loading, whether it came through the cancelled
				// flag, the loader, or an expander left from an earlier expand request.
				if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
					if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is replaced only on a successful, uncancelled load,
							// just before the broadcast.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is what loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING, or still LOADING when the loader failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the shared currentPlaylist, so a load or
				// setCurrentPlaylist must have set it; otherwise the request ends in
				// ERROR_EXPANDING.
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					playlist = sourcePlaylist;
					String playlistId = playlist.id;
	                boolean save = false;
	                String filename = null;
					if (!cancelled) {
						Resources res = getResources();
						if (res != null) {
				            // All four resource ids must be supplied, because getStringArray
				            // throws Resources.NotFoundException for the default 0.
				            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				            save = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				            filename = intent.getStringExtra(EXTRA_FILENAME);
				            // Only an empty filename turns saving off; a null filename keeps save
				            // true, and savePlaylist then reports ERROR_SAVING.
				            if ("".equals(filename)) {
				            	save = false;
				            }
				            
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
					            String[] resFiles = res.getStringArray(filesResId);
					            String[] resTitles = res.getStringArray(titlesResId);
					            String[] resDescriptions = res.getStringArray(descriptionsResId);
					            String[] resTrackTypes = res.getStringArray(trackTypesResId);
					            // Copying the folder and the three modes keeps the expanded
					            // playlist's settings equal to the source; id and title went to
					            // the constructor.
					            expander.folder = playlist.folder;
					            expander.loadMode = playlist.loadMode;
					            expander.shuffleMode = playlist.shuffleMode;
					            expander.repeatMode = playlist.repeatMode;
								playlist = expander.addTracks(resFiles, resTitles, resDescriptions, resTrackTypes).build();
							}
							else {
								playlist = null;
							}
						}
						else {
							playlist = null;
						}
					}
					else {
						playlist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    sendErrorBroadcast(null, playlistId);
						return;
					}
					// Catches a cancel that arrived while tracks were being added and built.
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
			                
			                // AudioService gets the expanded playlist first; then currentPlaylist
			                // is replaced and the broadcast is sent.
			                AudioService.onPlaylistExpanded(playlist);
			                
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
							
							// Saving runs after the expanded broadcast, so listeners see EXPANDED
							// before the status moves to SAVING and then to SAVED or ERROR_SAVING.
							if (save) {
								savePlaylist(playlist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
	                        sendErrorBroadcast(null, playlistId);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    sendErrorBroadcast(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
				}
			}
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none set this ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
		}
	}
    
    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches the
     * running request at once instead of waiting behind it. The cancel intent is still passed on
     * and later reaches onHandleIntent, where nothing happens.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // The fields are copied to locals once, since the worker thread may replace them
                // between the null check and the call.
                Playlist.PlaylistLoader loader2 = loader;
                if (loader2 != null) {
                    loader2.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                Playlist.PlaylistExpander currentExpander = expander;
                if (currentExpander != null) {
                    currentExpander.cancel();
                }
                // stopSelf without a start id stops the service, which leads to onDestroy.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
