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
 * IntentService that loads, expands and saves the shared current playlist on one worker thread. It
 * publishes its status to shared preferences and its results as local broadcasts.
 */
public class Audio622931_PlaylistManager extends IntentService {
    /**
     * Common prefix for all actions and broadcasts. Also the name of the shared
     * preferences holding the status.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev731714.app796862.Audio622931.PlaylistManager";

    /**
     * Prefix for all actions.
     */
    private static final String ACTION_PREFIX_ACTION = ACTION_PREFIX + ".action.";

    /**
     * Prefix for all broadcasts.
     */
    private static final String ACTION_PREFIX_BROADCAST = ACTION_PREFIX + ".broadcast.";

    /**
     * Prefix for all extras.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";

    /**
     * Key of the status in the shared preferences.
     */
    private static final String PREF_STATUS = "STATUS";

	/**
	 * Action to load a playlist file.
	 */
    private static final String ACTION_LOAD = ACTION_PREFIX_ACTION + "LOAD";

    /**
     * Action to save the current playlist to file.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX_ACTION + "SAVE";

    /**
     * Action to expand the current playlist.
     */
    private static final String ACTION_EXPAND = ACTION_PREFIX_ACTION + "EXPAND";

    /**
     * Action to cancel any current action. This effectively stops the service.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX_ACTION + "CANCEL";

	/**
	 * Emitted after a playlist has been loaded.
	 */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_LOADED";

    /**
     * Emitted after a playlist failed to load.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX_BROADCAST + "PLAYLIST_NOT_LOADED";

    /**
     * Emitted after a playlist has been expanded.
     */
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX_BROADCAST + "PLAYLIST_EXPANDED";

    /**
     * Emitted after a playlist has been saved.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX_BROADCAST + "PLAYLIST_SAVED";

    /**
     * Emitted when an action fails or is cancelled. It carries the status name, plus the filename
     * and playlist ID when they are known.
     */
    private static final String BROADCAST_ERROR = ACTION_PREFIX_BROADCAST + "ERROR";

    /**
     * Path to the playlist file.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Whether to save the playlist after expanding.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Time after which a loaded playlist is regarded as stale, in milliseconds.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Status of this service.
     */
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Unique identifier of playlist.
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Resource IDs of the string arrays used by EXPAND. Absent extras read as 0.
     */
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Current status of this service.
	 */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set only by CANCEL in onStartCommand on the main thread and read on the worker thread, hence
     * volatile. Nothing resets it, so it stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
	
	/**
	 * Current playlist. This is set whenever a playlist is loaded or expanded.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Broadcast manager.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Used to load or save a playlist.
     */
    private volatile Playlist.PlaylistLoader loader;
	
	/**
	 * Used to expand the current playlist.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Creates a new instance of {@link Audio622931_PlaylistManager} that manages current playlist.
     */
	public Audio622931_PlaylistManager() {
		// The name is given to the worker thread.
		super("Audio622931_PlaylistManager");
	}

	/**
	 * Sets the current playlist to the given {@code aPlaylist}.
	 */
	static void setCurrentPlaylist(final Playlist aPlaylist) {
        // Static, so the playlist outlives any single service instance and is shared with every
        // caller in the process.
        currentPlaylist = aPlaylist;
	}
	/**
	 * Gets the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determines whether this service is currently expanding a playlist.
	 * 
	 * @param aInfo {@link ContextWrapper} that clients can use to retrieve
     * their shared preferences
     * @return {@code true} if this service is currently expanding a
     * playlist, {@code false} otherwise
	 * @see PlaylistStatus#EXPANDING
	 * @see PlaylistStatus
	 */
	static boolean isExpanding(final ContextWrapper aInfo) {
        return (getStatus(aInfo) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Determines whether this service is currently saving or expanding a playlist.
	 * 
	 * @param aInfo {@link ContextWrapper} that clients can use to retrieve
     * their shared preferences
     * @return {@code true} if this service is currently saving or expanding a
     * playlist, {@code false} otherwise
	 * @see PlaylistStatus#SAVING
	 * @see PlaylistStatus#EXPANDING
	 * @see PlaylistStatus
	 */
    static boolean isSavingOrExpanding(final ContextWrapper aInfo) {
        PlaylistStatus status = getStatus(aInfo);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
	
	/**
	 * Determines whether this service is currently loading or expanding a playlist.
	 * 
	 * @param aInfo {@link ContextWrapper} that clients can use to retrieve
     * their shared preferences
     * @return {@code true} if this service is currently loading or expanding a
     * playlist, {@code false} otherwise
	 * @see PlaylistStatus#LOADING
	 * @see PlaylistStatus#EXPANDING
	 * @see PlaylistStatus
	 */
    static boolean isLoadingOrExpanding(final ContextWrapper aInfo) {
        PlaylistStatus status = getStatus(aInfo);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Function for clients to call to get the current status maintained by this service.
	 * 
	 * @return the current status.
	 * 
	 * @see #putStatus(String, PlaylistStatus)
	 */
    static PlaylistStatus getStatus(final ContextWrapper aInfo) {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
        // Must use the same file name and mode as putStatus, or clients read a different file and
        // always get UNKNOWN.
        SharedPreferences lPrefs = aInfo.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (lPrefs != null) {
            if (lPrefs.contains(PREF_STATUS)) {
                // valueOf throws IllegalArgumentException if the stored string is not a
                // PlaylistStatus constant name.
                aStatus = PlaylistStatus.valueOf(lPrefs.getString(PREF_STATUS, 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
		return aStatus;
	}

	/**
	 * Constructs a load intent. A maximum age of 0 means the playlist never becomes stale.
     */
    static Intent createLoadIntent(Context aContext, String aFilename) {
        Intent aResult = new Intent(ACTION_LOAD, null, aContext, Audio622931_PlaylistManager.class);
        aResult.putExtra(EXTRA_FILENAME, aFilename);
        // Intents built here never go stale. The 24-hour default in onHandleIntent applies only to
        // LOAD intents that lack this extra.
        aResult.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return aResult;
	}

    /**
     * Returns the common prefix for all actions and broadcasts.
     */
    public static String getActionPrefix() {
        // The trailing dot lets callers append an action or broadcast suffix directly.
        return ACTION_PREFIX + ".";
    }
	
	/**
	 * Loads the given {@code aFilename} playlist into memory.
	 * Sets the status to one of {@code FRESH}, {@code STALE},
     * {@code NOT_FOUND} or {@code ERROR_LOADING}.
	 * 
	 * @param aFilename {@link String} containing the path to the playlist file
	 * @param aMaxAgeInMillisecs number of milliseconds past which the playlist
     * should be considered stale, or 0 if it never becomes stale
	 * @return the loaded {@link Playlist}, or {@code null} if none was loaded
	 * @see Playlist.PlaylistLoader
	 * @see Playlist
	 */
	private Playlist loadPlaylist(final String aFilename, long aMaxAgeInMillisecs) {
		Playlist aResult = null;

        loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
                // The time is taken before open, so time spent opening does not count toward the
                // file's age.
                long aNow = System.currentTimeMillis();

                loader.load(this, aFilename);
                // When open is cancelled or fails, the status is left as the caller set it
                // (LOADING) and null is returned.
                if (!(loader.isCancelled() || loader.isFailed())) {
					// Example: now 10,000, timestamp 4,000 and max age 5,000 give an age of 6,000,
					// so the result is STALE. A timestamp later than now gives a negative age,
					// which is also STALE unless the max age is 0 or less.
					long aAge = aNow - loader.timestamp;
					if (aMaxAgeInMillisecs <= 0
                            || (aAge >= 0 && aAge <= aMaxAgeInMillisecs)) {
                        aResult = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(aResult);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException aFileNotFoundException) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException aIOException) {
				aIOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			};
		}
		return aResult;
	}
	
	/**
	 * Saves the given {@code aPlaylist} into a playlist file whose name
     * is given by {@code aFilename}.
	 * Sets the status to either {@code SAVED} or {@code ERROR_SAVING}.
	 * 
	 * @param aPlaylist {@link Playlist} that should be saved.
	 * @param aFilename {@link String} containing path to file where
	 * the playlist will be saved.
	 * @see Playlist.PlaylistLoader
	 */
	private void savePlaylist(Playlist aPlaylist, String aFilename) {
		// A null or empty filename or a null playlist is reported as ERROR_SAVING without touching
		// the loader. The error broadcast then carries no filename when it is null.
		if (aPlaylist == null || aFilename == null || "".equals(aFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(aFilename, null);
		} else {
            // onDestroy checks for SAVING so that it does not cancel a save in progress.
            setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(aPlaylist);
			if (loader != null) {
				try {
                    loader.save(this, aFilename);
                    setStatus(PlaylistStatus.SAVED);
					broadcastSaved(aFilename);
				} catch (IOException aString) {
					aString.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(aFilename, null);
				}
			}
		}
	}

    /**
     * Sets the {@link PlaylistStatus} of this instance and stores it in the
     * shared preferences.
     *
     * @param aStatus {@link PlaylistStatus} to which this status will be set
     * @see PlaylistStatus
     */
	private void setStatus(final PlaylistStatus aStatus) {
        // The in-memory field feeds EXTRA_STATUS in broadcasts; the preference feeds getStatus for
        // clients. Every status change must go through here so the two stay equal.
        status = aStatus;
        putStatus(PREF_STATUS, aStatus);
	}			

    /**
     * Broadcasts that a playlist has been saved.
     *
     * @param aFilename {@link String} containing the filename to return in the
     * broadcast
     */
    private void broadcastSaved(final String aFilename) {
        final Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        lIntent.putExtra(EXTRA_FILENAME, aFilename);
        broadcastManager.sendBroadcast(lIntent);
    }

    /**
     * Utility function to broadcast an error message.
     * <p>
     * This is intended to be used internally by this class.
     * 
     * @param aFilename {@link String} containing path to filename, if any.
     * @param aPlaylistId {@link String} containing the playlist's ID
     */
    private void broadcastError(final String aFilename, final String aPlaylistId) {
        final Intent lIntent = new Intent();
        lIntent.setAction(BROADCAST_ERROR);
        lIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports whatever setStatus stored last, so callers set the status before
        // broadcasting.
        lIntent.putExtra(EXTRA_STATUS, status.name());
        if (aFilename != null) {
            lIntent.putExtra(EXTRA_FILENAME, aFilename);
        }
        if (aPlaylistId != null) {
            lIntent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        broadcastManager.sendBroadcast(lIntent);
    }

    /**
     * Utility function to put status into {@link SharedPreferences} that can be shared
     * with clients.
     * <p>
     * This is intended to be used internally by this class.
     * 
     * @param aName Name of status to put
     * @param aStatus Status to put
     */
    private void putStatus(String aName, PlaylistStatus aStatus) {
        SharedPreferences lPrefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
        if (lPrefs != null) {
            SharedPreferences.Editor aEditor = lPrefs.edit();
            if (aEditor != null) {
                aEditor.putString(aName, aStatus.name());
                // commit writes synchronously on the calling thread, so a client reading right
                // after sees the new value. Its boolean result is ignored.
                aEditor.commit();
            }
        }
    }
	
	
	@Override
	public void onCreate() {
		super.onCreate();
        // This must be set before onHandleIntent runs, since every broadcast goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
        // Runs after stopSelf. Unless a save is under way, a loader or expander still at work is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}


    /**
     * Runs on the single worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
		final Intent lResultIntent;
		if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String lFilename = intent.getStringExtra(EXTRA_FILENAME);
                final long lMaxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						1000 * 60 * 60 * 24);// 1000 * 60 * 60 * 24 millisecs = 24 hours
				if (lFilename == null || "".equals(lFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(lFilename, null);
				} else {
					Playlist lResult = loadPlaylist(lFilename, lMaxAgeInMillisecs);
					// Any of the three cancel signals turns a finished load into
					// CANCELLED_LOADING. The load result is then dropped and currentPlaylist is
					// left unchanged.
					if (!cancelled && !(loader != null && loader.isCancelled())
                            && !(expander != null && expander.isCancelled())) {
						if (lResult != null) {
							if (lResult != null) {
                                lResultIntent = new Intent();
                                lResultIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                lResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist changes only on a successful, uncancelled load.
                                currentPlaylist = lResult;
                                lResultIntent.putExtra(EXTRA_FILENAME, lFilename);
                                lResultIntent.putExtra(EXTRA_PLAYLIST_ID, lResult.id);
                                broadcastManager.sendBroadcast(lResultIntent);
							}
						} else {
                            lResultIntent = new Intent();
                            lResultIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            lResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                            // open was cancelled or failed.
                            lResultIntent.putExtra(EXTRA_STATUS, status.name());
                            lResultIntent.putExtra(EXTRA_FILENAME, lFilename);
                            broadcastManager.sendBroadcast(lResultIntent);
						}
					} else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(lFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				Playlist lPlaylist = currentPlaylist;
				if (lPlaylist != null) {
                    String lPlaylistId = lPlaylist.id;
                    // All four IDs must name string arrays. Resources.getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, such as the
                    // default 0.
                    int lFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int lTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int lDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int lTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String lFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so a save requested with no filename
                    // reaches savePlaylist and ends as ERROR_SAVING.
                    boolean lSave = !("".equals(lFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist lExpanded;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, lPlaylist.id);
                        lExpanded = null;
                        return;
                    } else if (lPlaylist != null) {
                        Resources aRes = getResources();
                        if (aRes != null) {
                            expander = new Playlist.PlaylistExpander(lPlaylist.id,
                                    lPlaylist.title);
                            if (expander != null) {
								String[] lFiles = aRes.getStringArray(lFilesResId);
                                String[] lTitles = aRes.getStringArray(lTitlesResId);
                                String[] lDescriptions = aRes.getStringArray(lDescriptionsResId);
                                String[] lTrackTypes = aRes.getStringArray(lTrackTypesResId);
                                // Metadata is copied from the current playlist so the expanded one
                                // keeps it; the tracks come from the resource arrays.
                                expander.folder = lPlaylist.folder;
                                expander.loadMode = lPlaylist.loadMode;
                                expander.shuffleMode = lPlaylist.shuffleMode;
                                expander.repeatMode = lPlaylist.repeatMode;
                                lExpanded = expander.addTracks(lFiles, lTitles, lDescriptions, lTrackTypes).build();
                            } else {
                                lExpanded = null;
                            }
                        } else {
                            lExpanded = null;
                        }
                    } else {
                        lExpanded = null;
                    }

                    // Cancellation is checked before success, so a cancelled expansion is reported
                    // as cancelled even if a playlist was built.
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, lPlaylistId);
					} else if (lExpanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        // currentPlaylist is replaced with the expanded one just after.
                        AudioService.onPlaylistExpanded(lExpanded);

                        if (lExpanded != null) {
                            lResultIntent = new Intent();
                            lResultIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            lResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = lExpanded;
                            lResultIntent.putExtra(EXTRA_PLAYLIST_ID, lExpanded.id);
                            broadcastManager.sendBroadcast(lResultIntent);
                        }

                        if (lSave) {
                            // This runs after the expanded broadcast, so the status moves
                            // EXPANDED, SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(lExpanded, lFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, lPlaylistId);
					}
				} else {
                    // With no current playlist, the error carries neither a filename nor an ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String lFilename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, this ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, lFilename);
            } else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread before the intent is queued, so a cancel reaches an
                // action already running on the worker thread.
                cancelled = true;
                if ((loader != null)) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
				if (expander != null) {
					expander.cancel();
				}
                // stopSelf without a start ID stops the service even with intents still queued.
                // onDestroy then runs.
                stopSelf();
            }
        }
		// Every intent, CANCEL included, is still queued for onHandleIntent. CANCEL is a no-op
		// there.
		return super.onStartCommand(intent, flags, startId); 
	}

}
