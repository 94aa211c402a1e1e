/*
 * Runs playlist work on the IntentService worker thread, one intent at a time, and reports each
 * outcome by local broadcast. onHandleIntent dispatches on the action: LOAD reads a file through a
 * PlaylistLoader and checks its age, EXPAND adds tracks from string-array resources to the held
 * playlist through a PlaylistExpander, and SAVE writes the held playlist to a file. The current
 * playlist sits in a static field that outlives each service instance, so EXPAND and SAVE need an
 * earlier successful LOAD or a setSharedPlaylist call. Every setStatus call also writes the status
 * to SharedPreferences, so readStatus and the isX helpers can check progress from other
 * components. Cancel requests arrive on the main thread through onStartCommand and flag whichever
 * loader or expander the worker is using.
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

public class Audio622878_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; all results go through it, so only receivers in this process see them.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the worker thread and read on the main thread in onDestroy; its name() is copied
	 * into error and not-loaded broadcasts, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Builds an explicit LOAD intent for this service; without the max-age extra, onHandleIntent
	 * would apply a default of one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent i = new Intent(ACTION_LOAD, null, context, Audio622878_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 disables the staleness check
        return i;
    }
		
    /**
     * PREFIX names actions and broadcasts, EXTRA_PREFIX names extras and differs from it, so
     * receivers should match keys through these constants rather than rebuild them.
     */
    private static final String PREFIX = "com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.";
    private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622878.PlaylistManager";
	/**
	 * Lets other code build or match the action and broadcast names.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
	
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    /**
     * Error broadcasts carry EXTRA_STATUS and, when known, EXTRA_FILENAME or EXTRA_PLAYLIST_ID.
     */
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";    
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Each must name an existing string-array resource; an absent extra is read as 0.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID"; 
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Has effect only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
        
    /**
     * Set only by a CANCEL request and never cleared, so any later LOAD or EXPAND handled by this
     * instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Replaced on each load and each save; the main thread reaches these through onDestroy and
     * CANCEL while the worker may be using them.
     */
    private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static and therefore kept across service instances, because an IntentService stops itself
	 * once its queue is empty.
	 */
	private static Playlist sharedPlaylist;
	
    public Audio622878_PlaylistManager() {
        // The string names the worker thread.
        super("Audio622878_PlaylistManager");
    }    
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
    	// A running save is left alone so the file write can finish; only a load is cancelled,
    	// while an expander is cancelled in any state.
    	if (status != PlaylistStatus.SAVING && loader != null &&
    		(loader.isRunning() || loader.isPending())) {
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
		super.onDestroy();
	}

	/**
     * @see android.app.IntentService#onStartCommand(Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here because onStartCommand runs on the main thread at once, whereas
        // onHandleIntent would only see it after the current long load or expand finished; the
        // intent is still passed to super, which queues it and reaches the empty CANCEL branch.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * @see android.app.IntentService#onHandleIntent(Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	String action;
        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra a file older than 86400000 ms, one day, is reported as STALE.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; with a null
                // filename the error broadcast has no EXTRA_FILENAME.
                if (filename != null && !"".equals(filename)) {
                	Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	                // Cancellation is checked before the result, so a playlist read just before a
	                // cancel is still reported as CANCELLED_LOADING; an expander left cancelled by
	                // an earlier EXPAND on this instance has the same effect.
	                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
	                	setStatus(PlaylistStatus.CANCELLED_LOADING);
	                	broadcastError(filename, null);
	                }
	                else if (playlist != null) {
                        if (playlist != null) {
                        	Intent i = new Intent();
    	    				i.setAction(BROADCAST_PLAYLIST_LOADED);
    	    				i.addCategory(Intent.CATEGORY_DEFAULT);
    	    				// The shared playlist is replaced before the broadcast so receivers
    	    				// calling getSharedPlaylist see the new one.
    	    				sharedPlaylist = playlist;
    	    				i.putExtra(EXTRA_FILENAME, filename);
    	    				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    	    				broadcastManager.sendBroadcast(i);
                        }
	                }
	                else {
	                	Intent i = new Intent();
	    				i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
	    				i.addCategory(Intent.CATEGORY_DEFAULT);
	    				// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
	    				// It is ERROR_LOADING also when the loader failed without throwing.
	    				i.putExtra(EXTRA_STATUS, status.name());
	    				i.putExtra(EXTRA_FILENAME, filename);
	    				broadcastManager.sendBroadcast(i);
	                }
                }
                else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
            	// Expansion works on the playlist already held in memory and reads no file.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = sharedPlaylist;
                if (playlist != null) {
	                String playlistId = playlist.id; 
	                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); 
	                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

	                String savefile = intent.getStringExtra(EXTRA_FILENAME);
                	// A null filename is not equal to the empty string, so doSave can stay true;
                	// e.g. no EXTRA_FILENAME with SAVE_AFTER_EXPANDING true reaches savePlaylist
                	// with null and ends in ERROR_SAVING.
                	boolean doSave = !"".equals(savefile);
                	if (doSave) {
                		doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                	}
	                
	                Playlist returnedPlaylist = null;
	                
	                // A cancel that arrived before expansion returns here without creating an
	                // expander.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlist.id);
	                	return;
	                }
	                else {
                        if (playlist != null) {
        	                Resources res = getResources();
        	                
                            if (res != null) {
                            	// Stored in the field before addTracks runs so a CANCEL arriving
                            	// meanwhile can reach it through cancel().
                            	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) { 
                    			String[] files = res.getStringArray(filesResId);
                    			String[] titles = res.getStringArray(titlesResId);
                    			String[] descriptions = res.getStringArray(descriptionsResId);
                    			String[] trackTypes = res.getStringArray(trackTypesResId);
                    			// Copies folder and the load, shuffle and repeat modes so the
                    			// built playlist keeps the settings of the one it extends.
                    			this.expander.folder = playlist.folder;
                    			this.expander.loadMode = playlist.loadMode;
                    			this.expander.shuffleMode = playlist.shuffleMode;
                    			this.expander.repeatMode = playlist.repeatMode;
                    			returnedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        	}
                            }
                        }
	                }
	                
	                // A cancelled expander wins over a built playlist, mirroring the LOAD branch.
	                if (this.expander != null && this.expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
	                else if (returnedPlaylist != null) {
	                	setStatus(PlaylistStatus.EXPANDED);
	                	// Receives the expanded playlist.
	                	AudioService.onPlaylistExpanded(returnedPlaylist);
	                	playlist = returnedPlaylist;
	                    if (playlist != null) {
	                    	Intent i = new Intent();
		    				i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    				i.addCategory(Intent.CATEGORY_DEFAULT);
		    				// The expanded playlist replaces the shared one before the broadcast,
		    				// so a later SAVE writes the expanded version.
		    				sharedPlaylist = playlist;
		    				i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		    				broadcastManager.sendBroadcast(i);
	                    }
	    				// Saving runs after the EXPANDED broadcast, so receivers see EXPANDED
	    				// first and then SAVED or an ERROR_SAVING error.
	    				if (doSave) {
	    					savePlaylist(playlist, savefile);
	    				}
	                }
	                else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                	broadcastError(null, playlistId);
	                }
                }
                else {
                	// With no shared playlist the error carries neither filename nor playlist id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever is shared now; a null playlist or empty filename ends in
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist, filename);
            }   
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Needs a non-null playlist and a non-empty filename; any other input, or an IOException while
     * writing, sets ERROR_SAVING and broadcasts an error with the filename. The loader field is
     * replaced by one wrapping the playlist, and status is SAVING during the write, which is what
     * keeps onDestroy from cancelling it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean error = false;
    	if (playlist != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		loader = new Playlist.PlaylistLoader(playlist);
    		if (loader != null) {
    			try {
					loader.save(this, filename);
		    		setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
    		}
    	}
    	else {
    		error = true;
    	}
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);    		
    	}
    }
    
    /**
     * Returns the playlist only when the load succeeded and is fresh enough; otherwise it returns
     * null and the status says why (ERROR_LOADING, STALE or NOT_FOUND).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
                if (loader.isCancelled() || loader.isFailed()) {
                	// nothing to read
                	setStatus(PlaylistStatus.ERROR_LOADING);
                }
                else {
                	// With maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age
                	// 90000000 exceeds the limit and the result is STALE; a timestamp in the
                	// future gives a negative age, which is also STALE while the check is on.
                	long age = now - loader.timestamp;
                	if (maxAgeMillis > 0L &&
                		(age < 0L || age > maxAgeMillis)) {
    					setStatus(PlaylistStatus.STALE);                		
                	}
                	else {
                		playlist = loader.getPlaylist(this);
                		setStatus(PlaylistStatus.FRESH);
                		// The service is told about the playlist only after the status is FRESH.
                		AudioService.onPlaylistLoaded(playlist);
                	}
                }
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
    }
    
    /**
     * Status is always set through here so the in-memory value and the stored one stay the same.
     */
    private void setStatus(PlaylistStatus s) {
    	this.status = s;
    	
    	// also save status to prefs
    	saveStatus(PREF_STATUS, s);
    }
    
    private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);    	
    }
    
    private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);    	    	
    }
    
    
    ////
    
    private void saveStatus(String key, PlaylistStatus s) {
        // Mode 0 is MODE_PRIVATE; commit writes synchronously on the worker thread, so a
        // readStatus after setStatus returns sees the new value.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, 0);
		if (pref != null) {
		    SharedPreferences.Editor editor = pref.edit();
		    if (editor != null) {
				editor.putString(key, s.name());
	            editor.commit();
		    }
		}
    }
    
    /**
     * Returns UNKNOWN when no status was ever stored; a stored name must match a PlaylistStatus
     * constant for valueOf to accept it.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, 0);
        if (pref != null && pref.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    /**
     * Reports true while a load or an expand is under way.
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.LOADING || 
    			currentStatus == PlaylistStatus.EXPANDING);
    			
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Reports true for SAVING and also for EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus currentStatus = readStatus(context);
    	return (currentStatus == PlaylistStatus.SAVING ||
    			currentStatus == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    /**
     * Lets callers supply the playlist that EXPAND and SAVE act on without a LOAD.
     */
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
}
