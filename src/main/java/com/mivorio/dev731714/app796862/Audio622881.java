/*
 * Runs an Android audio-player screen that lists a playlist in a RecyclerView, controls playback
 * through a bound AudioService and tracks downloads through a bound AudioCacheService. Playlists
 * are either built directly from resource arrays or requested from a manager service, which loads
 * a saved JSON file or expands the arrays and reports back by local broadcast to
 * PlaylistManagerReceiver, which then hands the playlist to the audio service. Playback state,
 * position and title broadcasts reach AudioServiceReceiver and drive the seek bar, time labels,
 * play/pause buttons and a blinking time label while paused. The shared fields playlist and
 * audioService are compared with isSameAs to tell whether this screen's playlist is the one
 * playing. Shuffle and repeat modes live in shared preferences, which take precedence over the
 * playlist's own values. Receivers and the audio-service binding last from onStart to onStop,
 * while the cache service stays bound from onCreate to onDestroy.
 */
package com.mivorio.dev731714.app796862;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

import com.mivorio.dev731714.app796862.Playlist.RepeatMode;
import com.mivorio.dev731714.app796862.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio622881 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Reconciles the cache service's per-URL records with the files on disk and with the audio
	 * service's playback, off the UI thread. It reports whether anything changed so onPostExecute
	 * can redraw the list. The activity field must be set before execute, because doInBackground
	 * reads it without a null check.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio622881 activity;

		/**
		 * There are two passes. With the audio service bound, the task also starts queued
		 * downloads and rewrites play states. Without it, only the cached flag and DOWNLOADED
		 * records are reconciled. Each loop checks isCancelled, so a cancelled task stops between
		 * items.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean allowCache = NetworkState.isStorageAvailable();
				boolean allowDownload = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					// setCurrent is true only when the audio service holds this screen's playlist.
					// Otherwise AudioItem.empty() is used as the current item, so no row matches
					// setItem.
					boolean setCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = setCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int len = activity.playlist.size();
					changed = false;
					for (int index = 0; index < len && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							boolean setItem = item.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// A flagged entry is unflagged when storage is unavailable or
									// its file is gone. Example: cached is true and
									// isStorageAvailable is false, so the flag is cleared and
									// changed becomes true.
									if (!(allowCache && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A DOWNLOADED entry without the flag gets the flag if its
									// file exists; otherwise it drops back to NONE. Either way the
									// row counts as changed.
									if (allowCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading only when downloads are allowed
								// and the item is downloadable and not a live stream.
								if (allowDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.audioCacheService.downloadFile(item.url);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!setCurrent || !setItem)) {
									// A row still marked PLAYING or STREAMING is set back to
									// STOPPED unless it is the service's current item of this
									// playlist, so at most one row keeps a playing state.
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item's status mirrors the service: STREAMING or PLAYING
							// while playing, PAUSED when paused. Any other service state leaves it
							// unchanged.
							if (setCurrent && setItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					int len = activity.playlist.size();
					changed = false;
					for (int index = 0; index < len && !isCancelled(); ++index) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.url;
							if (activity.audioCacheService.hasItem(url)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if (cacheItem.cached) {
									// continue skips the shared changed = true below for flagged
									// entries that still agree with the disk.
									if (allowCache && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									// Entries that are neither flagged nor DOWNLOADED need no
									// reconciliation in this pass.
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (allowCache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			// changed is autoboxed to a Boolean, which onPostExecute casts back.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on the UI thread. A cancelled task or an unchanged result leaves the list alone;
		 * otherwise the adapter redraws every row to show the new cache states.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	/**
	 * Mirrors the audio service's broadcasts into the controls while the activity is started.
	 * Every broadcast is dropped unless the service is playing this screen's playlist, so playback
	 * started from another screen never moves these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!Audio622881.this.isPlaylistActive()) {
				return;
			}
			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				// The STATE extra must be the exact name of a PlaybackState constant, because
				// valueOf accepts nothing else.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
				switch (state) {
					// Preparing shows the new title and the pause button at once. It rewinds the
					// seek bar and time label to zero before position updates begin.
					case Preparing:
						if (Audio622881.this.audioService != null) {
							String trackTitle = Audio622881.this.audioService.getNowPlayingText();
							Audio622881.this.setTrackTitleText(trackTitle);
						}
						Audio622881.this.updatePlayPauseButtons(true);
						Audio622881.this.resetTitleBlink();
						if (Audio622881.this.seekBar != null) {
							Audio622881.this.seekBar.setProgress(0);
						}
						Audio622881.this.setCurrentTimeText("0:00");
						break;
					// onStop clears seekBar, so the Stopped case looks it up again before
					// rewinding it.
					case Stopped:
						if (Audio622881.this.seekBar == null) {
							Audio622881.this.seekBar = (SeekBar)Audio622881.this.findViewById(R.id.seekbar);
						}
						if (Audio622881.this.seekBar != null) {
							Audio622881.this.seekBar.setProgress(0);
						}
						Audio622881.this.setCurrentTimeText("0:00");
						Audio622881.this.updatePlayPauseButtons(false);
						Audio622881.this.resetTitleBlink();
						// The title is blanked unless it already reads no_track, which is kept.
						if (Audio622881.this.statusText != null && !Audio622881.this.statusText.equals(Audio622881.this.getString(R.string.no_track))) {
							Audio622881.this.setTrackTitleText("");
						}
						break;
					// Paused starts the blink timer, which toggles the current-time label until
					// resetTitleBlink stops it.
					case Paused:
						Audio622881.this.updatePlayPauseButtons(false);
						if (Audio622881.this.blinkController != null) {
							Audio622881.this.blinkController.start();
						}
						break;
					case Playing:
						// Playing reloads duration, position and title from the service and
						// schedules progressRunner.
						Audio622881.this.updatePlaybackUi();
						Audio622881.this.updatePlayPauseButtons(true);
						Audio622881.this.resetTitleBlink();
						break;
					default:
						break;
				}
				// After any state change the list redraws, so its rows can show the new play
				// state.
				RecyclerView.Adapter adapter = Audio622881.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
				// The SEEK_POSITION extra goes to both the seek bar and the formatted time label.
				// Without a seek bar the label is left unchanged.
				if (Audio622881.this.seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					Audio622881.this.seekBar.setProgress(pos);
					String posStr = TimeFormatter.format(pos);
					Audio622881.this.setCurrentTimeText(posStr);
				}
				return;
			} else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String playingText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// A missing or empty text shows no_track. When the service is stopped and the
				// title is not no_track, the text is blanked instead, matching the Stopped case.
				if (playingText == null || playingText.length() == 0) {
					playingText = Audio622881.this.getString(R.string.no_track);
				} else if (Audio622881.this.audioService != null && Audio622881.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio622881.this.statusText != null) {
					String noTrack = Audio622881.this.getString(R.string.no_track);
					if (!Audio622881.this.statusText.equals(noTrack)) {
						playingText = "";
					}
				}
				Audio622881.this.setTrackTitleText(playingText);
				return;
			} else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
				return;
			} else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (error != null) {
					Audio622881.this.setTrackTitleText(error);
				}
			}
		}
	}
	/**
	 * Applies the results of the playlist manager's load, expand and save requests. LOADED and
	 * EXPANDED take the manager's current playlist, reapply this screen's shuffle and repeat modes
	 * and pass it to the audio service. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean switchOver;
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// switchOver is decided before this.playlist is replaced. It is true only when the
				// service is bound and holds either no playlist or the one this screen had.
				// Example: a null service gives false, and so does a service playing another
				// screen's playlist, so that playback is not taken over.
				if ((Audio622881.this.audioService == null) || (Audio622881.this.audioService.getPlaylist() != null)
						&& (!Audio622881.this.audioService.getPlaylist().isSameAs(Audio622881.this.playlist))) {
					switchOver = false;
				} else {
					switchOver = true;
				}
				// Modes are read before the swap, so the saved preferences, or failing those the
				// old playlist's values, carry over to the new playlist.
				RepeatMode repeatMode = Audio622881.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio622881.this.getShuffleMode();
				Playlist playlist = Audio622881_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio622881.this.playlist = playlist;
					Audio622881.this.playlist.repeatMode = repeatMode;
					Audio622881.this.playlist.shuffleMode = shuffleMode;
					Audio622881.this.syncWithServicePlaylist(Audio622881.this.playlist);
					Audio622881.this.refreshPlaylistAdapter();
					Audio622881.this.updateShuffleIndicator(Audio622881.this.getShuffleMode());
					Audio622881.this.updateRepeatIndicator(Audio622881.this.getRepeatMode());
					// Only the LOADED path saves right away; the expand request already asks the
					// manager to save after expanding.
					Audio622881.this.savePlaylist();
					if (switchOver) {
						Audio622881.this.audioService.setPlaylist(Audio622881.this.playlist);
						// startPosition is reset after every setPlaylist hand-over in this class.
						Audio622881.this.audioService.startPosition = 0;
					}
					// updatePlaybackUi runs after the hand-over, so isPlaylistActive sees the new
					// playlist.
					Audio622881.this.updatePlaybackUi();
					if (Audio622881.this.audioService != null && Audio622881.this.isPlaylistActive()
							&& Audio622881.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						if (Audio622881.this.blinkController != null) {
							Audio622881.this.blinkController.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A failed load falls back to expanding from the resource arrays, which also
				// starts the refresh spinner.
				Audio622881.this.expandPlaylist();
			} else if ("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if ((Audio622881.this.audioService == null) || (Audio622881.this.audioService.getPlaylist() != null)
						&& (!Audio622881.this.audioService.getPlaylist().isSameAs(Audio622881.this.playlist))) {
					switchOver = false;
				} else {
					switchOver = true;
				}
				RepeatMode repeatMode = Audio622881.this.getRepeatMode();
				ShuffleMode shuffleMode = Audio622881.this.getShuffleMode();
				Playlist playlist = Audio622881_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Audio622881.this.playlist = playlist;
					Audio622881.this.playlist.repeatMode = repeatMode;
					Audio622881.this.playlist.shuffleMode = shuffleMode;
					Audio622881.this.syncWithServicePlaylist(Audio622881.this.playlist);
					Audio622881.this.refreshPlaylistAdapter();
					Audio622881.this.updateShuffleIndicator(Audio622881.this.getShuffleMode());
					Audio622881.this.updateRepeatIndicator(Audio622881.this.getRepeatMode());
					if (switchOver) {
						Audio622881.this.audioService.setPlaylist(Audio622881.this.playlist);
						Audio622881.this.audioService.startPosition = 0;
					}
				}
				// The spinner stops even when the manager returned no playlist.
				Audio622881.this.stopRefreshAnimation();
			} else if ("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
					// stops the spinner; other errors leave it running.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
					case ERROR_EXPANDING:
						Audio622881.this.stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
	 */
	static private MivorioActivity.ActivityChecker parentHelper = new MivorioActivity.ActivityChecker();
	static private boolean defaultFlag = true;

	/**
	 * Set in onCreate. Every receiver here is registered with it, so only in-process broadcasts
	 * reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Background colour of the music controls, supplied by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Content view of dialog 2. It is inflated in onCreateDialog and filled in onPrepareDialog.
	 */
	private View trackInfoView;
	/**
	 * True while dialog 2 is up. It is saved across recreation and cleared by the dialog's OK
	 * button or by cancelling it.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the track info dialog. It is saved in onSaveInstanceState and reapplied
	 * after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for dialog 2, set by onTrackInfoLoaded and kept in saved state so the dialog can be
	 * rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched behind dialog 3. It is saved as a Parcelable so a recreated
	 * activity resumes the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running fetch behind dialog 3. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask currentInfoTask;
	/**
	 * URL compared by isNewBadHtml; a live stream whose URL equals it skips the stream info fetch.
	 */
	volatile String lastBadHtml;
	/**
	 * Cache sync task; onStop cancels and drops it.
	 */
	private CacheSyncTask infoTask;
	/**
	 * True when the track arrays call for expansion through the playlist manager rather than a
	 * direct build; saved across recreation.
	 */
	private boolean playlistExpandable;
	/**
	 * Starts track 0 once the service and playlist are both ready. It is set only on a fresh
	 * launch that did not come from the notification, and it is cleared after one attempt.
	 */
	private boolean autoPlayOnStart;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Passed to AppInfo.getAppName when share text falls back to the app name.
	 */
	int themeIndex = -1;
	/**
	 * Refresh action whose expanded action view serves as the spinner. It is null until the menu
	 * is created, or when no refresh action is wanted.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a spinner request made before the menu existed; onCreateOptionsMenu replays it.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text given to setTrackTitleText. It is compared with no_track in several places and
	 * saved across recreation.
	 */
	private String statusText;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	/**
	 * Both fields hold -1 when no ringtone request is pending. permissionRequestCode is 1, 2 or 3
	 * for ringtone, notification or alarm. pendingRingtoneType holds the track index, because
	 * callers pass the index in that slot.
	 */
	private int permissionRequestCode = -1;
	private int pendingRingtoneType = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast toast = null;
	/**
	 * This screen's playlist. It is compared with the service's playlist by isSameAs to tell
	 * whether it is the one playing.
	 */
	private Playlist playlist;
	/**
	 * Tint for the transport controls and for the shuffle and repeat indicators when on. Both
	 * colours are replaced by applyToolbarTheme, which onCreate calls.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * Set when the binding connects and cleared in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * serviceBinding is set before bindService, so onStart and playTrackAt do not bind twice.
	 * onStop unbinds if either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context-menu entries are offered and acted on; all start true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * Visibility that the blink runnable applies on its next tick; it flips after each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Views looked up lazily by their setters. onStop clears titleView and seekBar, and
	 * playTrackAt clears titleView, so they are found again on next use.
	 */
	private TextView titleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton pauseButton;
	private ImageButton playButton;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession pendingLoader;
	/**
	 * Created with the activity, so runnables posted to it run on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int displayRotation = -1;
	/**
	 * Track to start once playback is possible, read from the AutoPlayTrack extra on a fresh
	 * launch; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// On connect the UI is refreshed first, then the two playlists are reconciled. When the
		// service already holds an equal playlist, this screen adopts the service's object, so
		// both share one instance and its current index.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			Audio622881.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			boolean flag = true;
			Audio622881.this.serviceBound = flag;
			Audio622881.this.updatePlaybackUi();
			if (audioService != null) {
				if (isPlaylistActive()) {
					AudioService.PlaybackState playerState = audioService.getState();
					if (playerState == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (playlistAdapter != null) {
								playlistAdapter.setPlaylist(servicePlaylist);
							}
						}
					} else {
						// A service with no playlist or an empty one takes ours.
						// setAutoPlay(false) stops it from beginning playback by itself.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					// Auto-play starts only when it will not interrupt other playback: the service
					// is stopped, or paused on a different playlist. The pending request is
					// consumed either way, so it runs at most once, and a specific track wins over
					// track 0.
					boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
					if (autoPlayTrack >= 0) {
						if (canAutoPlay) {
							playTrackAt(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayOnStart = false;
					} else if (autoPlayOnStart) {
						if (canAutoPlay) {
							playTrackAt(0);
						}
						autoPlayOnStart = false;
					}
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Only the bound flag drops; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// Selects the audio_cache.dat cache before calling mergeAndDelete with the second file
			// name, so that call runs after the switch.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.switchCache("audio_cache.dat");
			String oldFile = "Audio622881_cache.dat";
			audioCacheService.mergeAndDelete(oldFile);
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// pendingLoader is dropped along with the connection.
			pendingLoader = null;
		}
	};

	/**
	 * Runs on each tick of the BlinkTimer, started while playback is paused, hiding and showing
	 * the current-time label in turn. It does nothing before that label has been looked up.
	 */
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (Audio622881.this.currentTimeView != null) {
				int visibility;
				TextView view;
				if (Audio622881.this.blinkVisible) {
					view = Audio622881.this.currentTimeView;
					visibility = View.VISIBLE;
				} else {
					view = Audio622881.this.currentTimeView;
					visibility = View.INVISIBLE;
				}
				view.setVisibility(visibility);
				Audio622881.this.blinkVisible = !Audio622881.this.blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for its position and reposts itself every 1000 ms while playing, so
	 * updates stop by themselves once playback stops. A position of -1 shows 0:00 on the label.
	 */
	private Runnable progressRunner = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				String posStr;
				if (pos != -1) {
					seekBar.setProgress(pos);
					posStr = TimeFormatter.format(pos);
				} else {
					seekBar.setProgress(pos);
					posStr = "0:00";
				}
				setCurrentTimeText(posStr);
				boolean playing = audioService.isPlaying();
				if (playing) {
					seekBar.postDelayed(Audio622881.this.progressRunner, 1000L);
				}
			}
		}
	};

	/**
	 * Builds "title (album, artist, extra)" from the non-empty parts, then appends the URL for
	 * remote items. For example, title "Song", empty album, artist "Band" and extra "Live" give
	 * "Song (Band, Live)" plus a space and the URL. An item without a title uses just its URL. The
	 * result is wrapped in listening_to, or empty when there is nothing to describe.
	 */
	private String describeTrack(AudioItem item) {
		String trackInfo = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String extra = item.year;
				// Null and empty strings both count as missing parts.
				boolean album2 = album != null && album.length() > 0;
				boolean artist2 = artist != null && artist.length() > 0;
				boolean extra2 = extra != null && extra.length() > 0;
				if (album2 || artist2 || extra2) {
					String details = title + " (";
					if (album2) {
						details += album;
						if (artist2) {
							details += ", " + artist;
						}
						if (extra2) {
							details += ", " + extra;
						}
					} else if (artist2) {
						details += artist;
						if (extra2) {
							details += ", " + extra;
						}
					} else if (extra2) {
						details += extra;
					}
					title = details + ")";
				}
				if (item.isRemote()) {
					String urlPrefix = "";
					if (title.length() > 0) {
						urlPrefix = " ";
					}
					trackInfo = title + urlPrefix + item.url;
				} else {
					trackInfo = title;
				}
			} else {
				String url = item.url;
				if (url != null && url.length() > 0) {
					trackInfo = item.url;
				}
			}
		}
		// Callers such as the share actions test for the empty result and fall back to the app
		// name.
		String listeningTo = trackInfo.length() > 0 ? getString(R.string.listening_to, trackInfo) : "";
		return listeningTo;
	}

	/**
	 * Maps requestCode 1, 2 or 3 to TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM and sets that
	 * sound from the track at the second argument, which is the track index whatever its name
	 * says. Both values are stored first, so the permission result or the rationale dialog can
	 * finish the request later.
	 */
	private void requestWriteAndSetRingtone(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1:
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			// The request was handled at once, so nothing stays pending.
			permissionRequestCode = -1;
			pendingRingtoneType = -1;
		} else {
			// When Android asks for a rationale, a confirm dialog explains it, and only OK
			// requests the permission. Cancel or the negative button clears the pending request.
			// The result comes back to onRequestPermissionsResult under the same code.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio622881.this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								pendingRingtoneType = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						permissionRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestCode);
			}
		}
	}

	/**
	 * Asks the playlist manager to load Audio622881_playlist.json, limited by maxAge in
	 * milliseconds. Its answer is handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.action.LOAD", null, this, Audio622881_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622881_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Fills the dialog 2 fields from the item plus optional stream info and tags. With no stream
	 * info the title is the item title alone. Otherwise the song title follows after a blank line:
	 * item title Radio and song Tune give Radio, two line separators, then Tune.
	 */
	private void onTrackInfoLoaded(AudioItem item, TrackInfo2 info, TrackInfo tags) {
		String shoutcastInfo = "";
		if (info == null || info == TrackInfo2.empty()) {
			trackInfoTitle = item.title;
		} else {
			String sep = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + sep + sep + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// A non-zero status value selects the online text.
			shoutcastInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
			// Each line of the stream summary comes from a format string. Current and unique
			// listeners share one line, followed by the peak, max and bitrate lines.
			shoutcastInfo += sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
			shoutcastInfo += sep + getString(R.string.metadata_peak_listeners, info.peakListeners);
			shoutcastInfo += sep + getString(R.string.metadata_max_listeners, info.maxListeners);
			shoutcastInfo += sep + getString(R.string.metadata_bitrate, info.bitrate);
		}
		trackInfoShoutcast = shoutcastInfo;
		// Missing tags give an empty artist, album and year, which onPrepareDialog hides.
		trackInfoArtist = tags != null ? tags.artist : "";
		trackInfoAlbum = tags != null ? tags.album : "";
		trackInfoYear = tags != null ? tags.year : "";
		trackInfoDescription = item.description;
	}

	/**
	 * Completes a fetch. It clears the task and pending item at once, then on the handler thread
	 * replaces progress dialog 3 with info dialog 2 after filling its fields, with the description
	 * scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
		currentInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					onTrackInfoLoaded(item, info, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * Shuffle on keeps the current drawable and tints it primary. Sequential resets the drawable
	 * and tints it secondary.
	 */
	private void updateShuffleIndicator(ShuffleMode mode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (mode) {
				case SHUFFLE:
					shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
				default:
					shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to this screen's playlist and to the service's, persists it under
	 * PLAYLIST_MODE and shows the toast, which showToast skips when the message is null or empty.
	 */
	private void setShuffleMode(ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist current;
		if (audioService == null) {
			current = null;
		} else {
			current = audioService.getPlaylist();
		}
		if (current != null) {
			current.shuffleMode = mode;
			// The service's playlist is shuffled only if its order differs from ours. A list whose
			// order already matches is not shuffled again, so both lists keep one order.
			if (mode == ShuffleMode.SHUFFLE && (playlist == null || !current.hasSameOrder(playlist))) {
				current.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name, so loadSavedShuffleMode can read it back with valueOf.
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		showToast(toastMessage);
	}

	/**
	 * ALL_TRACKS and ONE_TRACK show their own drawables tinted primary. OFF shows the plain repeat
	 * drawable tinted secondary.
	 */
	private void updateRepeatIndicator(RepeatMode mode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (mode) {
				case ALL_TRACKS:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				case OFF:
				default:
					repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the mode to the service and the local playlist, updates the indicator and persists it
	 * under REPEAT_MODE, which loadSavedRepeatMode reads back.
	 */
	private void setRepeatMode(RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		showToast(toastMessage);
	}

	/**
	 * One listener serves both buttons, so it must tell OK from cancel by the which argument. The
	 * cancel listener covers back and touches outside the dialog.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pause button shows only while this screen's playlist is playing; in every other case the
	 * play button shows. Both buttons are looked up on first use.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean hide = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			int visibility = hide ? View.GONE : View.VISIBLE;
			playButton.setVisibility(visibility);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			int visibility = hide ? View.VISIBLE : View.GONE;
			pauseButton.setVisibility(visibility);
		}
	}

	/**
	 * Returns false with no cache service or an empty name. Otherwise it checks the path that the
	 * cache service resolves for the name.
	 */
	private boolean cachedFileExists(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * True for a URL that differs from lastBadHtml; a null URL is never new.
	 */
	private boolean isNewBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Used when the app cannot yet write system settings. It stores the request, then on OK opens
	 * the system write-settings screen for this package with request code 50, which
	 * onActivityResult checks before resuming.
	 */
	private void requestWriteSettingsAndSet(int requestCode, int ringtoneType) {
		permissionRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					permissionRequestCode = -1;
					pendingRingtoneType = -1;
					break;
				}
			}
		};
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		};
		showConfirmDialog(message, listener, cancelListener);
	}

	/**
	 * Hands newPlaylist to the service, first carrying over the current track and the player state
	 * when the service already holds a playlist. If the service's playlist neither matches the
	 * field nor isSameAs newPlaylist, the service is left untouched.
	 */
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				// Index repair runs only when the service's playlist does not match the playlist
				// field, which at both call sites already holds newPlaylist.
				if (!servicePlaylist.matches((Object)playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// The service's index is reused when it still points at the service's current
					// item. Otherwise newPlaylist is searched by item, then by URL. Example:
					// service index 4 holds a different item, and the current item is found at 2
					// in newPlaylist, so newPlaylist's current index becomes 2. An index of -1
					// leaves newPlaylist as it was.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The player state is copied whenever the service had a playlist, matching or not.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A single Toast is created lazily and only its text is replaced, so repeated messages reuse
	 * one toast. Null or empty messages show nothing.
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
	 * requestedColor -1 means the primary colour comes from the toolbar theme's text colour. The
	 * secondary colour is derived from that theme and the primary colour, or equals the primary
	 * when no theme is found. Transport buttons and the title and time labels take the primary
	 * colour; shuffle and repeat take the secondary colour until their indicators are updated for
	 * the current mode.
	 */
	private void applyToolbarTheme(int requestedColor) {
		if (requestedColor != -1) {
			primaryColor = requestedColor;
		} else {
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				int color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
				primaryColor = color;
			}
		}
		int color;
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			color = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
			secondaryColor = color;
		}
		ImageView play;
		color = primaryColor;
		int view = R.id.play;
		play = (ImageView)findViewById(view);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		view = R.id.pause;
		play = (ImageView)findViewById(view);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		TextView titleText;
		view = R.id.track_title;
		titleText = (TextView)findViewById(view);
		if (titleText != null) {
			titleText.setTextColor(color);
		}
		view = R.id.time_current;
		titleText = (TextView)findViewById(view);
		if (titleText != null) {
			titleText.setTextColor(color);
		}
		view = R.id.prev;
		play = (ImageView)findViewById(view);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		view = R.id.next;
		play = (ImageView)findViewById(view);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		color = secondaryColor;
		view = R.id.indicator_shuffle;
		play = (ImageView)findViewById(view);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		view = R.id.indicator_repeat;
		play = (ImageView)findViewById(view);
		if (play != null) {
			play.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
		color = primaryColor;
		view = R.id.time_total;
		titleText = (TextView)findViewById(view);
		if (titleText != null) {
			titleText.setTextColor(color);
		}
	}

	/**
	 * index is the track position and type a RingtoneManager type. Every caller passes
	 * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, the only types getRingtoneTypeName accepts.
	 * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and a
	 * phone radio when setting the ringtone. The first failure shows a long toast.
	 */
	private void setRingtoneOfType(int index, int type) {
		if (isExternalStorageMounted()) {
			String trackTitle;
			if (playlist != null) {
				AudioItem item;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						trackTitle = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, trackTitle, Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService does the work; it receives the item, the playlist's
						// folder and the type.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String trackTitle = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, trackTitle, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Makes trackIndex current. Then, when the adapter has that item and the service is bound, it
	 * hands the playlist over with auto-play off and sends the play action with TRACK_INDEX. If
	 * the service is not yet bound, the same intent binds it; otherwise the controls refresh at
	 * once. recyclerView must already exist.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (playlistAdapter != null) {
			audioItem = (AudioItem)playlistAdapter.getItem(trackIndex);
		}
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio622881.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Dropping titleView makes the next title update look the view up again.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String string = getString(R.string.Audio622881_activity_title);
		return string;
	}

	private static String getAnalyticsEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Turns a RingtoneManager type into its display name for toasts; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int typeId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			typeId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			typeId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		String string = getString(typeId);
		return string;
	}

	/**
	 * Records the text in statusText even when the view is missing, so comparisons with no_track
	 * and the saved state stay current.
	 */
	private void setTrackTitleText(String titleText) {
		statusText = titleText;
		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(titleText);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The same folder and id as the resource-built playlist in onCreate. The spinner
	 * stops on PLAYLIST_EXPANDED or on ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622881_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio622881/playlist_6";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist playlist = builder.build();
		// The built playlist is published as the manager's current playlist before the service
		// starts. The receiver later reads getCurrentPlaylist for the result.
		Audio622881_PlaylistManager.setCurrentPlaylist(playlist);
		// The four resource arrays give files, titles, descriptions and track types. onCreate uses
		// the same arrays for a direct build.
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622881_track_files);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622881_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622881_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622881_track_types);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622881_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, with this activity as click and context-menu listener and
	 * a fixed row layout, or swaps in the current playlist. It then restores the list position.
	 * Pending auto-play runs here when the service is already bound; otherwise onServiceConnected
	 * handles it.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622881);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		// Same rule as onServiceConnected: play only when the service is stopped, or paused on
		// another playlist. Both auto-play branches reach the line that clears autoPlayOnStart;
		// with nothing pending the method returns early.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayOnStart) {
				boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !sameAsService)) {
					playTrackAt(0);
				}
			} else {
				return;
			}
			autoPlayOnStart = false;
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * App-wide named preferences file holding the shuffle and repeat modes. The list position uses
	 * the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Order of sources: saved preference, then the playlist, then the service, then SEQUENTIAL.
	 * loadSavedShuffleMode already defaults to SEQUENTIAL whenever preferences exist, so the later
	 * fallbacks apply only if getPrefs returns null.
	 */
	private ShuffleMode getShuffleMode() {
		ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Same order as getShuffleMode, ending in OFF; the saved value wins whenever preferences
	 * exist.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode mode = loadSavedRepeatMode();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	private RepeatMode loadSavedRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = RepeatMode.OFF.name();
			String modeName = prefs.getString("REPEAT_MODE", name);
			// Values are written with name(), so valueOf reads them back; a missing key yields
			// OFF.
			mode = RepeatMode.valueOf(modeName);
		}
		return mode;
	}

	private ShuffleMode loadSavedShuffleMode() {
		ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String name = ShuffleMode.SEQUENTIAL.name();
			String modeName = prefs.getString("PLAYLIST_MODE", name);
			mode = ShuffleMode.valueOf(modeName);
		}
		return mode;
	}

	/**
	 * Scrolls to the first row that was fully visible when saveListState last ran, or to row 0.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, plus the playlist's player state name
	 * and current index under playerState and currentTrack. Nothing is saved before the layout
	 * manager exists.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						String playbackState = playlist.playerState.name();
						editor.putString("playerState", playbackState);
						listIndex = playlist.getCurrentIndex();
						editor.putInt("currentTrack", listIndex);
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A primaryColor of -1 leaves the control bar background as it was. surfaceColor goes to
	 * applyToolbarTheme, where -1 selects the theme colour.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int surfaceColor) {
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			LinearLayout musicControls;
			int view = R.id.music_controls;
			musicControls = (LinearLayout)findViewById(view);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(surfaceColor);
	}

	// True when the audio service is bound and plays this activity's playlist.
	private boolean isPlaylistActive() {
		boolean ready;
		if (audioService == null) {
			ready = false;
		} else if (playlist == null) {
			ready = false;
		} else if (!playlist.isSameAs(audioService.getPlaylist())) {
			ready = false;
		} else {
			ready = true;
		}
		return ready;
	}

	/**
	 * Before Android M no permission is needed to write system settings, so the result is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this)
				: true;
	}

	/**
	 * A device without a TelephonyManager is treated as having a radio. Otherwise PHONE_TYPE_NONE
	 * means no radio, which hides the ringtone option and blocks setting a ringtone.
	 */
	private boolean hasPhoneRadio() {
		boolean result;
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null) {
			result = true;
		} else {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * True only when external storage is mounted with read and write access.
	 */
	private static boolean isExternalStorageMounted() {
		String status = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(status);
	}

	/**
	 * The refresh item appears as an expanded action view while work runs. If the menu is not
	 * built yet, the request is remembered in startProgressPending and replayed by
	 * onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			startProgressPending = false;
			MenuItemCompat.expandActionView(refreshMenuItem);
		} else {
			startProgressPending = true;
		}
	}

	/**
	 * Always clears the pending flag, so a later menu build does not restart the spinner.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressPending = false;
	}

	/**
	 * Publishes the playlist as the manager's current playlist before asking the manager to save
	 * it to Audio622881_playlist.json.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.action.SAVE", null, this, Audio622881_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622881_playlist.json");
		Audio622881_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Rebuilds the seek bar, times, title and buttons from the service. The seek bar is looked up
	 * every time because onStop clears it; without it nothing happens. When the service is missing
	 * or playing another playlist, everything resets to zero and no_track.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlaylistActive()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				String trackTitle = getString(R.string.no_track);
				setTrackTitleText(trackTitle);
				resetTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			} else {
				seekBar.setEnabled(true);
				// Only a prepared player reports a duration; an unprepared one just rewinds the
				// bar.
				if (audioService.isPrepared()) {
					int max = audioService.getDuration();
					seekBar.setMax(max);
					// max is reused here as a flag: 1 means refresh the title from the service,
					// because the title view is unknown, the status is null or it still reads
					// no_track. Example: statusText equals no_track, so the service's now-playing
					// text replaces it.
					if (titleView == null || statusText == null) {
						max = 1;
					} else {
						String noTrack = getString(R.string.no_track);
						if (statusText.equals(noTrack)) {
							max = 1;
						} else {
							max = 0;
						}
					}
					if (max != 0) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitleText(trackTitle);
					}
					// A position or duration of -1 shows 0:00.
					max = audioService.getPosition();
					String posStr;
					if (max != -1) {
						seekBar.setProgress(max);
						posStr = TimeFormatter.format(max);
					} else {
						seekBar.setProgress(0);
						posStr = "0:00";
					}
					setCurrentTimeText(posStr);
					max = audioService.getDuration();
					if (max != -1) {
						posStr = TimeFormatter.format(max);
					} else {
						posStr = "0:00";
					}
					setTotalTimeText(posStr);
					// progressRunner keeps the bar moving while playing and stops rescheduling
					// itself once playback stops.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunner, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}
			}
		} else {
			return;
		}
		// The listener is set again on each call. A user drag moves playback only while this
		// screen's playlist plays, but the time label follows the thumb whenever a service is
		// bound.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && Audio622881.this.audioService != null) {
					if (Audio622881.this.isPlaylistActive()) {
						Audio622881.this.audioService.seekTo(progress);
					}
					String posStr = TimeFormatter.format(progress);
					Audio622881.this.setCurrentTimeText(posStr);
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// audioService is non-null here, because the inactive case returned above.
		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Stops blinking and leaves the time label visible; does nothing before the label has been
	 * looked up.
	 */
	private void resetTitleBlink() {
		if (blinkController != null && currentTimeView != null) {
			blinkController.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 comes from the write-settings screen opened by
		// requestWriteSettingsAndSet. If permission is now granted and a request is pending, it
		// continues with the storage permission step; otherwise the request is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && pendingRingtoneType != -1) {
					requestWriteAndSetRingtone(permissionRequestCode, pendingRingtoneType);
				}
			} else {
				permissionRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int viewId = view.getId();
		// Play hands this playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex;
				if (playlist == null) {
					trackIndex = 0;
				} else {
					trackIndex = playlist.getCurrentIndex();
				}
				intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				startService(intent);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			// Prev and next go to the service only while it plays this playlist. Otherwise they
			// just move the local cursor and redraw the list, without starting playback.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio622881.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(Audio622881.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (viewId == R.id.indicator_shuffle) {
			String toastMessage;
			ShuffleMode mode;
			ShuffleMode currentMode = getShuffleMode();
			// Any mode other than SEQUENTIAL counts as on, so a click turns it off.
			if (currentMode == ShuffleMode.SEQUENTIAL) {
				mode = ShuffleMode.SHUFFLE;
				toastMessage = getString(R.string.audio_shuffle_is_on);
			} else {
				mode = ShuffleMode.SEQUENTIAL;
				toastMessage = getString(R.string.audio_shuffle_is_off);
			}
			setShuffleMode(mode, toastMessage);
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode nextMode;
			RepeatMode currentMode = getRepeatMode();
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
			// step.
			switch (currentMode) {
				case OFF:
					nextMode = RepeatMode.ONE_TRACK;
					setRepeatMode(nextMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					nextMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(nextMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					nextMode = RepeatMode.OFF;
					setRepeatMode(nextMode, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Menu item ids are track positions and group ids select the action, as set up in
		// onCreateItemContextMenu; an id of -1 goes to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group 6 stores the item and opens progress dialog 3. Its onPrepareDialog starts the
		// fetch that later replaces it with dialog 2.
		if (groupId == 6) {
			if (playlist != null) {
				AudioItem selectedTrack = playlist.getItem(trackIndex);
				if (selectedTrack != null) {
					pendingTrackInfoItem = selectedTrack;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			// Groups 1 to 3 set the ringtone, notification and alarm sounds. When system settings
			// are writable the storage permission step runs next; otherwise the user is first sent
			// to the write-settings screen.
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSetRingtone(1, trackIndex);
					} else {
						requestWriteSettingsAndSet(1, trackIndex);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSetRingtone(2, trackIndex);
					} else {
						requestWriteSettingsAndSet(2, trackIndex);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWriteAndSetRingtone(3, trackIndex);
					} else {
						requestWriteSettingsAndSet(3, trackIndex);
					}
				}
				break;
			// Share uses describeTrack and falls back to the app name when it is empty. A missing
			// playlist or item shows an error toast instead.
			case 4:
				if (shareMenuEnabled) {
					Intent intent = null;
					int error;
					if (playlist != null) {
						AudioItem selectedTrack = playlist.getItem(trackIndex);
						if (selectedTrack != null) {
							String trackInfo = describeTrack(selectedTrack);
							if (trackInfo.length() == 0) {
								String appName = AppInfo.getAppName(this, themeIndex);
								trackInfo = getString(R.string.listening_to, appName);
							}
							intent = new Intent("android.intent.action.SEND");
							intent.setType("text/plain");
							intent.putExtra("android.intent.extra.TEXT", trackInfo);
						} else {
							error = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, error, Toast.LENGTH_LONG).show();
						}
					} else {
						error = R.string.error_no_playlist;
						Toast.makeText(this, error, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			// Group 11 downloads a track and then plays it. A PendingIntent for the audio
			// service's play action carries the index, playlist id, manager prefix, title, and a
			// second PendingIntent that reloads the saved playlist. The download is queued with it
			// so playback can start once the download finishes.
			case 11:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLiveStream()) {
						// Each PendingIntent gets its own request code from IdGenerator, so the
						// two are kept apart rather than matched as one.
						int requestCode = IdGenerator.next();
						Playlist selectedPlaylist = playlist;
						String title = selectedTrack.title;

						Intent startPlayIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, Audio622881.this, AudioService.class);
						startPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
						startPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
						if (selectedPlaylist != null) {
							String playlistId = selectedPlaylist.id;
							startPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlistId);
						}
						String prefix = Audio622881_PlaylistManager.getActionPrefix();
						startPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", prefix);
						if (title != null && !title.isEmpty()) {
							startPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
						}
						Intent loadIntent = Audio622881_PlaylistManager.buildLoadIntent(Audio622881.this, "Audio622881_playlist.json");
						int loadRequestCode = IdGenerator.next();
						PendingIntent pendingPlaylistLoadIntent = PendingIntent.getService(Audio622881.this, loadRequestCode, loadIntent, 0);
						startPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistLoadIntent);
						PendingIntent pendingStartPlayIntent = PendingIntent.getService(Audio622881.this, requestCode, startPlayIntent, 0);
						if (pendingStartPlayIntent != null) {
							// With the cache service bound the download is queued directly.
							// Otherwise a DOWNLOAD intent starts the service with the same
							// auto-play intent.
							if (audioCacheService != null) {
								audioCacheService.queueDownload(selectedTrack.url, false, true, pendingStartPlayIntent);
							} else {
								Intent startDownloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								startDownloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", selectedTrack.url);
								startDownloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
								startDownloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", pendingStartPlayIntent);
								startService(startDownloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Group 12 downloads without playing, by a direct call or a service intent.
			case 12:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
					if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLiveStream()) {
						if (audioCacheService == null) {
							Intent intent2Start = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent2Start.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", selectedTrack.url);
							intent2Start.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
							startService(intent2Start);
						} else {
							audioCacheService.downloadFile(selectedTrack.url);
						}
					}
				}
				break;
			// Group 13 cancels a download and needs the cache service to be bound.
			case 13:
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
					if (selectedTrack != null) {
						audioCacheService.cancelDownload(selectedTrack.url);
					}
				}
				break;
			// Groups 14 and 15 both play the selected track.
			case 14:
			case 15:
				playTrackAt(trackIndex);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			// Groups 16 and 17 pause or stop only when the selected row is the current track of
			// the playlist the service plays.
			case 16:
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, Audio622881.this, audioService.getClass()));
				}
				break;
			case 17:
				if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, Audio622881.this, audioService.getClass()));
				}
				break;
			// Group 18 restarts a track from 0. The playing track is also seeked to 0, and the
			// cached progress for its URL is reset whenever the cache service is bound. The list
			// redraws after either change.
			case 18:
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(trackIndex))) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUrl(trackIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Group 19 deletes the cached copy, either directly or through a DELETE intent.
			case 19:
				if (playlist != null) {
					AudioItem selectedTrack = playlist.getItem(trackIndex);
					if (selectedTrack != null) {
						if (audioCacheService == null) {
							Intent deleteIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", selectedTrack.url);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCached(selectedTrack.url);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622881_activity_title);
		// The music controls are inflated from a stub; setInflatedId(-1), which is View.NO_ID,
		// leaves the inflated view without an id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// The layout must contain R.id.recycler, because this call and later calls use
		// recyclerView directly.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean trackInfoPending;
		// Saved state restores dialog 2's texts, the pending fetch item and the spinner and
		// refresh flags. A pending fetch item also counts as track info in progress.
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		boolean fromNotification;
		if (intent != null) {
			// AutoPlayTrack is honoured only on a fresh launch, never after recreation.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		} else {
			fromNotification = false;
		}
		// Auto-play of track 0 is skipped when the activity was launched from the notification or
		// recreated.
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// Nothing new is requested while the manager is busy loading or expanding; its broadcast
		// delivers the playlist instead.
		if (!Audio622881_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622881_track_types, R.array.Audio622881_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved playlist is loaded with a max age of 86400000 ms, one day, or 0 while
				// track info is shown or being fetched.
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// Track arrays that need no expansion are built straight into a playlist with the
				// saved modes and shown at once.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio622881/playlist_6";
				Playlist.PlaylistExpander loaded = builder.addTracks(this, R.array.Audio622881_track_files,
						R.array.Audio622881_track_titles, R.array.Audio622881_track_descriptions,
						R.array.Audio622881_track_types);
				loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				loaded.repeatMode = getRepeatMode();
				loaded.id = getClass().getName();
				playlist = loaded.build();
				refreshPlaylistAdapter();
			}
		} else {
			// While the manager is busy, expandability is computed only on a fresh launch; after
			// recreation the saved flag is kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622881_track_types, R.array.Audio622881_track_files);
			}
			if (Audio622881_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(3);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}
		// -1 selects the toolbar theme's colours until onToolbarSwatchReady supplies a swatch.
		applyToolbarTheme(-1);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int id = item.getItemId();
		switch (id) {
			// The shuffle items leave handled false, so the superclass is still consulted. The
			// repeat items act only when a playlist exists.
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					RepeatMode repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			// Share prefers the service's now-playing text while the service is prepared, adding
			// the URL for remote items. Otherwise it describes the current playlist item, and with
			// neither it names the app.
			case R.id.share: {
				String shareText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0) {
						String noTrack = getString(R.string.no_track);
						if (!title.equals(noTrack)) {
							shareText = getString(R.string.listening_to, title);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += currentItem.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = describeTrack(playlist.getCurrentItem());
				}
				if (shareText.length() == 0) {
					String appName = AppInfo.getAppName(this, themeIndex);
					shareText = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio622881.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// Refresh saves the list position first, so restoreListScroll can return to it after
			// the expanded playlist arrives.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			default:
				break;
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/**
	 * Saves the list position and current track whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows the fields set by onTrackInfoLoaded. Artist, album, year, stream info and
		// description are each hidden, with their heading and divider, when empty.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText;
				View heading;
				View line;
				TextView text;
				int value;

				value = R.id.title_text;
				String s = "";
				titleText = (TextView)trackInfoView.findViewById(value);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						s = trackInfoTitle;
					} else {
						// An empty title shows track_has_no_title.
						s = getString(R.string.track_has_no_title);
					}
					titleText.setText(s);
				}
				value = R.id.artist_heading;
				heading = trackInfoView.findViewById(value);
				value = R.id.artist_line;
				line = trackInfoView.findViewById(value);
				value = R.id.artist_text;
				text = (TextView)trackInfoView.findViewById(value);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoArtist);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				value = R.id.album_heading;
				heading = trackInfoView.findViewById(value);
				value = R.id.album_line;
				line = trackInfoView.findViewById(value);
				value = R.id.album_text;
				text = (TextView)trackInfoView.findViewById(value);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoAlbum);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				value = R.id.year_heading;
				heading = trackInfoView.findViewById(value);
				value = R.id.year_line;
				line = trackInfoView.findViewById(value);
				value = R.id.year_text;
				text = (TextView)trackInfoView.findViewById(value);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoYear);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				value = R.id.shoutcast_heading;
				heading = trackInfoView.findViewById(value);
				value = R.id.shoutcast_line;
				line = trackInfoView.findViewById(value);
				value = R.id.shoutcast_text;
				text = (TextView)trackInfoView.findViewById(value);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoShoutcast);
						text.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
				value = R.id.description_heading;
				heading = trackInfoView.findViewById(value);
				value = R.id.description_line;
				line = trackInfoView.findViewById(value);
				value = R.id.description_text;
				text = (TextView)trackInfoView.findViewById(value);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					if (line != null) {
						line.setVisibility(View.VISIBLE);
					}
					if (text != null) {
						text.setText(trackInfoDescription);
						text.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after layout, when the description has a
						// height to scroll within.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio622881.this.trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					if (line != null) {
						line.setVisibility(View.GONE);
					}
					if (text != null) {
						text.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for pendingTrackInfoItem. Live streams query stream info
			// unless the URL equals lastBadHtml, in which case empty info is shown at once. Assets
			// are read through an AssetFileDescriptor, and anything else is fetched by URL.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.trackType.isLiveStream()) {
					if (isNewBadHtml(item.url)) {
						pendingTrackInfoItem = item;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
							@Override
							public void onResult(TrackInfo2 info) {
								showTrackInfo(item, info, null);
							}

							// A failure reaches onResult as null
							@Override
							public void onError(String html, int code) {
							}
						};
						StreamInfoTask task = new StreamInfoTask(callback);
						currentInfoTask = task;
						task.execute(new String[] { item.url });
						return;
					}
					showTrackInfo(item, TrackInfo2.empty(), null);
					return;
				}
				pendingTrackInfoItem = item;
				TrackInfoCallback callback = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(TrackInfo tags) {
						showTrackInfo(item, TrackInfo2.empty(), tags);
					}
				};
				if (item.isAsset()) {
					AssetInfoTask task = new AssetInfoTask(callback);
					currentInfoTask = task;
					try {
						String url = item.url;
						// The asset path is folder/url; for example, folder Audio622881/playlist_6
						// and url a.mp3 give Audio622881/playlist_6/a.mp3. An empty folder uses
						// the url alone.
						String folder = playlist != null ? playlist.folder : "Audio622881/playlist_6";
						String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						task.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
						return;
					} catch (IOException e) {
						// A missing asset drops the pending fetch and closes the progress dialog.
						e.printStackTrace();
						currentInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				UrlInfoTask task = new UrlInfoTask(callback);
				currentInfoTask = task;
				task.execute(new String[] { item.url });
				return;
			}
			// With no pending item, the progress dialog is removed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				RepeatMode mode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				item = submenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Offers actions for a valid row, using the row position as each item id. Track info needs a
	 * non-null item, and the ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		int groupId;
		int itemId;
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				groupId = 6;
				itemId = R.string.audio_context_menu_track_info;
				menu.add(groupId, position, 0, itemId);
			} else {
				itemId = R.string.audio_context_menu_title;
				menu.setHeaderTitle(itemId);
			}
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				groupId = 1;
				itemId = R.string.audio_context_menu_ringtone;
				menu.add(groupId, position, 0, itemId);
			}
			if (notificationMenuEnabled) {
				groupId = 2;
				itemId = R.string.audio_context_menu_notification_sound;
				menu.add(groupId, position, 0, itemId);
			}
			if (alarmMenuEnabled) {
				groupId = 3;
				itemId = R.string.audio_context_menu_alarm_sound;
				menu.add(groupId, position, 0, itemId);
			}
			if (shareMenuEnabled) {
				groupId = 4;
				itemId = R.string.audio_context_menu_share;
				menu.add(groupId, position, 0, itemId);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 come from requestWriteAndSetRingtone; a grant sets the sound from the
		// stored track index. Pending state is cleared whatever the outcome.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		pendingRingtoneType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return, an expandable playlist is expanded again if the manager last reported
		// EXPANDED, or reloaded with a one-day max age if it reported SAVED.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio622881_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		// Marks that a configuration change is retaining the instance; onPause clears the flag.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		String key;
		String value;
		// These keys match the ones read back in onCreate. The scroll offset is saved only while
		// dialog 2 is showing.
		if (pendingTrackInfoItem != null) {
			key = "GettingTrackInfo";
			outState.putParcelable(key, pendingTrackInfoItem);
		}
		key = "LastBad7Html";
		value = lastBadHtml;
		outState.putString(key, value);
		key = "ShowingTrackInfo";
		outState.putBoolean(key, showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				int viewId = R.id.scrollview;
				View scrollView = trackInfoView.findViewById(viewId);
				if (scrollView != null) {
					int scrollY = scrollView.getScrollY();
					trackInfoScrollY = scrollY;
					key = "TrackInfoScrollY";
					outState.putInt(key, scrollY);
				}
			}
		}
		key = "TrackInfoTitle";
		value = trackInfoTitle;
		outState.putString(key, value);
		key = "TrackInfoAlbum";
		value = trackInfoAlbum;
		outState.putString(key, value);
		key = "TrackInfoArtist";
		value = trackInfoArtist;
		outState.putString(key, value);
		key = "TrackInfoYear";
		value = trackInfoYear;
		outState.putString(key, value);
		key = "TrackInfoShoutcast";
		value = trackInfoShoutcast;
		outState.putString(key, value);
		key = "TrackInfoDescription";
		value = trackInfoDescription;
		outState.putString(key, value);
		key = "StartProgressWhenActionReady";
		boolean flag = startProgressPending;
		outState.putBoolean(key, flag);
		key = "NeedRefreshAction";
		flag = needRefreshAction;
		outState.putBoolean(key, flag);
		key = "PlaylistIsExpandable";
		flag = playlistExpandable;
		outState.putBoolean(key, flag);
		key = "StatusText";
		value = statusText;
		outState.putString(key, value);
	}

	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Binds once, because serviceBinding blocks a second bind before the connection arrives.
		// The START intent sets PLAYER_TYPE to 0, as the play actions do.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, Audio622881.this, AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is registered only if not already registered, and onStop unregisters and
		// clears it, so broadcasts are handled only while the activity is started.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
			String broadcast;
			broadcast = "com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED";
			intentFilter.addAction(broadcast);
			broadcast = "com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED";
			intentFilter.addAction(broadcast);
			broadcast = "com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED";
			intentFilter.addAction(broadcast);
			broadcast = "com.mivorio.dev731714.app796862.broadcast.ERROR";
			intentFilter.addAction(broadcast);
			String category = "android.intent.category.DEFAULT";
			intentFilter.addCategory(category);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			String action = "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR";
			intentFilter.addAction(action);
			String category = "android.intent.category.DEFAULT";
			intentFilter.addCategory(category);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_LOADED");
			String broadcast;
			broadcast = "com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
			intentFilter.addAction(broadcast);
			broadcast = "com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_SAVED";
			intentFilter.addAction(broadcast);
			broadcast = "com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
			intentFilter.addAction(broadcast);
			broadcast = "com.mivorio.dev731714.app796862.Audio622881.PlaylistManager.broadcast.ERROR";
			intentFilter.addAction(broadcast);
			String category = "android.intent.category.DEFAULT";
			intentFilter.addCategory(category);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		// Refreshes the controls from any bound service; before binding completes, this resets
		// them to no_track.
		updatePlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable && !Audio622881_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		// Unbinds whenever a bind was made or is still pending.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Cached views are dropped, so they are looked up again on the next start.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {
			// Dialog 3 is the indeterminate progress shown while fetching. Cancelling it cancels
			// the fetch and removes the dialog, so the next showDialog(3) builds a fresh one.
			case 3:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				String message = getString(R.string.getting_track_info);
				progressDialog.setMessage(message);
				progressDialog.setIndeterminate(true);
				DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						if (currentInfoTask != null) {
							currentInfoTask.cancel(true);
							currentInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				};
				progressDialog.setOnCancelListener(listener);
				break;
			// Dialog 2 keeps its inflated view in trackInfoView for onPrepareDialog. OK and cancel
			// both clear showingTrackInfo, so the dialog is not restored.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				View view = inflater.inflate(R.layout.audio_track_info, null);
				trackInfoView = view;
				dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(view).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned to the action bar when enabled.
		if (shareActionEnabled) {
			int view = R.id.share;
			MenuItem item = menu.findItem(view);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		int v = R.id.refresh;
		// The refresh item is kept and remembered only when needRefreshAction is set; a spinner
		// requested earlier starts now.
		if (needRefreshAction) {
			MenuItem item = menu.findItem(v);
			refreshMenuItem = item;
			if (startProgressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(v);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// Cancels any track info fetch that is still running.
		if (currentInfoTask != null) {
			currentInfoTask.cancel(true);
			currentInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		// Pairs with the bindService call in onCreate.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		super.onDestroy();
	}
}
