/*
 * Runs an audio player screen that lists one playlist of tracks, drives playback through a bound
 * AudioService and tracks downloads through a bound AudioCacheService. onCreate binds the cache
 * service for the whole life of the activity and either builds the playlist straight from resource
 * arrays or asks Audio622887_PlaylistManager to load or expand it. The manager answers with local
 * broadcasts handled by PlaylistManagerReceiver, while playback broadcasts go to
 * AudioServiceReceiver, which moves the seek bar, title, play/pause buttons and pause blinker.
 * onStart binds the audio service and registers the receivers, and onStop undoes both. Shuffle and
 * repeat choices persist in SharedPreferences, and the context menu sets ringtones, shares,
 * downloads and shows track info.
 */
package com.mivorio.dev731714.app796862;

import android.Manifest;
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

import java.io.File;
import java.io.IOException;

/**
 * Main activity for listening to audio.
 */
public class Audio622887 extends MivorioActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it whether the parent
	 * tagged "material" can be reached.
	 */
	private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();

	/**
	 * Preferences file for the user's repeat and shuffle choices; values are stored as enum names
	 * and read back with valueOf, so a renamed enum constant would make the stored value
	 * unreadable.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev731714.app796862.AudioActivity";
	private final static String PREF_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";

	// dialog ids
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Showing this progress dialog is what starts a metadata lookup, because onPrepareDialog
	 * launches the task for pendingItem; showTrackInfo later removes it and shows
	 * DIALOG_TRACK_INFO.
	 */
	private static final int DIALOG_TRACK_INFO_WORKING = 3;

	private int controlsColor;
	/**
	 * Last text passed to setTrackTitle; compared with the no_track string to decide whether the
	 * title may be replaced by the service's now-playing text.
	 */
	private String statusText;
	// reference to service object, if connected
	private AudioService audioService;
	/**
	 * Registered in onStart and unregistered and nulled in onStop; the null check in onStart keeps
	 * a second registration from happening.
	 */
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	// reference to broadcast receiver for "set ringtone" intent
	private SetRingtoneReceiver ringtoneReceiver;
	// reference to broadcast receiver for "playlist manager" intents
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained in onCreate, before onStart registers the three receivers on it, so every broadcast
	 * handled here is app-local.
	 */
	private LocalBroadcastManager broadcastManager;
	// task for syncing download cache with current status
	private CacheSyncTask cacheTask;
	// View that holds metadata that is displayed in a dialog
	private View infoView;
	// Scroll Y value indicating position of description view in scrollview
	// that is in metadata view
	int infoScrollY;
	// description of current metadata (displayed in a dialog)
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	// item for which metadata is being retrieved
	AudioItem pendingItem;
	// task for asynchronously retrieving track info for current item
	TrackInfoTask currentTask;
	// last bad html metadata received from an online stream
	volatile String lastBadHtml;
	// whether the playlist can be expanded
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from a notification; it is cleared once both
	 * the playlist and the service are available and the first-track decision has been made.
	 */
	private boolean autoPlayOnStart;
	// whether we are currently retaining config during destroy or not
	private boolean retainingConfig;
	// recycler view
	protected RecyclerView recyclerView;
	// recycler view layout manager
	protected LinearLayoutManager layoutManager;
	// refresh action item
	private MenuItem refreshItem;
	// whether to start animation with refresh action item when item
	// is enabled or not
	// needed because enabling of action item is asynchronous
	private boolean refreshSpinning;
	// whether or not a request is being made to refresh the list
	private boolean refreshNeeded;
	// whether or not we are showing track info now
	boolean showingTrackInfo;
	// playlist data
	private Playlist playlist;
	/**
	 * Only ever set to null here, when the cache service disconnects.
	 */
	private CacheSession playlistLoader;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to AppInfo.getAppName when building the fallback share text.
	 */
	int shareIndex = -1;
	// cached pending info for permission/settings requests
	private int permissionRequestCode = -1;
	/**
	 * Type (1 ringtone, 2 notification, 3 alarm) and track position kept while a permission or
	 * settings request is in flight, because the answer arrives in a later callback; -1 in either
	 * means nothing is pending.
	 */
	private int permissionTrackIndex = -1;
	// type of player to use
	private PlayerType playerType = PlayerType.STREAM;
	// toast for showing messages
	private Toast toast = null;
	// colors for this activity
	private int accentColor = 0xDFFFFFFF;
	private int tintColor = 0xDFFFFFFF;
	/**
	 * serviceBinding goes true as soon as bindService is called and serviceBound only when the
	 * connection arrives; onStop unbinds if either is set, so a bind still in progress is also
	 * released.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both which context menu entries are added and whether a chosen entry is
	 * acted on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuShown = true;
	// whether the next blink shows the elapsed time
	private boolean blinkVisible = false;
	// handler for operations performed on a timer
	private final Handler handler = new Handler();
	// screen rotation for tracking when rotations occur
	private int screenRotation = -1;
	// if not -1, this is an index of item to start when playlist is available
	private int autoPlayTrack = -1;
	// service connection for binding to service
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called once the audio service binding completes; from here the activity reconciles its
		// playlist with the service's and performs any pending auto-play.
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder carries a reference to the service; the result may be null, which is why
			// every later use in this method checks audioService first.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			// service is now available, so update UI elements
			// and start blinker if paused
			updateProgressUi();
			// A pause that happened while this screen was not bound would otherwise leave the
			// elapsed time steady, so the blinker is restarted when the service is already paused
			// on this playlist.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.start();
				}
			}
			// share our playlist with the service, or use the service's one if it is the same
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// service has no playlist, so give it ours
					audioService.setPlaylist(playlist);
					// Every path that hands a playlist to the service also resets startPosition, and
					// most clear the pending resume as well.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// Adopting the service's own instance means the activity and the service share
					// one object, so index changes made by the service show up directly in the
					// list adapter.
					if (playlist.isSameAs(servicePlaylist)) {
						// service playlist is the same, so use it from now on
						playlist = servicePlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// An explicit track from the start intent wins over autoPlayOnStart; either one
				// plays only when the service is stopped, or paused on a different playlist, so a
				// track already paused on this list is left alone. Both flags are cleared so this
				// runs once.
				if (autoPlayTrack >= 0) {
					boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayOnStart = false;
				} else if (autoPlayOnStart) {
					boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
						playTrackAt(0);
					}
					autoPlayOnStart = false;
				}
			}
			// Icons follow the effective modes, which prefer the saved preferences over the
			// playlist or service values.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};
	/**
	 * Cache service connection; the service is kept for the activity's lifetime and released in
	 * onDestroy.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// Points the service at the shared cache file first and then passes this activity's
			// own cache file name to mergeAndDelete, so the order of these two calls matters.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio622887_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			playlistLoader = null;
		}
	};
	// blinker for paused status field
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	// runnable for code that runs when progress tracker needs an update
	private Runnable progressRunnable = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none; setProgress(-1) is clamped to 0 by
				// the progress bar, and the text shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setElapsedTimeText(TimeFormatter.format(pos));
				} else {
					// default progress is 0:00 (not blank)
					seekBar.setProgress(pos);
					setElapsedTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlayingText = "";
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				// The year field is what fills the third slot in the parentheses.
				String shoutcast = currentItem.year;
				boolean includeAlbum = (album != null && album.length() > 0);
				boolean includeArtist = (artist != null && artist.length() > 0);
				boolean includeShoutcast = (shoutcast != null && shoutcast.length() > 0);
				if (includeAlbum || includeArtist || includeShoutcast) {
					title += " (";
					if (includeAlbum) {
						title += album;
						if (includeArtist) {
							title += ", " + artist;
						}
						if (includeShoutcast) {
							title += ", " + shoutcast;
						}
					} else {
						if (includeArtist) {
							title += artist;
							if (includeShoutcast) {
								title += ", " + shoutcast;
							}
						} else {
							if (includeShoutcast) {
								title += shoutcast;
							}
						}
					}
					title += ")";
				}
				if (currentItem.isRemote()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += currentItem.url;
				}
				nowPlayingText = title;
			} else {
				// With no title the url alone is used; with neither, the result stays empty.
				String s = currentItem.url;
				if (s != null && s.length() > 0) {
					nowPlayingText = currentItem.url;
				}
			}
		}
		// Empty text stays empty, so the caller can fall back to the app name.
		return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
	}

	/**
	 * Records the pending type and position first, because the permission answer may arrive later
	 * in onRequestPermissionsResult or after the rationale dialog. The type doubles as the request
	 * code, so onRequestPermissionsResult can switch on 1, 2 or 3.
	 */
	private void requestPermissionThenSetSound(final int type, final int position) {
		permissionRequestCode = type;
		permissionTrackIndex = position;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says an explanation is due; OK
			// then launches the real permission request with the stored code, while Cancel or back
			// clears the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// tell user why we need file save permission and request it
				String msg = getString(R.string.file_save_permission_request);
				// setup dialog listener to respond to user response
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// show actual system dialog
								ActivityCompat.requestPermissions(Audio622887.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// skip request and clear pending permission request & current item
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								return;
						}
					}
				};
				// if user clicks back button on dialog we should cancel permission request
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// skip request and clear pending permission request & current item
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				};
				showPermissionDialog(msg, listener, cancelListener);
			} else {
				// no explanation needed; request the permission directly
				ActivityCompat
						.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								type);
			}
		} else {
			// permission granted
			int ringtoneType;
			// Maps the type used in context menu groups to a RingtoneManager sound type; any other
			// value does nothing but still clears the pending request.
			switch (type) {
				case 1:
					ringtoneType = RingtoneManager.TYPE_RINGTONE;
					break;
				case 2:
					ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case 3:
					ringtoneType = RingtoneManager.TYPE_ALARM;
					break;
				default:
					ringtoneType = -1;
			}
			if (ringtoneType != -1) {
				setSoundForTrack(position, ringtoneType);
			}
			// clear pending permission request & current item
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON if it is no older than
	 * maxAgeInMillis; 86400000 is 24 × 60 × 60 × 1000, one day. The answer comes back as a
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylistFromCache(long maxAgeInMillis) {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.LOAD",
				null, this, Audio622887_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622887_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Called when a lookup finishes, possibly from a worker thread, so the dialog work is posted
	 * to the main-thread handler. It fills the info* fields that onPrepareDialog reads and swaps
	 * the progress dialog for the info dialog.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		currentTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WORKING);
					String shoutcast = "";
					// Compared by identity with the shared empty instance; only real stream data
					// gets the song title appended and the status, listener and bitrate lines
					// built.
					if (info != null && info != TrackInfo2.empty()) {
						String newLine = System.getProperty("line.separator");
						// Example: item title "Radio One" and song title "Track" become "Radio
						// One", two line separators, then "Track".
						if (info.getSongTitle().length() > 0) {
							infoTitle = item.title + newLine + newLine + info.getSongTitle();
						} else {
							infoTitle = item.title;
						}
						String status =
								getString(info.status != 0 ? R.string.metadata_status_online
										: R.string.metadata_status_offline);
						String listeners =
								getString(R.string.metadata_current_listeners, info.currentListeners,
										info.uniqueListeners);
						String peakListeners =
								getString(R.string.metadata_peak_listeners, info.peakListeners);
						String maxListeners =
								getString(R.string.metadata_max_listeners, info.maxListeners);
						String bitRate =
								getString(R.string.metadata_bitrate, info.bitrate);
						shoutcast = status + newLine + listeners + newLine + peakListeners + newLine + maxListeners + newLine + bitRate;
					} else {
						infoTitle = item.title;
					}
					infoShoutcast = shoutcast;
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewMetadataHtml(item.url);
				}
			});
		}
	}

	/**
	 * The lookup has answered, so its task and pending item are cleared.
	 */
	void clearTrackInfo() {
		currentTask = null;
		pendingItem = null;
	}

	/**
	 * SHUFFLE keeps whatever drawable is already set and only recolours it with the accent colour;
	 * SEQUENTIAL and any other mode restore the plain shuffle icon in the tint colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImage != null) {
			int newColor;
			switch (mode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = tintColor;
					break;
				case SHUFFLE:
					newColor = accentColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					newColor = tintColor;
					shuffleImage.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity's playlist and the service's playlist, shuffling each when
	 * SHUFFLE is chosen, then updates the icon and stores the mode name with a synchronous commit
	 * before any toast is shown.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// reshuffle the service playlist unless it already has our order
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// When the two playlists already share one order there is nothing to reshuffle;
				// this also covers the case where both names refer to the same object that was
				// just shuffled above.
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * ONE_TRACK gets its own icon; OFF, ALL_TRACKS and any other mode use the plain repeat icon,
	 * with the accent colour marking an active mode. The colour filter set last is the one that
	 * shows.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImage != null) {
			int newColor;
			switch (mode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = tintColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					newColor = accentColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					newColor = accentColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					newColor = tintColor;
					repeatImage.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(newColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Unlike shuffle, repeat is pushed to the service through setRepeatMode and to the local
	 * playlist, then the icon is redrawn and the mode name committed to preferences.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * One click listener serves both buttons, telling them apart by the which value; dismissing
	 * with back goes to the cancel listener instead.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The pause button shows only while playing and while the service is on this playlist; the
	 * play and pause buttons are always shown in opposite states. Both are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False when the cache service is not bound or the path is null or empty; otherwise the cache
	 * service maps the stored name to a file path that is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return cacheService != null && path != null && path.length() > 0
				&& new File(cacheService.getFilePath(path)).exists();
	}

	/**
	 * True for any non-null url other than the one recorded in lastBadHtml, so a stream that
	 * already returned bad metadata is not queried again.
	 */
	private boolean isNewMetadataHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Used when the app may not change system settings; OK opens the system write-settings screen
	 * for this package with request code 50, and onActivityResult resumes from the stored type and
	 * position.
	 */
	private void requestSettingsThenSetSound(final int type, final int position) {
		permissionRequestCode = type;
		permissionTrackIndex = position;
		String msg = getString(R.string.write_settings_permission_request);
		// setup dialog listener to respond to user response
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						// show settings activity for user to change setting
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						Uri u = Uri.parse("package:com.mivorio.dev731714.app796862");
						intent.setData(u);
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// skip request and clear pending permission request & current item
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		};
		// if user clicks back button on dialog we should cancel permission request
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				// skip request and clear pending permission request & current item
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, listener, cancelListener);
	}

	/**
	 * One Toast object is reused, so a new message replaces the text of one still on screen
	 * instead of queueing behind it; empty or null text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * -1 means no colour was supplied: the accent is then taken from the toolbar theme's text
	 * colour, and stays as it was if the theme attribute is missing. The tint is the theme's
	 * secondary text colour derived from the accent, used for the shuffle and repeat indicators.
	 */
	private void applyToolbarColors(int newColor) {
		if (newColor == -1) {
			// take the text color from the toolbar theme
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				newColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				accentColor = newColor;
			}
		} else {
			accentColor = newColor;
		}
		tintColor = accentColor;
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
		}
		ImageView imageView;
		TextView textView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, valid position, not a live
	 * stream, and for ringtones a phone radio. Only when all pass is SetRingtoneService started
	 * with the item, the playlist folder and the sound type; each failure shows its own long
	 * toast.
	 */
	private void setSoundForTrack(int position, int soundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
				if (item != null) {
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
								Toast.LENGTH_LONG).show();
					} else if (!hasPhoneRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					}  else {
						Intent i = new Intent(this, SetRingtoneService.class);
						i.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
						i.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						i.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(i);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The item comes from the list adapter, so the recycler view must already have one; without an
	 * item or a service nothing is sent. The playlist is handed to the service before the play
	 * intent carries the index.
	 */
	private void playTrackAt(int pos) {
		// set current track within playlist
		if (playlist != null) {
			playlist.setCurrentIndex(pos);
		}
		// start playing
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(pos) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio622887.this,
					audioService.getClass());
			intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", pos);

			startService(intent);
			// Clearing the cached title view makes the next setTrackTitle look it up again.
			titleView = null;
			// If the service is not bound yet, the same play intent is also used to bind, and
			// onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateProgressUi();
			}
		}
	}

	private void setElapsedTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int soundType) {
		int labelId;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(labelId);
	}

	/**
	 * statusText is updated even when no title view can be found, so later comparisons with
	 * no_track still see the latest text.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * Registers an empty playlist shell, carrying folder, load mode, current modes and this class
	 * name as id, with the manager, then sends the resource array ids to expand into tracks and
	 * save. The result arrives as PLAYLIST_EXPANDED, which stops the refresh spinner started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio622887_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.folder = "Audio622887/playlist_9";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.id = this.getClass().getName();
		Audio622887_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio622887_track_files);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio622887_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio622887_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio622887_track_types);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622887_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter only the first time and afterwards swaps the playlist into it, then
	 * scrolls back to the saved list position. It then applies the same one-time auto-play rule as
	 * onServiceConnected, whichever of the two gets both the playlist and the service first.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622887)
			);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
					// player is not started, or it is paused on a different playlist
					// so play the item specified by autoplay
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				if (!autoPlayOnStart) {
					return;
				}
				boolean listsAreEqual = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !listsAreEqual)) {
					// player is not started, or it is paused on a different playlist
					// so play the first item in this playlist
					playTrackAt(0);
				}
			}
			autoPlayOnStart = false;
		}
	}

	/**
	 * Shared preferences file for repeat and shuffle, separate from the per-activity file that
	 * holds the list position.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		return prefs;
	}

	/**
	 * Because getSavedRepeatMode defaults to OFF when nothing is stored, the playlist and service
	 * fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode savedMode = getSavedRepeatMode();
		Playlist.RepeatMode effectiveMode;
		if (savedMode != null) {
			effectiveMode = savedMode;
		} else {
			if (playlist != null) {
				effectiveMode = playlist.repeatMode;
			} else if (audioService != null) {
				effectiveMode = audioService.getRepeatMode();
			} else {
				effectiveMode = Playlist.RepeatMode.OFF;
			}
		}
		return effectiveMode;
	}

	/**
	 * Same lookup order as repeat: saved preference, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode savedMode = getSavedShuffleMode();
		Playlist.ShuffleMode effectiveMode;
		if (savedMode != null) {
			effectiveMode = savedMode;
		} else {
			if (playlist != null) {
				effectiveMode = playlist.shuffleMode;
			} else if (audioService != null) {
				effectiveMode = audioService.getShuffleMode();
			} else {
				effectiveMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return effectiveMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not the name of a RepeatMode
	 * constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			savedMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return savedMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode savedMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName =
					prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			savedMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return savedMode;
	}

	/**
	 * Reads the activity-private preferences written by saveListPosition; 0 is used when nothing
	 * was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
	 * stored as 0. The player state and current track index are stored alongside, but only when a
	 * playlist exists.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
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
	 * False when either side is missing; otherwise Playlist.isSameAs decides whether the service
	 * is working on this activity's list.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before API 23 there is no separate write-settings permission, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * Phone type 0 is TelephonyManager.PHONE_TYPE_NONE; a missing telephony manager is treated as
	 * having a radio.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return mgr == null || mgr.getPhoneType() != 0;
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * If the options menu is not built yet the request is remembered in refreshSpinning, and
	 * onCreateOptionsMenu starts the spinner once the refresh item exists.
	 */
	private void startRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshProgress() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Looks up the seek bar again on every call because onStop forgets it. When the service is on
	 * this playlist and prepared, the bar is sized to the duration and shows the position and
	 * total time, and the progress loop starts if playing; otherwise everything resets to 0:00 and
	 * no_track.
	 */
	private void updateProgressUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when no title view is
					// cached yet, no text was set, or the text still says no_track, so a title set
					// from a broadcast is not overwritten.
					if (titleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setElapsedTimeText(TimeFormatter.format(pos));
					} else {
						// default progress is 0:00 (not blank)
						seekBar.setProgress(0);
						setElapsedTimeText("0:00");
					}
					int dur = audioService.getDuration();
					setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener is set on each call; only touches by the user seek, and only when
				// the service is on this playlist, while the elapsed text always follows the
				// thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
														boolean fromTouch) {
						if (fromTouch && audioService != null) {
							// only seek if this playlist is playing, but always update the time text
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setElapsedTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setElapsedTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed to the manager through its static holder before the SAVE intent is
	 * sent, so the service saves this exact object.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.SAVE",
				null, this, Audio622887_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622887_playlist.json");
		Audio622887_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until the elapsed time view has been looked up; otherwise it stops the blinker
	 * and leaves the time visible.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	// merges a newly loaded playlist with the one the service is playing
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.checkConsistency();
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// keep the track the service is on
					int currentTrack = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is still the
					// service's current item. Example: index 3 pointing at a different item
					// triggers a search of the new list, first by item and then by url; if both
					// fail the index stays -1 and is not applied.
					if (currentTrack == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentTrack = newPlaylist.indexOf(currentItem);
							if (currentTrack == -1) {
								currentTrack = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							currentTrack = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrack)) {
						newPlaylist.setCurrentIndex(currentTrack);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Background pass that reconciles the cache service's records with files on disk and with what
	 * the service is playing, returning whether anything changed so onPostExecute can redraw the
	 * list. The activity field must be assigned before execute, since doInBackground reads all its
	 * state through it.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio622887 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean ok_to_cache = NetworkState.isStorageAvailable();
				boolean ok_to_download = NetworkState.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, the empty item is used so no entry in this
					// list counts as current.
					AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A record flagged as cached whose file is gone, or whose storage
								// is unavailable, loses the flag.
								if (cacheItem.cached) {
									boolean stillExists = ok_to_cache && activity.cachedFileExists(cacheItem.fileName);
									if (!stillExists) {
										activity.cacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean stillExists = ok_to_cache && activity.cachedFileExists(cacheItem.fileName);
									if (stillExists) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// A queued entry starts downloading only when downloads are
								// allowed and the item is downloadable and not a live stream; a
								// PLAYING or STREAMING entry that is not the service's current
								// item is marked STOPPED.
								if (ok_to_download && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.trackType.isLiveStream()) {
										activity.cacheService.downloadFile(item.url);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									if (!isCurrentPlaylist || !isCurrentItem) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The service's current item is re-marked each pass as STREAMING,
							// PLAYING or PAUSED to match the service state.
							if (isCurrentPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a bound audio service only the file-versus-flag checks run; an entry
					// that already agrees with its file is skipped without counting as a change.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.url;
							if (activity.cacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (ok_to_cache && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (ok_to_cache && activity.cachedFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The changed flag from doInBackground comes back boxed; the list is redrawn only if
			// the task was not cancelled and something changed.
			Boolean listNeedsRefresh = (Boolean) result;
			if (!isCancelled() && listNeedsRefresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles playback broadcasts from the service. Any broadcast arriving while the service is
	 * not on this activity's playlist is ignored, so another screen's playback never changes these
	 * controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist() == false) {
				return;
			}
			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must carry the name of a PlaybackState constant.
				AudioService.PlaybackState state
						= AudioService.PlaybackState.valueOf(
						intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE"));
				intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				switch (state) {
				// Preparing shows the pause button early and resets the time, so the controls
				// react before playback actually starts.
				case Preparing:
					if (audioService != null) {
						String metadata = audioService.getNowPlayingText();
						setTrackTitle(metadata);
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setElapsedTimeText("0:00");
					break;
				case Stopped:
					if (seekBar == null) {
						seekBar = (SeekBar) findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setElapsedTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					// On stop the title is blanked, unless it already reads no_track.
					if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
						setTrackTitle("");
					}
					break;
				case Playing:
					updateProgressUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				default:
					// don't care yet
				}
				// After any state change the list is redrawn so row indicators match the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setElapsedTimeText(TimeFormatter.format(pos));
				}
			} else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// note that this sets only the status text part of the title display
				String statusText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track.
				if (statusText == null || statusText.length() == 0) {
					statusText = getString(R.string.no_track);
				} else if (audioService != null) {
					// when stopped, clear the text unless it already shows "no track"
					AudioService.PlaybackState nowState = audioService.getState();
					if (nowState == AudioService.PlaybackState.Stopped) {
						if (Audio622887.this.statusText != null
								&& Audio622887.this.statusText.equals(getString(R.string.no_track)) == false) {
							statusText = "";
						}
					}
				}
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing for now
			} else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Handles results from the playlist manager service for this activity's playlist.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// update user-changeable state properties
				Playlist previousPlaylist = playlist;
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(previousPlaylist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio622887_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// set user-changeable state of current playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// merge playlist with currently loaded one
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// Only a loaded playlist is saved back from here; the expand path asks the
					// manager to save as part of expanding.
					savePlaylist();
					// Hands the list over again when the service was on the previous list, since
					// syncServicePlaylist can return without doing so.
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateProgressUi();
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so the playlist is rebuilt from resources.
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// same as load, but without saving, updating progress or the blinker
				Playlist previousPlaylist = playlist;
				boolean isCurrentPlaylist = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(previousPlaylist));
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio622887_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// set user-changeable state of current playlist
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// merge playlist with currently loaded one
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (isCurrentPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no new playlist was provided.
				stopRefreshProgress();
			} else if ("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
					// has an effect, stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
					default:
						break;
					}
				}
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions come from rows no longer bound to an item and are ignored.
		if (position < 0) {
			return;
		}
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry uses its group id for the action and its item id for the track position, the
	 * scheme onContextItemSelected decodes. The ringtone entry also requires a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasPhoneRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622887_activity_title);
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
	public String[] getParentClassNamesArray() {
		// Class names of possible parent activities come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resume pending "set ringtone" operation if one was requested
		// but was unsuccessful because of required permissions not being set
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestPermissionThenSetSound(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				// permission not set
				// clear permission request & pending info
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the whole playlist to the service and starts at the playlist's current
			// index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio622887.this,
							audioService.getClass());
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(
							new Intent(audioService.getPauseAction(), null, Audio622887.this,
									audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, Audio622887.this,
									audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// When the service is not on this list, previous and next only move the local
				// current index and redraw the list, without starting playback.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, Audio622887.this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, Audio622887.this,
							audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF, with a toast for the
				// new mode.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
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
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Context menu ids carry the track position, and the group id selects the action; groups
		// 11 to 19 follow the same scheme.
		int position = item.getItemId();
		// the item id holds the track position
		boolean handled = false;
		if (position != -1) {
			handled = true;
			switch (item.getGroupId()) {
				// Groups 1 to 3 first make sure system settings may be written, then go through
				// the storage permission check before the sound is set.
				case 1:
					// user requested context menu option to set track at position as ringtone
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							requestPermissionThenSetSound(1, position);
						} else {
							requestSettingsThenSetSound(1, position);
						}
					}
					break;
				case 2:
					// user requested context menu option to set track at position as notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestPermissionThenSetSound(2, position);
						} else {
							requestSettingsThenSetSound(2, position);
						}
					}
					break;
				case 3:
					// user requested context menu option to set track at position as alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestPermissionThenSetSound(3, position);
						} else {
							requestSettingsThenSetSound(3, position);
						}
					}
					break;
				case 4:
					// user wants to share item at this position
					if (shareAllowed) {
						Intent intent = null;
						if (playlist != null) {
							// Share text falls back to listening_to with the app name when the
							// item yields no text.
							AudioItem currentItem = playlist.getItem(position);
							if (currentItem != null) {
								String nowPlayingText = buildNowPlayingText(currentItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText =
											getString(R.string.listening_to, AppInfo.getAppName(this, shareIndex));
								}
								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// user requested track info
					if (playlist != null) {
						AudioItem item2 = playlist.getItem(position);
						if (item2 != null) {
							pendingItem = item2;
							showDialog(DIALOG_TRACK_INFO_WORKING);
						}
					}
					break;
				case 11:
					// download the item at this position and play it when the download is done
					if (playlist != null) {
						AudioItem audioItem2 = playlist.getItem(position);
						if (audioItem2 != null && audioItem2.isDownloadable() && !audioItem2.trackType.isLiveStream()) {
							int requestCode = IdGenerator.next();
							String desc = audioItem2.title;
							Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null,
									Audio622887.this, AudioService.class);
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
									Audio622887_PlaylistManager.getActionPrefix());
							if (desc != null && desc.isEmpty() == false) {
								playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", desc);
							}
							Intent loadIntent = Audio622887_PlaylistManager.createLoadIntent(this, "Audio622887_playlist.json");
							PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
							PendingIntent pendingPlayIntent =
									PendingIntent.getService(this, requestCode, playIntent, 0);
							if (pendingPlayIntent != null) {
								// With the cache service bound the download is queued directly;
								// otherwise a DOWNLOAD intent is sent to it with autoplay on and
								// the play pending intent attached.
								if (cacheService != null) {
									cacheService.queueDownload(audioItem2.url, false, true, pendingPlayIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem2.url);
									downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", pendingPlayIntent);
									startService(downloadIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				case 12:
					// user wants to download item at this position
					if (playlist != null) {
						AudioItem audioItem2 = playlist.getItem(position);
						// Live streams are never downloaded; the request goes straight to the
						// bound service when possible, otherwise through a DOWNLOAD intent with
						// autoplay off.
						if (audioItem2 != null && audioItem2.isDownloadable()) {
							if (audioItem2.trackType.isLiveStream()) {
								break;
							}
							if (cacheService == null) {
								Intent downloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem2.url);
								downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
								startService(downloadIntent);
							} else {
								cacheService.downloadFile(audioItem2.url);
							}
						}
					}
					break;
				case 13:
					// user wants to dequeue item at this position from download queue
					if (playlist != null && cacheService != null) {
						AudioItem audioItem2 = playlist.getItem(position);
						if (audioItem2 != null) {
							cacheService.cancelDownload(audioItem2.url);
						}
					}
					break;
				case 14:
				case 15:
					// user wants to start playing item at this position
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				case 16:
					// user wants to pause item at this position
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(
							position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(audioService.getPauseAction(), null, Audio622887.this,
										audioService.getClass()));
					}
					break;
				case 17:
					// user wants to stop item at this position
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
							&& playlist.isCurrentIndex(
							position)) {
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						startService(
								new Intent(audioService.getStopAction(), null, Audio622887.this,
										audioService.getClass()));
					}
					break;
				case 18:
					// user wants to reset item at this position
					if (audioService != null && playlist != null) {
						// Resetting the service's current track also seeks it to 0; any other
						// track only has its saved progress in the cache reset. The list is
						// redrawn only if something was reset.
						boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
						boolean updated = false;
						if (isCurrentTrack) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								String uri = playlist.getUrl(position);
								cacheService.updateProgress(uri, 0);
							}
							updated = true;
						} else if (cacheService != null) {
							cacheService.updateProgress(playlist.getUrl(position), 0);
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
				case 19:
					// user wants to delete downloaded copy of item at this position
					if (playlist != null) {
						AudioItem audioItem2 = playlist.getItem(position);
						if (audioItem2 != null) {
							// Without a bound cache service the deletion is sent as a DELETE
							// intent.
							if (cacheService == null) {
								Intent deleteIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem2.url);
								startService(deleteIntent);
							} else {
								cacheService.deleteCached(audioItem2.url);
							}
						}
					}
					break;
				default:
					// the event wasn't consumed
					handled = false;
			}
		}
		// consume the event to prevent it from being seen by other classes
		return handled || super.onContextItemSelected(item);
	}

	/**
	 * Sets up the screen and decides where the playlist comes from: when the manager is idle, an
	 * expandable playlist is loaded from its saved copy (falling back to expansion on
	 * PLAYLIST_NOT_LOADED), and a fixed one is built here from resource arrays. When the manager
	 * is busy its broadcast will deliver the list. Auto-play is armed only on a fresh start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622887_activity_title);
		// inflate the player controls into their stub
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id from their layout, which
			// onToolbarSwatchReady looks up.
			stub.setInflatedId(-1);
			if (stub.inflate() == null) {
				// fail quietly--hide music controls
				stub.setVisibility(View.GONE);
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
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			button.setOnClickListener(this);
		}
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null) {
			button.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// whether track info is being shown or retrieved
		boolean trackInfoPending = false;
		// Restores the track-info dialog state, bad stream marker, title and refresh flags written
		// by onSaveInstanceState under the same keys.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// remember item whose track info is being retrieved
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				trackInfoPending = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		boolean fromNotification = false;
		// check if started from notification -- if so, auto playback is not wanted
		Intent startIntent = getIntent();
		if (startIntent != null) {
			// The start intent's track is honoured only on a fresh creation, so a rotation does
			// not restart playback.
			autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayOnStart = savedInstanceState == null && !fromNotification;
		// While a load or expansion is already running, no new request is sent; the flags are
		// computed only on a fresh start, and the spinner resumes if it is an expansion.
		boolean loadingOrExpanding = Audio622887_PlaylistManager.isLoadingOrExpanding(this);
		if (loadingOrExpanding == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622887_track_types, R.array.Audio622887_track_files);
			if (playlistExpandable) {
				refreshNeeded = true;
				// accept a cached playlist of any age while track info is shown or retrieved
				loadPlaylistFromCache(!showingTrackInfo && !trackInfoPending ? 86400000 : 0);
			} else {
				// A playlist that cannot be expanded is built synchronously from the four resource
				// arrays and shown right away.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.folder = "Audio622887/playlist_9";
				Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
						R.array.Audio622887_track_files,
						R.array.Audio622887_track_titles,
						R.array.Audio622887_track_descriptions,
						R.array.Audio622887_track_types);
				trackBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				trackBuilder.shuffleMode = getEffectiveShuffleMode();
				trackBuilder.repeatMode = getEffectiveRepeatMode();
				trackBuilder.id = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio622887_track_types, R.array.Audio622887_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio622887_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Makes the volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (d != null) {
			screenRotation = d.getRotation();
		}
		// -1 tells applyToolbarColors to take the colours from the toolbar theme until a swatch
		// arrives.
		applyToolbarColors(-1);
	}

	/**
	 * The info dialog's OK and cancel both clear showingTrackInfo so it is not restored after
	 * rotation. Cancelling the progress dialog stops a running lookup and removes the dialog so
	 * the next request creates and prepares it again.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				infoView =
						LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView((View) infoView)
						.setPositiveButton(android.R.string.ok, (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dlgInterface, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dlgInterface) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case DIALOG_TRACK_INFO_WORKING:
				final ProgressDialog pdlg = new ProgressDialog(this);
				pdlg.setMessage(getString(R.string.getting_track_info));
				pdlg.setIndeterminate(true);
				pdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (currentTask != null) {
							currentTask.cancel(true);
							currentTask = null;
							pendingItem = null;
							removeDialog(DIALOG_TRACK_INFO_WORKING);
						}
					}
				});
				dialog = pdlg;
				break;
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is forced into the action bar when sharing is shown. The refresh item is kept
	 * only if refresh is needed, and a spinner requested before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// load menu
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// show or hide share button
		if (shareMenuShown) {
			MenuItem shareMenu = menu.findItem(R.id.share);
			if (shareMenu != null) {
				shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenu != null) {
					shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenu.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// show or hide refresh button
		// if this activity allows refresh, keep a reference to the refresh item
		// otherwise remove button from menu
		if (refreshNeeded) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any metadata lookup and releases the cache service binding made in onCreate; the
	 * audio service binding is released in onStop.
	 */
	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		super.onDestroy();
	}

	/**
	 * Share uses the service's now-playing text and remote url when the service is prepared,
	 * otherwise the local current item, and the app-name text when both are empty.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// no current track for now
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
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
			case R.id.refresh:
				// The scroll position is saved before expanding so refreshPlaylistView can return
				// to it.
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title
							.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, title);
					}
					AudioItem item1 = audioService.getCurrentItem();
					if (item1 != null && item1.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += item1.url;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, shareIndex));
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					startService(
							new Intent(audioService.getStopAction(), null, Audio622887.this,
									audioService.getClass()));
				}
				handled = true;
				break;
				}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list position each time the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * onPrepareDialog runs on every showDialog call. For the info dialog, each optional section
	 * (artist, album, year, stream status, description) is shown only when its text is non-empty.
	 * For the progress dialog, it starts the lookup that fits the pending item.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				if (showingTrackInfo && infoView != null) {
					TextView text =
							(TextView) infoView.findViewById(R.id.title_text);
					if (text != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							text.setText(infoTitle);
						} else {
							text.setText(getString(R.string.track_has_no_title));
						}
					}
					View heading =
							infoView.findViewById(R.id.artist_heading);
					View line =
							infoView.findViewById(R.id.artist_line);
					text = (TextView) infoView.findViewById(R.id.artist_text);
					if (infoArtist != null && infoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoArtist);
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
					heading = infoView.findViewById(R.id.album_heading);
					line = infoView.findViewById(R.id.album_line);
					text = (TextView) infoView.findViewById(R.id.album_text);
					if (infoAlbum != null && infoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if ((text) != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.year_heading);
					line = infoView.findViewById(R.id.year_line);
					text = (TextView) infoView.findViewById(R.id.year_text);
					if (infoYear != null && infoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if ((text) != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading = infoView.findViewById(R.id.shoutcast_heading);
					line = infoView.findViewById(R.id.shoutcast_line);
					text = (TextView) infoView.findViewById(R.id.shoutcast_text);
					if (infoShoutcast != null && infoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if ((text) != null) {
							text.setVisibility(View.GONE);
						}
					}
					heading =
							infoView.findViewById(R.id.description_heading);
					line =
							infoView.findViewById(R.id.description_line);
					text = (TextView) infoView.findViewById(R.id.description_text);
					if (infoDescription != null && infoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(infoDescription);
							text.setVisibility(View.VISIBLE);

							final ScrollView svw = (ScrollView) infoView.findViewById(R.id.scrollview);

							if (svw != null) {
								// Scrolling is posted so it runs after the dialog has been laid
								// out; an earlier scroll would have no content height to move
								// within.
								svw.post(new Runnable() {

									@Override
									public void run() {
										svw.scrollTo(0, infoScrollY);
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
				break;
			case DIALOG_TRACK_INFO_WORKING:
				final AudioItem item = pendingItem;
				if (item != null) {
					// A live stream whose url already gave bad metadata skips the network query
					// and shows the basic info at once.
					if (item.trackType.isLiveStream()) {
						if (isNewMetadataHtml(item.url)) {
							pendingItem = item;
							Audio622887$16 delegate = new Audio622887$16(this, item);
							StreamInfoTask task = new StreamInfoTask(delegate);
							currentTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					} else {
						pendingItem = item;
						Audio622887$17 infoListener = new Audio622887$17(this, item);
						// Bundled assets are read from folder/url inside the app's assets, for
						// example "Audio622887/playlist_9/track.mp3" when the playlist has no
						// folder of its own; an empty folder leaves the url as it is.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(infoListener);
							currentTask = task;
							try {
								String filePath = item.url;
								String folderPath = playlist != null ? playlist.folder : "Audio622887/playlist_9";
								if (folderPath != null && "".equals(folderPath) == false) {
									// still a valid path, so build it
									filePath = folderPath + "/" + filePath;
								}
								task.execute(getAssets().openFd(filePath));
							} catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingItem = null;
								if (handler != null) {
									handler.post(new Audio622887$18(this, item));
								}
							}
						} else {
							// load remote track from url
							UrlInfoTask task = new UrlInfoTask(infoListener);
							currentTask = task;
							task.execute(item.url);
						}
					}
				} else if (handler != null) {
					handler.post(new Audio622887$19(this));
				}
				break;
				}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes each time the
	 * menu is shown.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int childId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem child = shuffleMenu.findItem(childId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int childId;
				switch (repeatMode) {
					case ONE_TRACK:
						childId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						childId = R.id.repeat_mode_all;
						break;
					default:
						childId = R.id.repeat_mode_off;
				}
				MenuItem child = repeatMenu.findItem(childId);
				if (child != null) {
					child.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, String[] permissions, int[] grantResults) {
		// The request code equals the type stored by requestPermissionThenSetSound; on a grant the
		// stored track position gets the matching sound. A denial does nothing, and the pending
		// request is cleared either way.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundForTrack(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// previously cached pending request is no longer needed
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on return: an expanded one is expanded again,
		// and a saved one is reloaded if at most a day old.
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio622887_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFromCache(86400000);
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
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Stores the dialog and title state under the keys onCreate reads back; the scroll offset is
	 * taken from the live view only while the info dialog is shown.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoView != null) {
			View text = infoView.findViewById(R.id.scrollview);
			if (text != null) {
				infoScrollY = text.getScrollY();
				outState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service unless a binding exists or is under way, registers the three local
	 * receivers once each, and redraws the progress controls from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (serviceBound == false && serviceBinding == false) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.ERROR");
			filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateProgressUi();
	}

	@Override
	public void onStop() {
		super.onStop();
		// save playlist if we need to
		if (playlistExpandable) {
			if (Audio622887_PlaylistManager.isSavingOrExpanding(this) == false) {
				savePlaylist();
			}
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding also covers a bind that has not connected yet; the receivers are dropped so no
		// broadcast reaches a stopped screen.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// forget cached views
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * -1 means no swatch colour, leaving the controls background unchanged; the body text colour
	 * goes to applyToolbarColors, where -1 again means using the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
		if (swatchColor != -1) {
			controlsColor = swatchColor;
			LinearLayout rl = (LinearLayout) findViewById(R.id.music_controls);
			if (rl != null) {
				rl.setBackgroundColor(controlsColor);
			}
		}
		applyToolbarColors(bodyTextColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
