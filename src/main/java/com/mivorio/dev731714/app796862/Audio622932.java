/*
 * Drives a music-player screen that lists one fixed playlist in a RecyclerView and controls
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or, when expandable, loaded and expanded by Audio622932_PlaylistManager, whose results arrive as
 * local broadcasts and are merged into the service's playlist. onStart binds the player and
 * registers the broadcast receivers, and onStop undoes both, while the cache service stays bound
 * from onCreate to onDestroy. Row context menus set ringtones through a permission flow held in
 * permissionRequest and pendingTrackIndex, and fetch track details through background tasks shown
 * in two managed dialogs.
 */
package com.mivorio.dev731714.app796862;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is itself the listener for the control buttons, for row clicks and for row context
 * menus, so the adapter and every button report back here.
 */
@SuppressWarnings("deprecation")
public class Audio622932 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Cache file selected on the cache service each time cacheConnection connects.
	 */
	private static final String CACHE_FILE_NAME = "audio_cache.dat";
	/**
	 * Ids for the managed showDialog calls; they are a separate namespace from the request codes
	 * below even where the numbers coincide.
	 */
	protected static final int INFO_DIALOG_ID = 2;
	private static final int PROGRESS_DIALOG_ID = 3;

	/**
	 * File name the playlist manager is told to save to, load from and save after expanding.
	 */
	private static final String PLAYLIST_FILENAME = "Audio622932_playlist.json";

	/**
	 * Shared checker used only by isParentReachable to test whether the "material" parent screen
	 * can be reached.
	 */
	private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
	private static boolean enabled = true;

	/**
	 * Lower-cases the module type and appends a suffix, so the result is always "audio_event".
	 */
	private static String getEventName() {
		String moduleType = "Audio";
		return (moduleType.toLowerCase() + "_event");
	}

	/**
	 * Preference file holding the repeat and shuffle modes; it is separate from the activity's own
	 * getPreferences file used for the scroll row.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev731714.app796862.AudioActivity";
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

	/**
	 * Codes 1 to 3 serve both as the sound type kept in permissionRequest and as
	 * runtime-permission request codes, and onRequestPermissionsResult maps them back to
	 * RingtoneManager types. 50 marks the return from the system write-settings screen.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_SOUND_REQUEST = 2;
	private static final int ALARM_SOUND_REQUEST = 3;
	private static final int SYSTEM_SETTINGS_REQUEST = 50;

	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in onCreate.
	 */
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String BAD7FILE = "LastBad7Html";
	/**
	 * Intent extras read only in onCreate: one suppresses the playback that a fresh start would
	 * otherwise begin, the other names a track to play.
	 */
	private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";
	private static final String AUTO_PLAY_TRACK_NUMBER_EXTRA = "AutoPlayTrack";

	private int toolbarColor;
	/**
	 * Last text passed to setTitle. It is compared with the no_track string to decide whether a
	 * stop should blank the title, and it is saved across recreation.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcast;
	private CacheSyncTask syncTask;
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied when the
	 * description section is shown.
	 */
	int trackInfoScrollY;
	/**
	 * Contents of the track info dialog, filled by setTrackInfo and read by onPrepareDialog; all
	 * are kept in the bundle so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched while the progress dialog is up; null when no fetch is
	 * pending.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Compared by isNewUrl before a stream metadata fetch and restored from the bundle under the
	 * BAD7FILE key.
	 */
	volatile String lastUrl;
	private boolean playlistExpandable;
	/**
	 * True on a fresh start that did not come from a notification. Whichever of onServiceConnected
	 * or refreshList first sees both a playlist and a service plays track 0 and clears it.
	 */
	private boolean startPlaybackOnLoad;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Remembers a spinner request made before the options menu exists, so onCreateOptionsMenu can
	 * expand the refresh action later.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh action; it is set only when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The activity's copy of the playlist; after onServiceConnected adopts the service's instance,
	 * both may hold the same object.
	 */
	private Playlist playlist;
	private CacheSession cacheSession;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int appInfoResId = -1;
	/**
	 * Sound type and row waiting on a permission answer. -1 in both means nothing is pending, and
	 * the paths that end a request reset the two together.
	 */
	private int permissionRequest = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private int accentColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBindRequested covers the gap between bindService and onServiceConnected, so onStart
	 * and playTrack do not bind twice and onStop still unbinds.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * The visibility the blink timer applies to the elapsed-time text on its next tick.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Track index from AUTO_PLAY_TRACK_NUMBER_EXTRA on a fresh start, or -1 for none. It takes
	 * precedence over startPlaybackOnLoad, and both are cleared once acted on.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService. On connect it syncs the controls, reconciles the activity's
	 * playlist with the service's, and then performs any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service instance is reached through the reference carried by the binder.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();
			// A paused state on this activity's playlist is shown by blinking the elapsed time.
			if (audioService != null && isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist, the activity adopts that
				// instance when it is the same list, so the current index and player state are
				// shared; a different list is left alone. A missing or empty service playlist is
				// replaced with the activity's.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// Parsed as isStopped() || (isPaused() && !isCurrentPlaylist). A stopped
					// service always starts the track, a paused one only when paused on a
					// different playlist, and a playing one is left alone. Example: service paused
					// on this same list with autoPlayTrack 3 → nothing plays, yet autoPlayTrack is
					// still reset to -1.
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				} else if (startPlaybackOnLoad) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(0);
					}
					startPlaybackOnLoad = false;
				}
			}
			// Icons are refreshed last, because getRepeatMode and getShuffleMode can fall back to
			// the playlist just adopted above.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service, which stays bound from onCreate until onDestroy.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			// Selects this screen's cache file first, then passes a second file name to
			// mergeAndDelete.
			cacheService.switchCache(CACHE_FILE_NAME);
			cacheService.mergeAndDelete("Audio622932_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			// The session belongs to the service that went away, so it is dropped together with
			// the bound flag.
			cacheSession = null;
		}
	};

	/**
	 * Each tick flips the elapsed-time text between visible and invisible; stopBlink stops the
	 * ticks and forces the text visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once a second and reschedules itself only while the service is
	 * playing, so the loop ends by itself on pause or stop. A position of -1 is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Turns the service's local broadcasts, registered in onStart, into UI updates. TRACK_CHANGED
	 * is in the filter but matches no branch, so it changes nothing.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only react while this activity's playlist is the one loaded in the service
			if (!isCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				// valueOf needs the STATE extra to name a PlaybackState constant exactly.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is loading: show its text and the pause button, stop blinking
					// and reset the progress to zero.
					case Preparing:
						if (audioService != null) {
							setTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// The title is blanked unless it already shows the no_track text, which is
					// kept.
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTitle("");
						}
						break;
					case Playing:
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					// Paused shows the play button and blinks the elapsed time until the next
					// state change.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}
				// Every handled state change redraws all rows.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track string. Non-empty text that arrives while the
				// service is stopped is blanked unless the title already shows no_track, which
				// matches the Stopped case above.
				if (nowPlaying != null && nowPlaying.length() != 0) {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlaying = "";
						}
					}
				}
				else {
					nowPlaying = getString(R.string.no_track);
				}
				setTitle(nowPlaying);
			}
			else if (!"com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)
					&& "com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's per-URL records with the files on disk and with the player's
	 * current track, off the main thread. It returns whether any record changed, so onPostExecute
	 * redraws the list once rather than per row.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

		Audio622932 activity;

		@Override
		protected Boolean doInBackground(Void... voids) {
			Playlist currentPlaylist = activity.playlist;
			boolean updated = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// cacheEnabled comes from NetworkState.isAvailable() and decides whether a cached
				// flag may stay set; downloadEnabled decides whether queued downloads may start.
				boolean cacheEnabled = NetworkState.isAvailable();
				boolean downloadEnabled = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is loaded in the service, rows are compared with
					// AudioItem.empty(), so no row counts as the current track.
					AudioItem item = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					// The loop checks for cancellation on every row, so onStop's cancel ends the
					// scan early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String url = listItem.url;
							boolean isCurrentTrack = listItem.isSameAs(item);
							// Rows with no cache record skip the flag checks and are only examined
							// for play state below.
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// A cached flag stays only while caching is enabled and the file
								// exists; otherwise it is cleared.
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCached(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
								CacheItem.CacheState cacheItemState = cacheItem.state;
								// Queued rows start downloading only for remote tracks that are
								// not live streams, and only when downloads are allowed.
								if (downloadEnabled && cacheItemState == CacheItem.CacheState.QUEUED) {
									if (listItem.isRemote() && !listItem.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(listItem.url);
									}
								}
								else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
										cacheItemState == CacheItem.CacheState.STREAMING)
										&& (!isCurrentPlaylist || !isCurrentTrack))
								{
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}
							// The current track is then marked STREAMING, PLAYING or PAUSED from
							// the live service state; if the service is neither playing nor
							// paused, its mark is left as it is.
							if (isCurrentPlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									updated = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem listItem = activity.playlist.getItem(i);
						if (listItem != null) {
							String url = listItem.url;
							if (activity.cacheService.hasItem(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.cached) {
									if (!(cacheEnabled && activity.isCached(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										updated = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && activity.isCached(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return updated;
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Boolean updated) {
			// Redraws once, and only if the run was not cancelled and changed at least one record.
			if (!isCancelled() && updated && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Applies the playlist manager's results to this screen. PLAYLIST_SAVED is in the filter but
	 * matches no branch.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: true unless the service is missing or
				// holds a different non-null playlist. A service with no playlist counts as
				// current, and a missing service never does, so audioService is non-null where
				// this flag is used.
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				}
				// The modes are read from preferences and reapplied after loading, so the loaded
				// file cannot override the user's repeat and shuffle choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio622932_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The playlist field already holds p here, so mergePlaylist's matches test
					// compares the service's list with the list just loaded.
					mergePlaylist(playlist);
					refreshList();
					updateModeIcons();
					// A loaded list is written back to the file; the expanded branch below does
					// not do this, since the expand request itself carries SAVE_AFTER_EXPANDING.
					savePlaylistToFile();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlayerControls();
					if (audioService != null && isCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean isCurrentPlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					isCurrentPlaylist = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio622932_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshList();
					updateModeIcons();
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh spinner stops whether or not the manager returned a playlist.
				hideRefreshIcon();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (status != null) {
					// Only ERROR_EXPANDING stops the spinner; every other error status is ignored.
					PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
					switch (errorStatus) {
						case ERROR_EXPANDING:
							hideRefreshIcon();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Builds the share text for a row. With no title the URL alone is used; otherwise the
	 * non-empty album, artist and year follow in parentheses in that order, then the URL if
	 * shareable. Example: title "Song", album "A", empty artist, year "1999" gives "Song (A,
	 * 1999)". A non-empty result is wrapped in listening_to, while a null item or one with neither
	 * title nor URL yields "".
	 */
	private String listeningText(AudioItem item) {
		String message = "";
		if (item != null) {
			String title = item.title;
			if (title == null || title.length() == 0) {
				title = item.url;
				if (title != null && title.length() > 0) {
					message = item.url;
				}
			} else {
				boolean wroteAlbum = false;
				boolean wroteArtist = false;
				boolean wroteYear = false;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				if (album != null && album.length() > 0) {
					wroteAlbum = true;
				}
				if (artist != null && artist.length() > 0) {
					wroteArtist = true;
				}
				if (year != null && year.length() > 0) {
					wroteYear = true;
				}
				if (wroteAlbum || wroteArtist || wroteYear) {
					title += " (";
					if (wroteAlbum) {
						title += album;
						if (wroteArtist) {
							title += ", " + artist;
						}
						if (wroteYear) {
							title += ", " + year;
						}
					} else if (wroteArtist) {
						title += artist;
						if (wroteYear) {
							title += ", " + year;
						}
					} else if (wroteYear) {
						title += year;
					}
					title += ")";
				}
				if (item.hasShareableUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
				message = title;
			}
		}
		return message.length() > 0 ? getString(R.string.listening_to, message) : message;
	}

	/**
	 * Records the text in statusText before touching the view, so the value survives even when the
	 * layout has no title view, and caches the view once found.
	 */
	private void setTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Finds and caches the view lazily; while it is missing the lookup is retried on each call.
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Before API 23 there is no runtime write-settings check, so this reports true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Stores the sound type and row, then explains the need. OK opens the system write-settings
	 * screen for this package, and the answer returns through onActivityResult with
	 * SYSTEM_SETTINGS_REQUEST, which resumes setSoundWithPermission. Cancel, back or any other
	 * button clears the pending request.
	 */
	private void requestWriteSettings(int type, int trackIndex) {
		permissionRequest = type;
		pendingTrackIndex = trackIndex;
		String rational = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE: {
						permissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
						startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST);
						break;
					}
					default: {
						permissionRequest = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				permissionRequest = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(rational, okListener, cancelListener);
	}

	/**
	 * Applies the mode to the service and to the activity's playlist, updates the indicator,
	 * persists the name under REPEAT_MODE and shows the message if non-empty; callers pass null to
	 * suppress the toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				// commit writes synchronously, so a getRepeatMode call right afterwards already
				// reads the new value.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF and any unknown mode use the plain repeat icon with the inactive tint; ONE_TRACK
	 * switches to the repeat-one icon and, like ALL_TRACKS, ends with the accent tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
				case OFF:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * A missing key defaults to OFF, so this returns null only when preferences are unavailable; a
	 * stored name that is no RepeatMode constant makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatName = prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatName);
		}
		return repeatMode;
	}

	/**
	 * SHUFFLE only recolours the button with the accent, keeping whatever drawable it already
	 * shows.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The activity's list is shuffled first, and the service's list only when its order differs
	 * from it, so when both fields hold the same object it is not shuffled twice. Switching to
	 * SEQUENTIAL only changes the mode field; this method reorders neither list.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p = null;
		if (audioService != null) {
			p = audioService.getPlaylist();
		}
		if (p != null) {
			p.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !p.hasSameOrder(playlist)) {
					p.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * A missing key defaults to SEQUENTIAL, so this returns null only when preferences are
	 * unavailable; an unknown stored name makes valueOf throw.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleName = prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleName);
		}
		return shuffleMode;
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; leaving with
	 * back goes to cancelListener instead.
	 */
	private void showPermissionDialog(String rational, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(rational)
				.setPositiveButton(android.R.string.ok, okListener)
				.setNegativeButton(android.R.string.cancel, okListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * A playing flag counts only for this activity's playlist, and exactly one of the play and
	 * pause buttons is visible afterwards.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isCurrentPlaylist();
		int playVisibility;
		int pauseVisibility;
		if (playing) {
			playVisibility = View.GONE;
			pauseVisibility = View.VISIBLE;
		} else {
			playVisibility = View.VISIBLE;
			pauseVisibility = View.GONE;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(playVisibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(pauseVisibility);
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same list as the activity's; a
	 * null playlist on either side gives false.
	 */
	private boolean isCurrentPlaylist() {
		return (audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist())));
	}

	/**
	 * Re-reads the seek bar on every call. For this activity's playlist it enables seeking and,
	 * once the service is prepared, sets the maximum to the duration, fills both times and starts
	 * the one-second progress loop if playing. The title is replaced only when unset or showing
	 * no_track. Any other case resets the times to 0:00, shows no_track and redraws the rows.
	 */
	private void updatePlayerControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					if (titleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track)))
					{
						setTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					// -1 means the service has no position yet, which is shown as zero.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only on the loaded playlist; the time label follows
				// the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {

					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylistToFile() {
		// The playlist is passed through a static slot on the manager before the service starts.
		// setCurrentPlaylist must come first or the manager would save a stale list.
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.action.SAVE", null, this, Audio622932_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Playlist listToSave = playlist;
		Audio622932_PlaylistManager.setCurrentPlaylist(listToSave);
		startService(intent);
	}

	/**
	 * Asks the manager to load PLAYLIST_FILENAME with maxAge under the MAX_AGE_MILLISECS extra;
	 * playlistManagerReceiver handles the reply.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.action.LOAD", null, this, Audio622932_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and swaps the playlist in afterwards, restores the saved
	 * scroll row, then runs the same pending-autoplay check as onServiceConnected, because
	 * whichever of the playlist and the service arrives last has to trigger it.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622932));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScroll();
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					startPlaybackOnLoad = false;
				}
				else {
					if (startPlaybackOnLoad) {
						boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
							playTrack(0);
						}
						startPlaybackOnLoad = false;
					}
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The preference value wins. The playlist, then the service, then OFF are used only when
	 * preferences are unavailable.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: preferences first, then the playlist, the service and finally
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reads the row saved by saveScroll from the activity's own preferences, not from PREFS_NAME,
	 * and defaults to the first row.
	 */
	private void restoreScroll() {
		int scrollListIndex = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			scrollListIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollListIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's player state and current index.
	 */
	private void saveScroll() {
		if (layoutManager != null) {
			int scrollListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (scrollListIndex == RecyclerView.NO_POSITION) {
				scrollListIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", scrollListIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Finds the seek bar if needed; the time label resets to 0:00 even when no seek bar exists.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * True for a non-null URL that differs from lastUrl; a null URL is never new.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastUrl);
	}

	/**
	 * Requires a bound cache service and a non-empty name, then checks that a file exists at the
	 * path the service reports.
	 */
	private boolean isCached(String uriString) {
		return cacheService != null && uriString != null && uriString.length() > 0 && new File(cacheService.getFilePath(uriString)).exists();
	}

	/**
	 * Returns true when no TelephonyManager is available or the device reports a phone type other
	 * than PHONE_TYPE_NONE; both the context menu and setRingtone rely on this result to allow the
	 * ringtone option.
	 */
	private boolean isNoPhone() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
	 * track is not a live stream, and for TYPE_RINGTONE that isNoPhone is true; the first failure
	 * shows a toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
	 * type.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else if (!isNoPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Throws for any type other than the three RingtoneManager types used in this class.
	 */
	private String getSetTypeName(int ringtoneType) {
		String name = null;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(ringtoneType));
		}
		return name;
	}

	/**
	 * Records the request first, because the rationale dialog and the permission callback both
	 * read it later. With storage permission granted it sets the sound at once and clears the
	 * request. Otherwise it asks, explaining first when Android says a rationale is due, and
	 * onRequestPermissionsResult finishes the job using the type as request code.
	 */
	private void setSoundWithPermission(int type, int trackIndex) {
		permissionRequest = type;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(Audio622932.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio622932.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rational = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE: {
								permissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
							case DialogInterface.BUTTON_POSITIVE: {
								// permissionRequest is read when the button is pressed and still
								// holds the type stored above.
								ActivityCompat.requestPermissions(Audio622932.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequest);
								break;
							}
							default: {
								permissionRequest = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						permissionRequest = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(rational, okListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(Audio622932.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		} else {
			switch (type) {
				case RINGTONE_REQUEST: {
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_SOUND_REQUEST: {
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_SOUND_REQUEST: {
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			permissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Starts the timer that blinks the elapsed time; it is stopped again by stopBlink or in
	 * onDestroy.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Acts only once the time view is known; it then stops the timer and forces the text visible,
	 * so the blink cannot end on its hidden phase.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Before the options menu exists refreshItem is null, so the request is kept in
	 * refreshSpinning and replayed by onCreateOptionsMenu.
	 */
	private void showRefreshIcon() {
		refreshSpinning = refreshItem == null;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

	private void hideRefreshIcon() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Reuses a single Toast, so repeated mode taps replace its text instead of queueing a new
	 * toast each time.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * When trackInfo is non-null and not the TrackInfo2.empty() reference, the title gains the
	 * current song after two line separators, and the stream text lists online status (a non-zero
	 * status means online), current and unique listeners, peak, maximum and bitrate on separate
	 * lines. Example: title "Radio" and song "Tune" give "Radio", a blank line, then "Tune".
	 * Otherwise only the item title is used.
	 */
	private void setTrackInfo(AudioItem item, TrackInfo2 trackInfo, TrackInfo tags) {
		String shoutcast;
		if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			trackInfoTitle = trackInfo.getSongTitle().length() > 0
					? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(trackInfo.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year come from the tags; without tags they are cleared, so those
		// sections are hidden in the info dialog.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * The dialog work is posted to the handler created with the activity and runs on that thread's
	 * looper. The task and pending item are cleared first, so a later save no longer records a
	 * fetch in progress.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG_ID);
					setTrackInfo(item, trackInfo, tags);
					// A fresh result always opens at the top of the dialog.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);
					isNewUrl(item.url);
				}
			});
		}
	}

	/**
	 * Hands p to the service while keeping the service's position in it. If the service has no
	 * playlist yet, p is set directly. Otherwise a service list unrelated to p is kept and nothing
	 * changes; a related list lends its current track index to p, and p always takes the service's
	 * playback state.
	 */
	private void mergePlaylist(Playlist p) {
		if (audioService != null) {
			if (p != null) {
				Playlist existingPlaylist = audioService.getPlaylist();
				if (existingPlaylist != null) {
					Playlist.checkConsistency();
					boolean samePlaylist = false;
					// matches is checked against the activity's playlist field, not against p.
					if (existingPlaylist.matches((Object) this.playlist)) {
						samePlaylist = true;
					}
					if (!samePlaylist) {
						// Returning here leaves the service's current playlist in place.
						if (!existingPlaylist.isSameAs(p)) {
							return;
						}
						int trackIndex = existingPlaylist.getCurrentIndex();
						// The service list's own index is trusted only when its item equals the
						// service's current item; otherwise p is searched for that item with
						// indexOf and then by URL with indexOfUri. An index still not valid for p
						// leaves p's current index unchanged.
						if (trackIndex == -1 ||
								(!AudioItem.areSame(existingPlaylist.getItem(trackIndex), audioService.getCurrentItem()))
								)
						{
							trackIndex = -1;
							AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								trackIndex = p.indexOf(currentItem);
								if (trackIndex == -1) {
									trackIndex = p.indexOfUri(currentItem.url);
								}
							}
						}
						if (p.isValidIndex(trackIndex)) {
							p.setCurrentIndex(trackIndex);
						}
					}
					p.playerState = audioService.getState();
				}
				audioService.setPlaylist(p);
				audioService.startPosition = 0;
			}
		}
	}

	/**
	 * Sets an empty playlist built with this screen's folder, modes and class-name id as the
	 * manager's current playlist, then asks the manager to fill it from the four track resource
	 * arrays and save the result. The spinner runs until the PLAYLIST_EXPANDED or ERROR_EXPANDING
	 * broadcast stops it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622932_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.folder = "Audio622932/playlist_49";
		playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.id = getClass().getName();
		Audio622932_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622932_track_files);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622932_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622932_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622932_track_types);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshIcon();
	}

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Returning from the write-settings screen resumes the stored request only when permission is
	 * now granted and a type and row are still pending; a refusal clears the request.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case SYSTEM_SETTINGS_REQUEST: {
				if (canWriteSettings()) {
					if (permissionRequest != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(permissionRequest, pendingTrackIndex);
					}
				} else {
					permissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * A swatch of -1 leaves the controls background unchanged; theming with textColor still runs.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	/**
	 * A textColor of -1 means none was supplied, so the toolbar theme's text colour is used when
	 * that attribute resolves; if it does not, accentColor keeps its earlier value. The inactive
	 * colour is the theme's secondary text colour derived from the accent. Controls take the
	 * accent, while the shuffle and repeat indicators start inactive until updateModeIcons
	 * recolours the active ones.
	 */
	private void applyToolbarTheme(int textColor) {
		if (textColor == -1) {
			int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		inactiveColor = accentColor;
		int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null) {
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null) {
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}
		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622932_activity_title);
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (audioService != null) {
					// Play always hands the activity's playlist to the service first, so pressing
					// it switches the service to this list even if another was loaded. The track
					// is the list's current index, or 0 when there is no playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int playlistPosition = (playlist != null ?
							playlist.getCurrentIndex() : 0);

					playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", playlistPosition);
					playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
					startService(playIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (viewId == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (viewId == R.id.prev) {
				// When this playlist is loaded in the service, the service moves to the previous
				// track; otherwise only the local cursor moves and the rows are redrawn, with
				// nothing played.
				if (isCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				// Same split as prev: the service advances when it holds this list, otherwise only
				// the local cursor moves, as a manual advance.
				if (isCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// SEQUENTIAL turns shuffle on, and any other mode turns it off.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				switch (shuffleMode) {
					case SEQUENTIAL:
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
						break;
					default:
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
						break;
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public final void onItemClick(int id) {
		// Negative ids carry no row and are ignored.
		if (id < 0) {
			return;
		}
		playTrack(id);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the playlist's current index, hands the list to the service and starts playback at
	 * trackIndex. A binding is requested when the player is not bound yet; otherwise the controls
	 * are refreshed at once.
	 */
	private void playTrack(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// The item is looked up through the adapter, so when no adapter or no item exists nothing
		// plays, even though the playlist index has already moved.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (adapter != null) {
			item = (AudioItem) adapter.getItem(trackIndex);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
			startService(startIntent);
			// Dropping the cached title view makes the next setTitle look it up again.
			titleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerControls();
			}
		}
	}

	/**
	 * Each option is added with the row position as item id and its action as group id, which
	 * onContextItemSelected decodes. The info option needs a real item, and the ringtone option
	 * also needs ringtoneEnabled and a true isNoPhone.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(6, position, 0, R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (isNoPhone()) {
						menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(4, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the row position set when the menu was built; the group id picks the
		// action.
		int listPosition = item.getItemId();
		if (listPosition != -1) {
			switch (item.getGroupId()) {
				case 6: {
					// Info: the item is remembered and the progress dialog opened, and
					// onPrepareDialog starts the fetch for it.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;
				}
				// Sound options go straight to the storage-permission step when settings can be
				// written, otherwise through the write-settings screen first; groups 2 and 3
				// follow the same path.
				case 1: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(RINGTONE_REQUEST, listPosition);
						} else {
							requestWriteSettings(RINGTONE_REQUEST, listPosition);
						}
					}
					break;
				}
				case 2: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(NOTIFICATION_SOUND_REQUEST, listPosition);
						} else {
							requestWriteSettings(NOTIFICATION_SOUND_REQUEST, listPosition);
						}
					}
					break;
				}
				case 3: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(ALARM_SOUND_REQUEST, listPosition);
						} else {
							requestWriteSettings(ALARM_SOUND_REQUEST, listPosition);
						}
					}
					break;
				}
				case 4: {
					if (shareEnabled) {
						Intent sendIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(listPosition);
							if (audioItem != null) {
								// Share text comes from listeningText, falling back to the app
								// name when the item has neither title nor URL.
								String message = listeningText(audioItem);
								if (message.length() == 0) {
									message = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoResId));
								}
								sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (sendIntent != null) {
							startActivity(sendIntent);
						}
					}
					break;
				}
				// Both groups simply play the row, as a row click does.
				case 14:
				case 15: {
					playTrack(listPosition);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				// Download-then-play for remote, non-live tracks. A play intent carrying the row,
				// playlist id and a PendingIntent that reloads this playlist is wrapped in a
				// PendingIntent and given to the cache. The bound cache service is called
				// directly; otherwise it is started with a DOWNLOAD intent with AUTOPLAY true and
				// the PendingIntent as AUTOPLAY_INTENT.
				case 11: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String title = audioItem.title;
							Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", listPosition);
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622932_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
							}
							Intent loadIntent = Audio622932_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
							// Separate IdGenerator request codes keep the system from treating the
							// load and play PendingIntents as one.
							PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
							PendingIntent playIntentSender = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (playIntentSender != null) {
								if (cacheService != null) {
									cacheService.queueDownload(audioItem.url, false, true, playIntentSender);
								} else {
									Intent cacheIntentStart = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntentStart.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
									cacheIntentStart.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
									cacheIntentStart.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", playIntentSender);
									startService(cacheIntentStart);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				// Stop, and pause below, act only on the row that is the current track of the
				// playlist loaded in the service.
				case 17: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 16: {
					if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				// Restart seeks to 0 when the row is the service's current track; in both branches
				// the cache's saved progress for that URL is reset to 0 when the cache is bound,
				// and rows are redrawn only if something changed.
				case 18: {
					if (audioService != null && playlist != null) {
						boolean updated = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(listPosition)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.updateProgress(playlist.getUrl(listPosition), 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(playlist.getUrl(listPosition), 0);
							updated = true;
						}
						if (updated) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				// Download only, without autoplay; the cache is called directly when bound and
				// started with a DOWNLOAD intent otherwise.
				case 12: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
							Intent intent = null;
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
								intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
							} else {
								cacheService.downloadFile(audioItem.url);
							}
							if (intent != null) {
								startService(intent);
							}
						}
					}
					break;
				}
				// Cancelling requires a bound cache service; without one the choice does nothing.
				case 13: {
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				}
				// Deletes the cached copy, through the bound service or else through a DELETE
				// intent to the cache service.
				case 19: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(listPosition);
						if (audioItem != null) {
							Intent intent = null;
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
							} else {
								cacheService.deleteCached(audioItem.url);
							}
							if (intent != null) {
								startService(intent);
							}
						}
					}
					break;
				}
				// Unknown groups go to the superclass, while every handled group reports true
				// below.
				default: {
					return super.onContextItemSelected(item);
				}
			}
			return true;
		}
		// An item id of -1 carries no row and is left to the superclass.
		return super.onContextItemSelected(item);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		localBroadcast = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622932_activity_title);
		// The stub keeps the ids from its inflated layout because NO_ID is set as the inflated id;
		// if inflation yields nothing, the stub is hidden.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}
		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}
		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}
		// Fixed size is declared because row changes never alter the list's own size; the layout
		// manager is kept for saving and restoring the scroll row.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			// Track info must be restored when the dialog was showing or a fetch was pending,
			// which also changes the load age below.
			trackInfoPending = showingTrackInfo;
			lastUrl = savedInstanceState.getString(BAD7FILE);
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null) {
			// The autoplay extra is honoured only on a fresh creation, so recreation after
			// rotation does not replay it.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra(AUTO_PLAY_TRACK_NUMBER_EXTRA, -1) : -1;
			fromNotification = intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
		}
		startPlaybackOnLoad = (savedInstanceState == null && !fromNotification);
		// When the manager is already loading, no new request is sent and the receiver registered
		// in onStart handles the result.
		if (!Audio622932_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622932_track_types, R.array.Audio622932_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// maxAge is 0 while track info is showing or pending and INTERVAL_DAY otherwise.
				long maxAge = 0;
				if (!showingTrackInfo && !trackInfoPending) {
					maxAge = AlarmManager.INTERVAL_DAY;
				}
				startPlaylistLoad(maxAge);
			}
			else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.folder = "Audio622932/playlist_49";
				Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, R.array.Audio622932_track_files, R.array.Audio622932_track_titles, R.array.Audio622932_track_descriptions, R.array.Audio622932_track_types);
				loadedExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				loadedExpander.shuffleMode = getShuffleMode();
				loadedExpander.repeatMode = getRepeatMode();
				loadedExpander.id = getClass().getName();
				playlist = loadedExpander.build();
				refreshList();
			}
		}
		else {
			// On a fresh start while loading, expandability is still computed so the refresh
			// action is offered; a spinner is shown if the manager is expanding.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622932_track_types, R.array.Audio622932_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622932_PlaylistManager.isExpanding(this)) {
				showRefreshIcon();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adLayout);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 makes the control colours come from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch, stops the blink and releases the cache binding made in onCreate; the
	 * player binding was already released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		super.onDestroy();
	}

	/**
	 * For expandable playlists the manager's last status decides: EXPANDED expands again, SAVED
	 * reloads with a one-day age, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio622932_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(AlarmManager.INTERVAL_DAY);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set when the framework asks for a non-configuration instance; onPause clears it.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll row is saved on every pause, so restoreScroll has a recent value when the
		// list is rebuilt.
		saveScroll();
		retainingInstance = false;
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the sync task, unbinds the player, unregisters the three receivers and
	 * drops the cached views so they are looked up again. The refresh spinner is collapsed as
	 * well.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio622932_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylistToFile();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		// Unbinding also when the bind was only requested matches a bindService whose connection
		// has not arrived yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcast.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		titleView = null;
		seekBar = null;
		hideRefreshIcon();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// An unfinished fetch is saved as its item, so onCreate treats track info as pending after
		// recreation.
		if (pendingTrackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackInfoItem);
		}
		outState.putString(BAD7FILE, lastUrl);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The offset is read from the live dialog only while it is showing; otherwise no offset is
		// saved and the restore falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player and registers the receivers that onStop releases; the null checks keep a
	 * second onStart from registering them twice.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binding uses a START action, so the service is created if needed without being told to
		// play.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcast.registerReceiver(setRingtoneReceiver, filter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622932.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, filter);
			}
		}
		// Controls are refreshed at once with whatever service state is known; onServiceConnected
		// refreshes them again once bound.
		updatePlayerControls();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// The share action is pinned to the toolbar when enabled and removed from the menu
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// refreshItem is kept only when the refresh action is offered; a spinner requested earlier
		// is replayed now that the item exists.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				showRefreshIcon();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			// This action always reports that there is no current track.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.share:
				// With a prepared service the share text uses its now-playing text, unless that is
				// empty or no_track, and then the current item's shareable URL; without one it
				// describes the playlist's current row.
				String message = "";
				if (audioService != null && audioService.isPrepared()) {
					String track = audioService.getNowPlayingText();
					if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, track);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUrl()) {
						if (message.length() > 0) {
							message += " ";
						}
						message += audioItem.url;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					message = listeningText(playlist.getCurrentItem());
				}
				// Falls back to the app name when neither source produced any text.
				if (message.length() == 0) {
					message = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoResId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll row is saved before expanding, so refreshList can restore it when the
				// expanded list arrives.
				saveScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case INFO_DIALOG_ID:
				LayoutInflater li = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							// OK and cancel both clear showingTrackInfo, so the dialog is not
							// restored after recreation.
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
			case PROGRESS_DIALOG_ID:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling stops a running fetch and forgets its item; the dialog is removed
				// only when a task was running.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(PROGRESS_DIALOG_ID);
						}
					}
				});
				return progress;
			default:
				break;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case INFO_DIALOG_ID:
				// Each section's heading, divider and text are shown only when its field is
				// non-empty and hidden otherwise, so a value from a previous track is never left
				// on screen.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						String titleString = trackInfoTitle;
						// A missing title falls back to the track_has_no_title string.
						if (titleString == null || titleString.length() == 0) {
							titleString = getString(R.string.track_has_no_title);
						}
						titleText.setText(titleString);
					}
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							// The scroll offset is restored only in the description branch, posted
							// to the view so it runs after this preparation returns.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			case PROGRESS_DIALOG_ID:
				// Picks the fetch by track type and location, and results are delivered to
				// showTrackInfo, which closes this dialog and opens the info dialog.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						// A stream is queried only when its URL differs from lastUrl; otherwise
						// the dialog opens at once without stream details.
						if (isNewUrl(item.url)) {
							pendingTrackInfoItem = item;
							StreamInfoTask.Callback trackInfoResultCallback = new StreamInfoTask.Callback() {
								@Override
								public void onResult(TrackInfo2 trackInfo) {
									showTrackInfo(item, trackInfo, null);
								}

								@Override
								public void onError(String html, int code) {
								}
							};
							StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoResultCallback);
							trackInfoTask = streamInfoTask;
							streamInfoTask.execute(new String[]{item.url});
						}
						else {
							showTrackInfo(item, TrackInfo2.empty(), null);
						}
					}
					else {
						pendingTrackInfoItem = item;
						TrackInfoCallback trackInfoResultCallback = new TrackInfoCallback() {
							@Override
							public void onTrackInfo(TrackInfo trackInfo) {
								showTrackInfo(item, TrackInfo2.empty(), trackInfo);
							}
						};
						if (item.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoResultCallback);
							trackInfoTask = assetInfoTask;
							try {
								String filename = item.url;
								String folder = playlist != null ? playlist.folder : "Audio622932/playlist_49";
								// Example: folder "Audio622932/playlist_49" and url "a.mp3" give
								// "Audio622932/playlist_49/a.mp3"; a null or empty folder leaves
								// just "a.mp3".
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, null, null);
										}
									});
								}
							}
						} else {
							UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoResultCallback);
							trackInfoTask = urlInfoTask;
							urlInfoTask.execute(new String[]{item.url});
						}
					}
				} else {
					// With no item to fetch, the progress dialog is removed on the next handler
					// turn.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(PROGRESS_DIALOG_ID);
							}
						});
					}
				}
				break;
			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current shuffle mode; any mode other than
		// SEQUENTIAL checks the on entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu sub = shuffleItem.getSubMenu();
			if (sub != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int shuffleModeId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem checkedItem = sub.findItem(shuffleModeId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				// ALL_TRACKS and ONE_TRACK check their own entries, and anything else checks off.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id;
				switch (repeatMode) {
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the sound types from setSoundWithPermission, and a grant applies
	 * that type to pendingTrackIndex. The pending request is cleared after every result, granted
	 * or not, including codes passed on to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_SOUND_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_SOUND_REQUEST: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		permissionRequest = -1;
		pendingTrackIndex = -1;
	}
}
