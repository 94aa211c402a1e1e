/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast whose action starts with the shared prefix.
 * The last loaded or expanded playlist is kept in a static field, so a later save or expand intent
 * works on whatever an earlier load left there. Each step writes its status both to a volatile
 * field and to shared preferences under "STATUS", which the static readStatus helpers read from
 * any context. A cancel intent is acted on in onStartCommand on the main thread, where it sets a
 * flag and marks the current loader or expander cancelled. onHandleIntent checks those markers
 * once loading or expanding returns.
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
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio622890_PlaylistManager extends IntentService {

	// Constants for action types
	private static final String ACTION_PREFIX = getActionPrefix();
	/**
	 * Each action is the shared prefix plus a suffix; intents built for this service and the
	 * dispatch in onHandleIntent compare against these exact strings.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX +"action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX +"action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX +"action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX +"action.CANCEL";
	/**
	 * Preferences file shared by storeStatus and readStatus; both must use this same name for
	 * status reads to see the writes.
	 */
	private static final String MY_PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622890.PlaylistManager";

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, so volatile is
     * needed for the worker to see the change.
     */
    private volatile boolean cancelled;
    /**
     * Holds whichever loader ran last, for a load or for a save, because savePlaylist reuses this
     * field; this is why onDestroy checks the status before cancelling it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so the playlist outlives this service instance, which stops once its queue is empty;
	 * the next intent may run in a new instance.
	 */
	private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;


    /**
	 * Creates an intent that asks this service to load the playlist
	 * at the given path, whatever its age.
	 *
	 * @see IntentService
	 */
    static Intent createLoadIntent(Context context, String playlistPath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio622890_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", playlistPath);
		// A max age of 0 makes loadPlaylist skip its age check, so the file is accepted whatever
		// its timestamp; without this extra the default is 86400000 ms (one day).
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }

	public Audio622890_PlaylistManager() {
		// The name given to IntentService is used for its worker thread.
		super("Audio622890_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper relies on this manager, and IntentService runs onCreate before
		// any onHandleIntent call.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
	    // Acting here rather than in onHandleIntent lets a cancel take effect while the worker is
	    // still busy, instead of waiting behind queued intents.
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	            if (loader != null) {
	            	// Cancel the loader
	            	loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	            }
	            if (expander != null) {
	            	// Cancel the expander
	            	expander.cancel();
	            }
	            stopSelf();
	        }
        }
	    return super.onStartCommand(intent, flags, startId);
    }

	@Override
	public void onDestroy() {
		// While a save is running, loader holds the save loader, so it is left alone and the write
		// can finish.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				// Cancel the loader
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			// Cancel the expander
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
        Playlist playlist = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	this.updateStatus(PlaylistStatus.LOADING);
            	String playlistPath = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            	long maxAge = intent.getLongExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	// A missing or empty path fails before any loader is created; the error broadcast
            	// then carries only the status.
            	if (playlistPath == null || "".equals(playlistPath)) {
            		this.updateStatus(PlaylistStatus.ERROR_LOADING);
            		sendErrorBroadcast(playlistPath, null);
            		return;
            	}
				// Returns null on cancellation, failure, a stale file, a missing file or an I/O
				// error; the status field tells which of these happened.
				playlist = loadPlaylist(playlistPath, maxAge);
	            // Loading has finished; report a cancellation if one was requested.
	            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(playlistPath, null);
					return;
	            }

				// Report that no playlist could be loaded.
            	if (playlist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction(
							ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra carries what loadPlaylist left, for example STALE or
					// NOT_FOUND, so receivers can tell the reason.
					broadcast.putExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS",
							status.name());
					broadcast.putExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
							playlistPath);
					broadcastManager.sendBroadcast(broadcast);
					return;
            	}
            	// Send a broadcast to indicate that the playlist has been loaded.
            	if (playlist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(
							ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before sending, so a receiver that calls
					// getLoadedPlaylist gets this playlist; the broadcast itself carries only its
					// id.
					Audio622890_PlaylistManager.loadedPlaylist = playlist;
					broadcast.putExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
							playlistPath);
					broadcast.putExtra(
							"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
							playlist.id);
					broadcastManager.sendBroadcast(broadcast);
            	}
            	
            } else if (ACTION_SAVE.equals(action)) {
            	this.updateStatus(PlaylistStatus.SAVING);
            	String playlistPath = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
				// Saves the static playlist, not anything in the intent; a null playlist or an
				// empty path makes savePlaylist report ERROR_SAVING.
				savePlaylist(Audio622890_PlaylistManager.loadedPlaylist, playlistPath);
            	
			} else if (ACTION_EXPAND.equals(action)) {
            	// Expand the loaded playlist using the file, title, description and
            	// track type arrays from the resources.  If a filename is given and
            	// saving was requested, also save the resulting playlist.
            	this.updateStatus(PlaylistStatus.EXPANDING);
				playlist = Audio622890_PlaylistManager.loadedPlaylist;
				// Expanding needs an earlier load or a setLoadedPlaylist call to have filled the
				// static field.
				if (playlist == null) {
					this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}
				String playlistId = playlist.id;
            	// A missing extra yields 0, which is passed as is to getStringArray below.
            	int filesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", 0);
            	int titlesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", 0);
            	int descriptionsResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            	int trackTypesResId = intent.getIntExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            	String playlistPath = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME");
            	// Only an empty string disables saving; a null path with the flag set gives true,
            	// and savePlaylist then reports ERROR_SAVING.
            	boolean savePlaylist = (!"".equals(playlistPath) && intent.getBooleanExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
            	if (cancelled) {
                	this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null,playlist.id);
            		playlist = null;
                	return;
            	} else if (playlist != null) {
            		Resources res = this.getResources();
            		if (res != null) {
		            	// The expander copies id and title, then folder and modes below, so the
		            	// built playlist keeps the original's settings with the resource tracks
		            	// added.
		            	expander = new Playlist.PlaylistExpander(
		            			playlist.id,
		            			playlist.title);
		            	if (expander != null) {
		            		String[] filenames = res.getStringArray(filesResId);
		            		String[] titles = res.getStringArray(titlesResId);
		            		String[] descriptions = res.getStringArray(descriptionsResId);
		            		String[] trackTypes = res.getStringArray(trackTypesResId);
		            		expander.folder = playlist.folder;
		            		expander.loadMode = playlist.loadMode;
		            		expander.shuffleMode = playlist.shuffleMode;
		            		expander.repeatMode = playlist.repeatMode;
		            		playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
		            	} else {
		            		playlist = null;
		            	}
            		} else {
            			playlist = null;
            		}
            	}

            	// The expander was cancelled.
            	if (expander != null && expander.isCancelled()) {
                	this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                	sendErrorBroadcast(null,playlistId);
            	} else if (playlist != null) {
                	this.updateStatus(PlaylistStatus.EXPANDED);
                	// Receives the expanded playlist; loadedPlaylist is replaced only below.
                	AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(
								ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						Audio622890_PlaylistManager.loadedPlaylist = playlist;
						broadcast.putExtra(
								"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the EXPANDED broadcast, so receivers get the expansion
					// before any save status.
					if (savePlaylist) {
                    	savePlaylist(playlist, playlistPath);
                    }
				} else {
                	this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                	sendErrorBroadcast(null, playlistId);
				}
            
			} else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
	}

	static void setLoadedPlaylist(Playlist newLoadedPlaylist) { loadedPlaylist = newLoadedPlaylist;}

	static Playlist getLoadedPlaylist() { return loadedPlaylist;}

    /**
     * Ends with a dot, so ACTION_LOAD becomes
     * "com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.action.LOAD".
     */
    public static String getActionPrefix() {
		return "com.mivorio.dev731714.app796862.Audio622890.PlaylistManager" +".";
	}

	private Playlist loadPlaylist(String fullPathAndFileName,
    		long maxAge) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
        long now, age;
    	if (loader != null) {
    		try {
	            // The time is taken before loading, so the age is measured from when the load
	            // began.
	            now = System.currentTimeMillis();
	            loader.load(this, fullPathAndFileName);
    			if (loader.isCancelled())
					// Load was cancelled
        			return null;
    			if (loader.isFailed())
    				// Load failed
    				return null;
	            // Example: maxAge 86400000 and a timestamp 90000000 ms before now gives age
	            // 90000000 > maxAge, so STALE and null; a timestamp in the future gives a negative
	            // age and is treated as stale too.
	            age = now - loader.timestamp;
	            if (maxAge > 0 && (age < 0 || age > maxAge)) {
						// Loaded file is too old
					updateStatus(PlaylistStatus.STALE);
					return null;
	            }
	            playlist = loader.getPlaylist(this);
    			this.updateStatus(PlaylistStatus.FRESH);
    			// AudioService is notified only for a fresh playlist, never on the early null
    			// returns.
    			AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException fnf) {
    			this.updateStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
				e.printStackTrace();
    			this.updateStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

	/**
	 * Returns UNKNOWN when no status was ever stored; Enum.valueOf throws if the stored text is
	 * not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusCode = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(MY_PREFS_NAME, 0);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String myStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				statusCode = PlaylistStatus.valueOf(myStatus);
			}
		}
		return statusCode;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return (ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus ps = readStatus(context);
		return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
	}

	/**
	 * The field and the preference are updated together, so broadcasts and readStatus agree.
	 */
	private void updateStatus(PlaylistStatus newStatus) {
		status = newStatus;
		storeStatus("STATUS", status);
	}

	private void storeStatus(String key, PlaylistStatus value) {
    	SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, 0);
    	if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so a readStatus call right after sees the new
				// value.
				editor.commit();
			}
    	}
	}
	
	private void savePlaylist(Playlist playlist, String playlistPath) {
    	if (playlist == null || playlistPath == null || "".equals(playlistPath)) {
        	this.updateStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(playlistPath, null);
    		return;
    	}
    	this.updateStatus(PlaylistStatus.SAVING);
    	// Replaces the loader field, which onDestroy guards by checking for SAVING.
    	loader = new Playlist.PlaylistLoader(playlist);
    	if (loader != null) {
	    	try {
				loader.save(this, playlistPath);
        		// We were able to save the file.
        		this.updateStatus(PlaylistStatus.SAVED);
        		// The early return means the error path below runs only when save threw.
        		sendPlaylistSavedBroadcast(playlistPath);
        		return;
			} catch (IOException e) {
				e.printStackTrace();
			}
        	// We were not able to save the file.
        	this.updateStatus(PlaylistStatus.ERROR_SAVING);
        	sendErrorBroadcast(playlistPath, null);
    	}
	}
	
	/**
	 * The status is always included; filename and playlist id are added only when non-null.
	 */
	private void sendErrorBroadcast(String playlistPath, String parentId) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				ACTION_PREFIX +"broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS", status.name());
		if (playlistPath != null)
			broadcast.putExtra(
					"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
					playlistPath);
		if (parentId != null)
			broadcast.putExtra(
					"com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID",
					parentId);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void sendPlaylistSavedBroadcast(String playlistPath) {
		Intent broadcast = new Intent();
		broadcast.setAction(
				ACTION_PREFIX +"broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(
				"com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
				playlistPath);
		broadcastManager.sendBroadcast(broadcast);
	}

}
