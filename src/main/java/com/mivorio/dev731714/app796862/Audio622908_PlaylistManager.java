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
 * An {@link IntentService} subclass that loads, expands and saves a Playlist
 * on a separate handler thread.
 * <p/>
 * - It is intended for use with one Playlist at a time.
 * - A Playlist must be loaded before expanding or saving.
 * - The component calling PlaylistManager keeps track of the loaded Playlist
 *   and of the status through the static methods of PlaylistManager.
 */
public class Audio622908_PlaylistManager extends IntentService {
	/**
	 * Static so the playlist outlives each service instance. An IntentService stops once its queue
	 * drains, and callers read the playlist back through getLoadedPlaylist(). Expand and save both
	 * require that a load has set it first.
	 */
	private static Playlist loadedPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Always change this through setStatus(), so the in-memory value used in broadcasts and the
	 * persisted value read by readStatus() stay equal.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio622908_PlaylistManager() {
		super("Audio622908_PlaylistManager");
	}
	
	/**
	 * Create an intent for loading a playlist. A max age of 0 accepts a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Audio622908_PlaylistManager.ACTION_LOAD, null, context, Audio622908_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An explicit 0 overrides the one-day default in onHandleIntent, and loadPlaylist skips
		// the age check when the max age is 0 or less.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	
		return intent;
	}

	/**
	 * Handles the load, expand, save and cancel actions, one request at a time,
	 * on the worker thread of the IntentService.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		Intent broadcastIntent = null;
		
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is 1000 * 60 * 60 * 24 = 86,400,000 ms,
				// which is one day. The long literals keep the product in long arithmetic.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);
				
				// A null or empty filename fails before any loader is created. When the name is
				// null, the error broadcast carries no filename extra.
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// Returns null for cancelled, stale, not found and I/O error alike. The status it
				// leaves behind is what the NOT_LOADED broadcast reports.
				Playlist thePl = this.loadPlaylist(filename, maxAgeMillisecs);

				// If the user canceled the request, then don't do anything.
				if (cancelled
						|| ((loader != null) && loader.isCancelled()) 
						|| ((expander != null) && expander.isCancelled()))
				{
					// Cancellation wins over whatever loadPlaylist set, even FRESH, so a playlist
					// read before the cancel is never published.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (thePl != null) {
					if (thePl != null) {
						// Create a message to tell observers that the loading is done.
						// Put the ID of the loaded Playlist into the extra data.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This replaces the static loaded playlist, which is the one that later
						// expand and save requests will use.
						this.loadedPlaylist = thePl;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					return;
				}
				
				// Create a message to tell observers that the playlist was not
				// loaded. Put the status (a string representation of an enum)
				// and the name of the playlist file into the extra data.
				broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Receivers turn this name back into an enum with PlaylistStatus.valueOf. It is
				// normally STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);

				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				// Expand the playlist
				setStatus(PlaylistStatus.EXPANDING);
				Playlist thePl = null;
				// Expanding only works on a playlist from an earlier load; without one,
				// ERROR_EXPANDING is broadcast with neither filename nor id.
				Playlist expandedPlaylist = loadedPlaylist;
				String playlistId;
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				String filename;
				boolean saveAfterExpanding = false;
				
				if (expandedPlaylist != null) {
					playlistId = expandedPlaylist.id;
					// Callers must supply all four array ids. 0 is never a valid resource id, so
					// getStringArray cannot resolve it.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// This needs both the flag and a non-empty name. A null filename still passes
					// this test and is then rejected by savePlaylist with ERROR_SAVING.
					saveAfterExpanding = (!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// If the user canceled the request, then don't do anything.
					if (cancelled) {
						// Tell observers that the expanding was canceled.
						// Put the status (a string representation of an enum) and the ID
						// of the playlist into the extra data.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylist.id);
						return;
					}
					else {
						// Expand the streams in this playlist
						if (expandedPlaylist != null) {
							Resources resources = getResources();
							
							if (resources != null) {
								// The expander is kept in a field so that a cancel arriving on the
								// main thread during addTracks() can reach it.
								this.expander = new Playlist.PlaylistExpander(expandedPlaylist.id, expandedPlaylist.title);
								
								if (this.expander != null) {
									final String[] theFiles = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);

									// The PlaylistExpander constructor takes only id and title, so the rest
									// of the metadata is copied over by hand.
									this.expander.folder = expandedPlaylist.folder;
									this.expander.loadMode = expandedPlaylist.loadMode;
									this.expander.shuffleMode = expandedPlaylist.shuffleMode;
									this.expander.repeatMode = expandedPlaylist.repeatMode;
									thePl = expander.addTracks(theFiles, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
				}
				else {
					// Tell observers that there was no loaded playlist to expand.
					// Put the status (a string representation of an enum) into the extra data.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// The expander may be cancelled from the main thread while addTracks() runs. This
				// check comes before publishing, so a cancelled result never replaces the loaded
				// playlist.
				if ((this.expander != null) && this.expander.isCancelled()) {
					// Tell observers that the expanding was canceled.
					// Put the status (a string representation of an enum) and the ID
					// of the playlist into the extra data.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (thePl != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(thePl);

					if (thePl != null) {
						// Create a message to tell observers that the expanding is done.
						// Put the ID of the expanded Playlist into the extra data.
						broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the loaded one, so a later ACTION_SAVE
						// writes the expanded version.
						loadedPlaylist = thePl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, thePl.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding) {
						// Saving starts only after the EXPANDED broadcast, moving the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						this.savePlaylist(thePl, filename);
					}
				}
				else {
					// Tell observers that there was an error expanding the playlist.
					// Put the status (a string representation of an enum) and the ID
					// of the playlist into the extra data.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}

				return;
			}

			if (ACTION_SAVE.equals(action)) {
				// Save the loaded playlist
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlistToSave = this.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing loaded playlist or filename is reported as ERROR_SAVING inside
				// savePlaylist.
				this.savePlaylist(playlistToSave, filename);
				return;
			}

			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is already done in onStartCommand().
			}
		}
	}
	
	/**
	 * Broadcasts SAVED only when save() returns normally. A null input or any IOException ends in
	 * ERROR_SAVING carrying the filename.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		if ((playlistToSave == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// The loader is kept in a field so that a cancel or onDestroy can mark it cancelled.
		this.loader = new Playlist.PlaylistLoader(playlistToSave);
		
		if (this.loader != null) {
			// Save the playlist.
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastSaved(String filename) {
		// Create a message to tell observers that the saving is done.
		// Put the name of the file under which the playlist was saved
		// into the extra data.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			// onHandleIntent() may still be busy with another request,
			// so do the cancel immediately, on the main thread.
			this.cancelled = true;
	
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if (this.expander != null) {
				this.expander.cancel();
			}
			
			// Stopping leads to onDestroy, which also cancels any pending or running loader or
			// Expander.
			stopSelf();
		}
	
		// The cancel intent is still queued, and it reaches onHandleIntent, which does nothing for
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Status is read when the broadcast is sent, so callers set it first. Filename and id extras
	 * appear only when non-null, so receivers must treat them as optional.
	 */
	private void broadcastError(String filename, String playlistId) { 
		// Create a message to tell observers that there was an error loading,
		// expanding or saving the playlist. Put the status (a string
		// representation of an enum), the name of the playlist file and the
		// ID of the playlist into the extra data.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Load a Playlist from a file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist thePl = null;

		this.loader = new Playlist.PlaylistLoader();
		
		if (this.loader != null) {
			try {
				// The time is taken before load() so that reading the file does not add to the
				// measured age.
				long now = System.currentTimeMillis();
				// load() may throw FileNotFoundException. It is a subclass of IOException, so its
				// catch must stay first for NOT_FOUND to be set.
				this.loader.load(this, filename);
				
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					return null;
				}

				final long ageMillisecs = (now - this.loader.timestamp);

				// A saved playlist older than the maximum age is stale.
				if ((maxAgeMillisecs > 0) && ((ageMillisecs < 0) || (ageMillisecs > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Make a new Playlist
				thePl = this.loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(thePl);
			}
			catch (FileNotFoundException fnfe) {
				// There is no saved playlist file.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			// This is non-null only on the FRESH path.
			return thePl;
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every change is committed synchronously, so other components can follow progress through
		// readStatus() without binding to the service.
		saveStatus(SETTING_STATUS, status);
	}
	
	private void saveStatus(String statusProperty, PlaylistStatus status) {
		// This must match the name used in readStatus().
		final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager";
		SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			
			if (editor != null) {
				editor.putString(statusProperty, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing is stored. A stored value must be an exact PlaylistStatus
	 * constant name, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager";
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);

		if (sharedPreferences != null) {
			if (sharedPreferences.contains(SETTING_STATUS)) {
				status = PlaylistStatus.valueOf(sharedPreferences.getString(SETTING_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}
	
	public static String getPrefix() {
		// Unlike the status preferences name, this one ends with a dot.
		return PREFS_NAME;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as loading.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as saving.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// This is set before any request is delivered, so every broadcast in this class has a
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any unfinished loading or expanding.
		if (this.status != PlaylistStatus.SAVING) {
			if ((this.loader != null) && (this.loader.isPending() || this.loader.isRunning())) {
				this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	/**
	 * This is the key inside the PlaylistManager preferences file.
	 */
	private static final String SETTING_STATUS = "STATUS";
	
	static final String PREFS_NAME = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.";
	
	static final String ACTION_LOAD = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.CANCEL";
	
    static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
	
    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.ERROR";
}
