/*
 * A background IntentService that loads, expands and saves the app's single current playlist, one
 * queued intent at a time on its worker thread. Each step records its progress through setStatus.
 * That writes a volatile field and also stores the status in SharedPreferences under "STATUS", so
 * the static readStatus, isLoading, isExpanding and isSaving helpers can query it without a
 * service instance. Results go out as local broadcasts, and AudioService is told about each loaded
 * or expanded playlist. EXPAND and SAVE work on the static currentPlaylist, so a LOAD or
 * setCurrentPlaylist call has to supply it first. CANCEL is caught in onStartCommand, which sets
 * flags that the worker checks.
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

public class Audio622883_PlaylistManager extends IntentService {
	private static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.action.SAVE";

	private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager";

	private static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Written on the worker thread and read in onDestroy, hence volatile; broadcastError and the
	 * NOT_LOADED broadcast report whatever value was set last.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loadTask;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set only by a CANCEL intent and never reset, so every later LOAD or EXPAND handled by this
	 * same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives each service instance; LOAD and EXPAND replace it only on success,
	 * and EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;
	private static final String BROADCAST_PLAYLIST_SAVED  = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
	 * stored text is not the name of a PlaylistStatus constant, which saveStatus avoids by storing
	 * name().
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			String status = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}
    public Audio622883_PlaylistManager() {    	
        super("Audio622883_PlaylistManager");
    }

    /** 
     * @return an Intent that can be used to start this service to LOAD a playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio622883_PlaylistManager.class);        
        loadIntent.putExtra(EXTRA_FILENAME, filename);     
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Don't check age, always reload
        return loadIntent;
    }

    /**
     * Matches the start of the action, broadcast and prefs-name strings, but not the extra keys,
     * which lack the Audio622883 segment.
     */
    public static String getPrefix() {
    	return "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel no
	 * status is set here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist loadedPlaylist = null;
        loadTask = new Playlist.PlaylistLoader(); 
        if(loadTask != null) {  		 
        	try {
        		// The start time is taken before loading, so age is measured from the request
        		// rather than from when reading finished.
        		long startTimeMillis = System.currentTimeMillis();        		
        		loadTask.load(this, filename);
        		if(loadTask.isCancelled() == false && loadTask.isFailed() == false) {
	        		long fileTimeMillis = loadTask.timestamp;
	        		long ageMillis = startTimeMillis - fileTimeMillis;
	        		// Example: maxAge 86,400,000 and a file timestamp two days before the start
	        		// give ageMillis 172,800,000, which is too old, so the status becomes STALE. A
	        		// timestamp in the future gives a negative age and is also STALE, while maxAge
	        		// 0 skips the test.
	        		if(maxAgeMilliSecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMilliSecs)) {
	        			setStatus(PlaylistStatus.STALE);
	    				return loadedPlaylist; // Don't actually load the playlist, it's too old	        			
	        		}        		
	        		loadedPlaylist = loadTask.getPlaylist(this);
	        		setStatus(PlaylistStatus.FRESH);
	        		// AudioService hears of the playlist before onHandleIntent replaces
	        		// currentPlaylist and broadcasts.
	        		AudioService.onPlaylistLoaded(loadedPlaylist);
	        		
        		} else if(loadTask.isCancelled() == false) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        		}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}        	
        }
		return loadedPlaylist;
	}

	/**
	 * Callers set the failure status first, because the status extra is read from the field here;
	 * filename and id are only added when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {    	
    	final Intent intent = new Intent();    	
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	private static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.broadcast.ERROR";
	private static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Like isLoading and isSaving, this reads the stored status, which keeps its last value
		// after the service has finished.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast method depends on this; the framework calls onCreate before
        // onStartCommand or onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	// Cancel any long-running tasks
	@Override
	public void onDestroy() {
		
		// While saving, loadTask holds the saver created in savePlaylist, so its state is left
		// alone here.
		if(status != PlaylistStatus.SAVING) {
			if(loadTask != null && (loadTask.isPending() || loadTask.isRunning())) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expandTask != null && (expandTask.isPending() || expandTask.isRunning())) {
			expandTask.cancel();
		}
		super.onDestroy();
	}
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String BROADCAST_PLAYLIST_LOADED  = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED  = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Each action first stores an in-progress status, so the static status helpers see the work as
	 * it starts.
	 */
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist expandedPlaylist = null;
            int filesResId;
            String[] filenames;
            int titlesResId;
            String[] titles;
            int descriptionsResId;
    		String[] descriptions;
    		int trackTypesResId;
    		String[] trackTypes;
    		boolean savePlaylistAfterExpanding = false;
    		String filename = "";
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is used only when the intent has
                // no age extra.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24L * 60*60 * 1000);
        		expandedPlaylist = null;
        		// A null or empty name fails at once, without creating a loader.
        		if(filename == null || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
        			broadcastError(filename, null);
        		} else {		
        			expandedPlaylist = loadPlaylist(filename, maxAgeMilliSecs);
        			// Any of the three signals wins over the load result, including a cancelled
        			// expandTask left by an earlier EXPAND in this instance.
        			if(cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {            
        				setStatus(PlaylistStatus.CANCELLED_LOADING);
        				broadcastError(filename, null);
        			} else {
        				// NOT_LOADED covers STALE, NOT_FOUND and ERROR_LOADING, which receivers
        				// tell apart by the status extra.
        				Intent i = expandedPlaylist != null ? new Intent(BROADCAST_PLAYLIST_LOADED) : new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
        				i.addCategory(Intent.CATEGORY_DEFAULT);
        				if(i.getAction() == BROADCAST_PLAYLIST_LOADED) {
        					// Set the current playlist            
        					currentPlaylist = expandedPlaylist;
        					i.putExtra(EXTRA_FILENAME, filename);
        					if(expandedPlaylist != null) i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        				} else {
        					i.putExtra(EXTRA_STATUS, status.name());
        					i.putExtra(EXTRA_FILENAME, filename);
        				}
        				broadcaster.sendBroadcast(i);
        			}
        		}    		        		
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);        		
        		Playlist playlist = getCurrentPlaylist();
        		String playlistId = null;
        		expandedPlaylist = null;        		
        		if(playlist != null) {
        			playlistId = playlist.id;        			
    				// All four resource ids must be supplied; with the default 0, getStringArray
    				// throws Resources.NotFoundException, which is not caught here.
    				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			filename = intent.getStringExtra(EXTRA_FILENAME);
        			// A save is requested only when the flag is set and the name is not ""; a null
        			// name still passes this test and then ends as ERROR_SAVING in savePlaylist.
        			savePlaylistAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        			// A cancel that came in before building returns early and leaves
        			// currentPlaylist unchanged.
        			if(cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        				return;
        			} else {
            				Resources resources = getResources();
            				if(resources != null) {
	        					// The new playlist keeps the source id and title, and the copied
	        					// folder and modes, so only its tracks change.
	        					expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
	        					if(expandTask != null) {
	        						filenames = resources.getStringArray(filesResId);
	        						titles = resources.getStringArray(titlesResId);
	        						descriptions = resources.getStringArray(descriptionsResId);
	        						trackTypes = resources.getStringArray(trackTypesResId);	        					
	        						expandTask.folder = playlist.folder;
	        						expandTask.loadMode = playlist.loadMode;
	        		        		expandTask.shuffleMode = playlist.shuffleMode;
	        		        		expandTask.repeatMode = playlist.repeatMode;	        			
	        		        		expandedPlaylist = expandTask.addTracks(filenames, titles, descriptions, trackTypes).build();
	        					}
	        				}
        			}
        		}
        		// No current playlist gives ERROR_EXPANDING with no id; a cancelled expander gives
        		// CANCELLED_EXPANDING; otherwise the result is EXPANDED or ERROR_EXPANDING.
        		if(playlist == null) {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        		} else if(expandTask != null && expandTask.isCancelled()) {
        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistId);
    			} else {    				
    				if(expandedPlaylist != null) {
    					setStatus(PlaylistStatus.EXPANDED);
    					// AudioService is given the expanded playlist, before currentPlaylist is
    					// replaced below.
    					AudioService.onPlaylistExpanded(expandedPlaylist);
    				} else {    					
    					setStatus(PlaylistStatus.ERROR_EXPANDING);
    	        		broadcastError(null, playlistId);
    				}  
    				if(expandedPlaylist != null) {
    					Intent i = new Intent(BROADCAST_PLAYLIST_EXPANDED);
    					i.addCategory(Intent.CATEGORY_DEFAULT);
    					// Set the current playlist            
    					currentPlaylist = expandedPlaylist;
    					i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
    					broadcaster.sendBroadcast(i);
    				}
    				if(expandedPlaylist != null && savePlaylistAfterExpanding) {
    		    		// The save runs inside this same call, so SAVING and then SAVED or
    		    		// ERROR_SAVING follow EXPANDED, and the saved broadcast comes after the
    		    		// expanded one.
    		    		savePlaylist(expandedPlaylist, filename);
    				}
    			}    				
            } else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
	    		filename = intent.getStringExtra(EXTRA_FILENAME);
	    		// Saves whatever playlist is current when this intent is handled; if there is
	    		// none, the result is ERROR_SAVING.
	    		savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancellation is handled in onStartCommand
			}
        }
    }
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The saver is stored in loadTask, so a CANCEL from onStartCommand can also mark it
			// cancelled.
			loadTask = new Playlist.PlaylistLoader(playlist);
	        if(loadTask != null) {    	        	
	        	try {
					loadTask.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
		    		broadcastPlaylistSaved(filename);
	        	} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}        	
	        }                	
		} else {				
			// A null playlist, or a null or empty filename, fails without writing, and the
			// broadcast carries the filename as given.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent = new Intent();    	
    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);    	
    	intent.putExtra(EXTRA_FILENAME, filename);    	    	
    	broadcaster.sendBroadcast(intent);			
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// commit writes synchronously, so the stored status is in place before the caller sends
		// its broadcast.
		saveStatus("STATUS", newStatus);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if(ed != null) {
				ed.putString(key, value.name());			
				ed.commit();
			}
		}		
	}

	private static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622883.PlaylistManager.action.CANCEL";

	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {        
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(loadTask != null) loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expandTask != null) expandTask.cancel();
			// stopSelf leads to onDestroy, which checks both tasks once more.
			stopSelf();
		}
	    return super.onStartCommand(intent, flags, startId);
	 }
}
