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

public class Audio622921 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * One static checker is shared by every instance of this activity; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
	/**
	 * Passed to AppInfo.getAppName when a share text would otherwise be empty.
	 */
	int fallbackNameResId = -1;

	/**
	 * Builds the lowercase event label "audio_event" from the word "Audio".
	 */
	private static String getEventName() {
		return String.format("%s_event", "Audio".toLowerCase());
	}

	private int toolbarColor;

	/**
	 * Holds the sound-type code (1 ringtone, 2 notification, 3 alarm, the same numbers as the
	 * context menu groups) while a permission prompt is open, because the answer comes back in a
	 * later callback. -1 means nothing is pending, and every permission path resets it to -1 when
	 * it finishes.
	 */
	private int pendingRingtoneType = -1;
	/**
	 * Track index that goes with pendingRingtoneType; it is set and cleared together with it.
	 */
	private int pendingItemIndex = -1;

	/**
	 * Takes a RingtoneManager TYPE_* constant, not the 1-3 code. The checks run in order: external
	 * storage mounted, playlist present, index valid with a non-null item, not a live stream, and
	 * telephony present when a ringtone is asked for. Each failure shows a long toast, and only
	 * when every check passes does SetRingtoneService start with the item, the playlist folder and
	 * the type.
	 */
	private void setAsSound(int itemIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(itemIndex))
					item = playlist.getItem(itemIndex);
				if (item != null) {
					// A live stream has no file to use, so it is refused with a message that names
					// the sound type through getSoundTypeName.
					if (item.trackType.isLiveStream()) {
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						// A device without telephony can't use a ringtone.
						Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					} else {
						// The service gets the folder along with the item, so it can find the
						// track's file.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
						intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display strings. Any other value
	 * throws IllegalArgumentException, so callers must pass the RingtoneManager constant and never
	 * the 1-3 menu code.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Second step of setting a sound, reached once WRITE_SETTINGS is available. It records the
	 * pending request and checks WRITE_EXTERNAL_STORAGE. When the permission is missing it asks
	 * for it, with a rationale dialog first if the platform says to show one, and uses the 1-3
	 * code as the request code so onRequestPermissionsResult knows which sound type to set. When
	 * the permission is already granted it maps the code to a RingtoneManager type and calls
	 * setAsSound at once.
	 */
	private void setWithStoragePermission(int ringtoneType, int trackIndex) {
		int ringtoneTypeMask = -1;
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// The listener runs after this method has returned, so it
									// reads the field; the value equals ringtoneType because
									// nothing else writes it while the dialog is open.
									ActivityCompat.requestPermissions(Audio622921.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
								// Cancel, or any other button, drops the pending request so a
								// later permission result can't act on it.
								default:
									pendingRingtoneType = -1;
									pendingItemIndex = -1;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							pendingRingtoneType = -1;
							pendingItemIndex = -1;
						}
					});
			} else {
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			}
			// Returns with the pending values still set; onRequestPermissionsResult reads
			// pendingItemIndex and clears both.
			return;
		}
		// Translates the menu code into the RingtoneManager constant: 1 to TYPE_RINGTONE, 2 to
		// TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code leaves -1, and nothing is set.
		switch (ringtoneType) {
			case 1:		// Ringtone
				ringtoneTypeMask = RingtoneManager.TYPE_RINGTONE;
				break;
			case 2:		// Notification sound
				ringtoneTypeMask = RingtoneManager.TYPE_NOTIFICATION;
				break;
			case 3:		// Alarm sound
				ringtoneTypeMask = RingtoneManager.TYPE_ALARM;
				break;
		}
		if (ringtoneTypeMask != -1)
			setAsSound(trackIndex, ringtoneTypeMask);
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * First step when the app can't write system settings. It keeps the request pending, explains
	 * why, and on OK opens the system screen that grants WRITE_SETTINGS to this package.
	 * onActivityResult then carries the request on to setWithStoragePermission if the grant was
	 * given.
	 */
	private void setWithWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
		pendingRingtoneType = ringtoneType;
		pendingItemIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
						// REQUEST_CODE_WRITE_SETTINGS (50) is kept apart from the 1-3 codes used
						// for runtime permission requests, so the two callbacks can't confuse each
						// other.
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					pendingRingtoneType = -1;
					pendingItemIndex = -1;
				}
			});
	}

	/**
	 * The activity's playlist. The playlist manager broadcasts can replace it, and so can the
	 * service's own instance when both describe the same list; null until one of the load paths in
	 * onCreate finishes.
	 */
	private Playlist playlist;

	private PlayerType playbackType = PlayerType.STREAM;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Last text given to setTitleText, kept even when the title view isn't found. It is compared
	 * with the no_track string to decide whether the title may be overwritten, and it is saved
	 * across recreation.
	 */
	private String statusText;

	/**
	 * Created once by showToast and reused, so a new message replaces the shown text instead of
	 * queuing another toast.
	 */
	private Toast toast = null;
	/**
	 * Starting tints; applyThemeColors replaces them in onCreate and again when the toolbar swatch
	 * is ready.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;

	/**
	 * swatchColor -1 means no swatch was extracted. The primary tint then comes from the contrast
	 * color of the toolbar theme's background, and if no toolbar theme resolves it stays as it
	 * was. The secondary tint is an indicator color worked out from the toolbar background and the
	 * primary tint. The primary tint colors the transport buttons and the time and title text; the
	 * secondary colors the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				swatchColor = ThemeUtils.getBackgroundColor(this, toolbarThemeId);
				swatchColor = ThemeUtils.getContrastColor(swatchColor);
				primaryColor = swatchColor;
			}
		} else {
			primaryColor = swatchColor;
		}
		// Without a toolbar theme the indicators simply share the primary tint.
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			int toolbarColor = ThemeUtils.getBackgroundColor(this, toolbarThemeId);
			secondaryColor = ThemeUtils.getIndicatorColor(toolbarColor, primaryColor);
		}
		ImageView buttonView = findViewById(R.id.play);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.pause);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (tv != null) tv.setTextColor(primaryColor);
		tv = findViewById(R.id.time_current);
		if (tv != null) tv.setTextColor(primaryColor);
		buttonView = findViewById(R.id.prev);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.next);
		if (buttonView != null)
			buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.indicator_shuffle);
		if (buttonView != null)
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		buttonView = findViewById(R.id.indicator_repeat);
		if (buttonView != null)
			buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
		if (tv != null) tv.setTextColor(primaryColor);
	}

	/**
	 * Taken from the binder in onServiceConnected and cleared in onDestroy. It can still be null
	 * once binding has finished, so callers test it before use.
	 */
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onServiceDisconnected or onStop. Together with
	 * serviceBinding it decides whether onStop must call unbindService.
	 */
	private boolean serviceBound;

	private AudioCacheService audioCacheService;
	private boolean cacheBound;

	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;

	/**
	 * Switches that control which sound, share and cache actions the track context menu offers and
	 * accepts.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;

	/**
	 * When false, onCreateOptionsMenu removes the share item from the toolbar.
	 */
	private boolean showShareAction = true;

	/**
	 * Refresh menu item whose action view shows progress while the playlist manager expands the
	 * list; null when the menu has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True only for an expandable playlist; decides whether the refresh item stays in the options
	 * menu.
	 */
	private boolean needRefreshAction;
	/**
	 * Records a progress request made before the menu existed, so onCreateOptionsMenu can show it
	 * once the menu is built. It is saved across recreation.
	 */
	private boolean startProgressPending;

	/**
	 * True while the track info dialog is open; it is saved so the dialog's content can be rebuilt
	 * after recreation.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Item whose info is being fetched. It is non-null from the moment the wait dialog is
	 * requested until showTrackInfo or a cancel clears it.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running metadata fetch; it is cancelled when the wait dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Compared with a live stream's URL in isNewHtml; when they match, the stream fetch is skipped
	 * and only the item's own fields are shown.
	 */
	volatile String lastBadHtml;

	/**
	 * Made when the activity is constructed on the main thread, so work posted to it from fetch
	 * callbacks runs on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * True when the track list goes through the playlist manager instead of being built straight
	 * from resources; it is saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * Asks for track 0 to play automatically on a fresh launch that didn't come from a
	 * notification. Whichever of service connection and playlist adapter refresh comes second uses
	 * it, and either one clears it.
	 */
	private boolean autoPlayPending;
	private boolean resumedFlag;

	/**
	 * Used while paused: each tick flips the current-time view between visible and invisible.
	 * stopStatusBlink makes the view visible again.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(
		new Runnable() {
			@Override
			public void run() {
				if (currentTimeView != null) {
					currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
					blinkOn = !blinkOn;
				}
			}
		});
	private boolean blinkOn = false;

	/**
	 * Refreshes the seek bar and elapsed time from the service. It posts itself again after 1000
	 * ms only while the service reports playing, so the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Looks up the seek bar on every call, because onStop clears the field. When the service is
	 * playing this activity's playlist, the bar is enabled, its range and times come from the
	 * service once it is prepared, the progress loop starts if playing, and a drag listener is
	 * set. Otherwise every control goes back to the idle "no track" state and the list rows are
	 * redrawn.
	 */
	private void refreshPlaybackUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when there is none yet or it still
					// says no_track. playTrackAt clears titleView so that this check picks up the
					// new track's text.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					if (totalTime != -1)
						setTotalTimeText(TimeFormatter.format(totalTime));
					else
						setTotalTimeText("0:00");
					// Starts the one-second progress loop; progressUpdater keeps it going while
					// playback lasts.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);

				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, because the progress loop and the broadcasts also
						// call setProgress and must not send those values back to the service.
						// While the list isn't current only the time label follows the drag.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// This space intentionally blank.
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// This space intentionally blank.
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));
				stopStatusBlink();
				// recycler is assigned in onCreate, so this relies on being called after it.
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Shows exactly one of play and pause. Pause is shown only when playback is running and it
	 * belongs to this activity's playlist, so a service playing another list still shows play
	 * here. The views are looked up lazily because onStop may have run before the layout was
	 * ready.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast assumes the binder is the app's ServiceBinder; serviceRef.get() can yield
			// null, which later code tolerates.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			if (audioService != null && isPlayingCurrentPlaylist()) {
				AudioService.PlaybackState pbs = audioService.getState();
				// A reconnect to a paused service starts the blinking straight away, because no
				// state broadcast will arrive to do it.
				if (pbs == AudioService.PlaybackState.Paused && statusBlinker != null)
					statusBlinker.start();
			}
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no playlist, or an empty one, takes this activity's list without
				// starting playback.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else {
					// When both describe the same list, the activity adopts the service's instance
					// so that current index and player state are shared, and it points the adapter
					// at that instance.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(serviceList);
					}
				}
				// Auto-play may not cut into the user's session. It is allowed only when the
				// service is stopped, or paused on a different list. For example, a service paused
				// on this same list gives false, and the paused track stays put.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit AutoPlayTrack index from the launch intent wins over the default
				// track 0. Both flags are cleared whether or not playback started, so auto-play is
				// tried only once.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Same binder cast as for the player service.
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// switchCache selects the shared cache file first, and then mergeAndDelete is given
			// the activity-specific file name.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio622921_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingCacheStatus = null;
		}
	};

	private CacheSession pendingCacheStatus;

	private CacheSyncTask cacheTask;
	/**
	 * Background pass that brings each playlist item's cache record into line with the files on
	 * disk and with the service's playback state. It returns true when any record changed, and
	 * onPostExecute then redraws the rows. It has two branches: with a service it also updates
	 * playing states and queued downloads; without one it only checks files.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			boolean changed = false;
			if (playlist != null && audioCacheService != null) {
				// Cache files are checked for existence only when the network is available.
				// Auto-download needs the separate download-allowed check.
				boolean online = NetworkState.isAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean playing = playlist.isSameAs(audioService.getPlaylist());
					// When the service is on another list, a placeholder item is used, so the
					// playing/isCurrent test below never marks a row of this list.
					AudioItem currentItem = playing ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.url;
							boolean isCurrent = item.isSameAs(currentItem);
							if (audioCacheService.hasItem(uriString)) {
								CacheItem ci = audioCacheService.getCacheItem(uriString);
								// A record flagged as cached whose file is missing loses the flag.
								if (ci.cached) {
									boolean isValid = false;
									if (online
											&& audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0) {
										File cachedFile = new File(audioCacheService.getFilePath(ci.fileName));
										isValid = cachedFile.exists();
									}
									if (!isValid) {
										audioCacheService.setItemFlag(uriString, false);
										changed = true;
									}
								} else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = false;
									if (online
											&& audioCacheService != null
											&& ci.fileName != null
											&& ci.fileName.length() > 0) {
										File cachedFile = new File(audioCacheService.getFilePath(ci.fileName));
										isValid = cachedFile.exists();
									}
									if (isValid) {
										audioCacheService.setItemFlag(uriString, true);
									} else {
										audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = ci.state;
								// Queued items start downloading only when auto-download is
								// allowed, and only for remote, non-live tracks.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isRemote() && !item.trackType.isLiveStream())
										audioCacheService.downloadFile(item.url);
								} else if (state == CacheItem.CacheState.PLAYING
										|| state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING state left on an item the service is
									// no longer playing becomes STOPPED.
									if (!playing || !isCurrent) {
										audioCacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's record follows the service: playing gives
							// STREAMING or PLAYING depending on isStreaming, paused gives PAUSED,
							// and any other state leaves the record unchanged through continue.
							// This runs even if the item had no cache record before.
							if (playing && isCurrent) {
								CacheItem.CacheState state;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								} else if (audioService.isPaused())
									state = CacheItem.CacheState.PAUSED;
								else
									continue;
								audioCacheService.setItemStatus(uriString, state);
								changed = true;
							}
						}
					}
				} else {
					// Without a service only the file checks run; playing states aren't touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uriString = item.url;
							if (audioCacheService.hasItem(uriString)) {
								CacheItem ci = audioCacheService.getCacheItem(uriString);
								boolean isValid = false;
								if (online
										&& ci.fileName != null
										&& ci.fileName.length() > 0) {
									File cachedFile = new File(audioCacheService.getFilePath(ci.fileName));
									isValid = cachedFile.exists();
								}
								// Cached with a valid file needs no change. Not cached counts only
								// when the state is DOWNLOADED; there it works like the service
								// branch: flag it if the file exists, otherwise reset to NONE.
								if (ci.cached) {
									if (isValid)
										continue;
									audioCacheService.setItemFlag(uriString, false);
								} else {
									if (ci.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (isValid) {
										audioCacheService.setItemFlag(uriString, true);
									} else {
										audioCacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected void onCancelled() {
			// This space intentionally blank.
		}

		@Override
		protected void onPostExecute(Object result) {
			// The result is the boxed flag from doInBackground. A cancelled task doesn't touch the
			// views.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed) {
				if (recycler != null) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Moves the activity playlist to trackIndex, takes the row's item from the adapter, and then
	 * hands the whole playlist to the service with a play intent for that index. If the adapter
	 * has no item there, or the service isn't connected, only the current index changes. recycler
	 * must already be set.
	 */
	private void playTrackAt(int trackIndex) {
		AudioItem item = null;
		if (playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
		if (adapter != null) {
			item = (AudioItem)adapter.getItem(trackIndex);
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
				intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// Clearing the cached title view makes refreshPlaybackUi and setTitleText look it
				// up again, and through the null check in refreshPlaybackUi the title is taken
				// from the new track's now-playing text.
				titleView = null;
				// If the service isn't bound yet, binding is started and onServiceConnected
				// refreshes the UI; serviceBinding stops onStart from binding a second time.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, playerConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * statusText is updated even when no title view exists, so the value survives in the saved
	 * state.
	 */
	private void setTitleText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * The view is made visible again because a blink tick may have left it invisible. Nothing
	 * happens if the time view was never found.
	 */
	private void stopStatusBlink() {
		if (statusBlinker != null && currentTimeView != null) {
			statusBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622921_activity_title);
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
		String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
		return parentClasses;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * When the user comes back from the write-settings screen, the pending sound request continues
	 * to the storage-permission step only if writing is now allowed and both pending values are
	 * set; otherwise it is dropped. The superclass always sees the result as well.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
					setWithStoragePermission(pendingRingtoneType, pendingItemIndex);
			} else {
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Transport buttons. Play always hands the activity's playlist to the service and starts at
	 * its current index, or 0 with no playlist. Pause and stop just send the service's action.
	 * Previous and next act on the service only while it is playing this list; otherwise they move
	 * the activity playlist's selection and redraw the rows. Any button that needs the service
	 * does nothing while it is disconnected.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					String name = audioService.getPlayAction();
					Intent intent = new Intent(name, null,
						this, audioService.getClass());
					int trackNum = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackNum);
					intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					String name = audioService.getPauseAction();
					Intent intent = new Intent(name, null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					String name = audioService.getStopAction();
					Intent intent = new Intent(name, null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					String name = audioService.getPreviousAction();
					Intent intent = new Intent(name, null,
						this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					String name = audioService.getNextAction();
					Intent intent = new Intent(name, null,
						this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL counts as on, so a tap turns it off.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, and a
				// toast names the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Reset to 0 for each new info view, captured from the live scroll view in
	 * onSaveInstanceState, and applied again after the dialog is filled.
	 */
	int trackInfoScrollY;	// Y position of list of metadata

	/**
	 * Final step of every metadata fetch; it may be called from a task callback, so the UI work is
	 * posted to the main-thread handler. It clears the fetch state first so that cancel and
	 * onDestroy have nothing left to cancel. It then swaps the wait dialog for the info dialog,
	 * whose contents onPrepareDialog fills from the trackInfo* fields set here. Example: item
	 * title "T" with stream song "S" gives the title "T", two line separators, then "S".
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo, final TrackInfo tags) {
		trackInfoTask = null;
		gettingTrackInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_WAIT);
					String trackName = item.title;
					String status = "";
					// The stream section is built only from real stream data; a null result or the
					// TrackInfo2.empty() object, compared by reference, leaves the status empty
					// and hides that section.
					if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
						// The song title from the stream is added under the item title, separated
						// by a blank line. A non-zero status is shown as online.
						String lineSep = System.getProperty("line.separator");
						String title = trackInfo.getSongTitle();
						if (title.length() > 0)
							trackName = item.title + lineSep + lineSep + trackInfo.getSongTitle();
						status = getString(
							trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ lineSep
							+ getString(R.string.metadata_current_listeners, trackInfo.currentListeners,
								trackInfo.uniqueListeners)
							+ lineSep
							+ getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
							+ lineSep
							+ getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
							+ lineSep
							+ getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					trackInfoTitle = trackName;
					trackInfoShoutcast = status;
					// Artist, album and year come from the tags; without tags they are blank, so
					// their sections stay hidden in the dialog.
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					// The description comes from the playlist item itself, so it appears even when
					// no metadata was fetched.
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	/**
	 * The menu item id carries the track index and the group id carries the action code set by
	 * onCreateItemContextMenu. Id -1 and unknown groups go to the superclass; every group handled
	 * here returns true even when a guard skipped the action.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackNum = item.getItemId();
		if (trackNum == -1)
			return super.onContextItemSelected(item);
		int groupId = item.getGroupId();
		AudioItem atItem;
		switch (groupId) {
		case 6:		// Track info
			if (playlist != null) {
				atItem = playlist.getItem(trackNum);
				if (atItem != null) {
					// Showing the wait dialog starts the fetch, because onPrepareDialog for
					// DIALOG_TRACK_INFO_WAIT reads gettingTrackInfo.
					gettingTrackInfo = atItem;
					showDialog(DIALOG_TRACK_INFO_WAIT);
				}
			}
			break;

		case 1:		// Set as ringtone
			if (ringtoneEnabled) {
				// Setting a sound goes in order: WRITE_SETTINGS first, then storage permission,
				// then setAsSound.
				if (canWriteSettings())
					setWithStoragePermission(1, trackNum);
				else
					setWithWriteSettingsPermission(1, trackNum);
			}
			break;
		case 2:		// Set as notification
			if (notificationEnabled) {
				if (canWriteSettings())
					setWithStoragePermission(2, trackNum);
				else
					setWithWriteSettingsPermission(2, trackNum);
			}
			break;
		case 3:		// Set as alarm
			if (alarmEnabled) {
				if (canWriteSettings())
					setWithStoragePermission(3, trackNum);
				else
					setWithWriteSettingsPermission(3, trackNum);
			}
			break;
		case 4:		// Share
			if (shareEnabled) {
				Intent intent = null;
				if (playlist != null) {
					atItem = playlist.getItem(trackNum);
					if (atItem != null) {
						String title;
						// formatTrackTitle already wraps a non-empty result in listening_to; an
						// empty result falls back to the app name.
						title = formatTrackTitle(atItem);
						if (title.length() == 0) {
							title = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameResId));
						}
						intent = new Intent(android.content.Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, title);
					} else {
						Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null)
					startActivity(intent);
			}
			break;

		case 12:	// Cache - download
			if (playlist != null) {
				atItem = playlist.getItem(trackNum);
				if (atItem != null) {
					// Only remote, non-live tracks have a file to download.
					if (atItem.isRemote() && !atItem.trackType.isLiveStream()) {
						// While the cache service isn't bound yet, the request is sent as a
						// DOWNLOAD intent that starts the service; once it is bound, the service
						// is called directly.
						if (audioCacheService == null) {
							Intent intent = new Intent(
								"com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);
							intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", atItem.url);
							intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
							startService(intent);
						} else {
							audioCacheService.downloadFile(atItem.url);
						}
					}
				}
			}
			break;

		case 13:	// Cache - pause
			if (playlist != null) {
				if (audioCacheService != null) {
					atItem = playlist.getItem(trackNum);
					if (atItem != null)
						audioCacheService.cancelDownload(atItem.url);
				}
			}
			break;

		// Download, then play. A play intent for this track, with the playlist id, the manager
		// prefix, the title and a pending intent that reloads the playlist JSON, is wrapped in a
		// PendingIntent and given to the cache service to fire when the download is ready.
		case 11:	// Cache - play immediately
			if (playlist != null) {
				atItem = playlist.getItem(trackNum);
				if (atItem != null
						&& atItem.isRemote()
						&& !atItem.trackType.isLiveStream()) {
					boolean autoPlay = true;
					// Separate request codes from IdGenerator keep each PendingIntent distinct;
					// with the same code and an equal intent, flags 0 would hand back an earlier
					// PendingIntent with its old extras.
					int requestCode = IdGenerator.next();
					Playlist _playlist = playlist;
					String itemTitle = atItem.title;
					Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
						null,
						this,
						AudioService.class);
					intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackNum);
					intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
					if (_playlist != null)
						intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", _playlist.id);
					intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
						Audio622921_PlaylistManager.getActionPrefix());
					if (itemTitle != null && !itemTitle.isEmpty())
						intent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", itemTitle);
					Intent loadIntent = Audio622921_PlaylistManager.createLoadIntent(this,
						"Audio622921_playlist.json");
					int managerRequestCode = IdGenerator.next();
					intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
						PendingIntent.getService(
							this, managerRequestCode, loadIntent, 0));
					PendingIntent serviceIntent = PendingIntent.getService(
						this, requestCode, intent, 0);
					// Without the PendingIntent nothing can start playback later, so the download
					// isn't queued at all.
					if (serviceIntent == null) {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						break;
					}
					if (audioCacheService != null) {
						audioCacheService.queueDownload(atItem.url, false, true, serviceIntent);
					} else {
						Intent downloadIntent = new Intent(
							"com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", atItem.url);
						downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", autoPlay);
						downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT",
							serviceIntent);
						startService(downloadIntent);
					}
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;

		// Both codes simply play the chosen track.
		case 14:
		case 15:
			playTrackAt(trackNum);
			getEventName();
			getActivityTitleForAnalytics();
			break;

		// Acts only when the chosen row is the current track of the playlist the service is
		// playing; other rows are ignored.
		case 16:	// PAUSE (if current track)
			if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackNum)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			break;

		case 17:	// STOP (if current track)
			if (audioService != null
					&& playlist != null
					&& playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(trackNum)) {
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
			break;

		// For the track that is playing, the service seeks to 0 and its saved progress is reset.
		// For any other track only the saved progress in the cache service is reset. Both need the
		// service to be connected, and rows are redrawn only if something changed.
		case 18:	// Reset the track's saved position
			boolean changed = false;
			if (audioService != null
					&& playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(trackNum)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null)
						audioCacheService.updateProgress(playlist.getUrl(trackNum), 0);
					changed = true;
				} else {
					if (audioCacheService != null) {
						audioCacheService.updateProgress(playlist.getUrl(trackNum), 0);
						changed = true;
					}
				}
				if (changed) {
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			break;

		// Deletes the cached copy, sending the request as a DELETE intent while the cache service
		// isn't bound.
		case 19:	// Cache - purge
			if (playlist != null) {
				atItem = playlist.getItem(trackNum);
				if (atItem != null) {
					if (audioCacheService == null) {
						Intent intent = new Intent(
							"com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
							null,
							getApplicationContext(),
							AudioCacheService.class);
						intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", atItem.url);
						startService(intent);
					} else {
						audioCacheService.deleteCached(atItem.url);
					}
				}
			}
			break;

		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Binds the cache service and sets up the toolbar, the inflated controls, the button listeners
	 * and the list. It restores saved state and reads the launch intent. It then either asks the
	 * playlist manager for the list or builds the list directly from the resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		// Must be set before onStart registers the broadcast receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622921_activity_title);
		final ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id declared in the inflated layout instead of replacing it, which
			// onToolbarSwatchReady uses when it looks up R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton button = findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);

		// The layout must contain the recycler; later code calls it without a null check.
		recycler = findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);

		boolean restoringTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// Keys must match the ones written in onSaveInstanceState exactly, including
			// "LastBad7Html".
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved gettingTrackInfo means a metadata fetch was cut off by recreation, so it
			// counts as restoring track info.
			if (gettingTrackInfo != null)
				restoringTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTitleText(statusText);
			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		boolean fromNotification = false;
		Intent startedBy = getIntent();
		if (startedBy != null) {
			// AutoPlayTrack is honored only on first creation, so recreating the activity doesn't
			// restart playback.
			autoPlayTrack = savedInstanceState == null ? startedBy.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startedBy.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// The manager isn't busy, so this call decides where the list comes from. An expandable
		// list is loaded from the saved JSON and shows the refresh action. Any other list is built
		// here from the four resource arrays with the stored modes, with the class name as its id.
		if (!Audio622921_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio622921_track_types,
				R.array.Audio622921_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// The saved list may be up to 86400000 ms (24 × 60 × 60 × 1000, one day) old.
				// While track info is shown or being restored, 0 is passed instead.
				long maxAgeMs = (!showingTrackInfo && !restoringTrackInfo)
					? DEFAULT_PLAYLIST_LOAD_AGE_MS : 0;
				loadPlaylist(maxAgeMs);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio622921/playlist_40";
				expander = expander.addTracks(this,
					R.array.Audio622921_track_files,
					R.array.Audio622921_track_titles,
					R.array.Audio622921_track_descriptions,
					R.array.Audio622921_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistAdapter();
			}
		} else {
			// The manager is already working; its result comes as a broadcast once onStart
			// registers PlaylistManagerReceiver. The flags are recomputed only on a fresh start,
			// because restored state already holds them.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this,
					R.array.Audio622921_track_types,
					R.array.Audio622921_track_files);
				playlistExpandable = needRefreshAction;
			}
			// The playlist manager is already busy; show progress and wait for its broadcast.
			if (Audio622921_PlaylistManager.isExpanding(this))
				showRefreshAction();
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);

		// Get the screen rotation.
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 makes the controls use theme colors until the toolbar swatch arrives.
		applyThemeColors(-1);
	}

	/**
	 * Called once the toolbar swatch is ready. A swatch of -1 leaves the controls' background
	 * alone, and the text swatch, which may also be -1, goes through applyThemeColors to recolor
	 * them.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(swatchTextColor);
	}

	/**
	 * Managed-dialog ids, handled in onCreateDialog and onPrepareDialog; any other id goes to the
	 * superclass.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_WAIT = 3;
	/**
	 * Texts for the info dialog, set by showTrackInfo and saved across recreation. A null or empty
	 * value hides its section; the title shows a placeholder instead.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates each dialog once; the content is filled in onPrepareDialog, which runs on every
		// showDialog.
		Dialog dialog;
		switch(id) {
			case DIALOG_TRACK_INFO_WAIT:
				ProgressDialog progressDialog;
				progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getResources().getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the wait dialog cancels the running fetch and removes the dialog, so
				// it isn't kept for the next request. This happens only when a fetch task is set.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface arg0) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfo = null;
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					}
				});
				break;

			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// OK and back both clear the flag, so a recreated activity doesn't
								// reopen the dialog.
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
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog it fills the title and four optional sections, each with a heading, a
	 * rule and a text view that are all shown or all hidden. For the wait dialog it starts the
	 * fetch that fits the item: a stream-info task for live streams, a task on an asset file
	 * descriptor for bundled assets, and a URL task for everything else. Every path ends in
	 * showTrackInfo or removes the wait dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					String text = getString(R.string.track_has_no_title);
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						text = trackInfoTitle;
					tv.setText(text);
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tv = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) artistHeading.setVisibility(View.GONE);
					if (artistLine != null) artistLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tv = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) albumHeading.setVisibility(View.GONE);
					if (albumLine != null) albumLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tv = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) yearHeading.setVisibility(View.GONE);
					if (yearLine != null) yearLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tv = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// The scroll is posted so it runs after the dialog lays out its content;
						// scrolling earlier would have no height to move through.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
					if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
			}
		} else if (id == DIALOG_TRACK_INFO_WAIT) {
			// Copied into a final local because the callbacks and posted runnables need it after
			// the field is cleared.
			final AudioItem atItem = gettingTrackInfo;
			if (atItem != null) {
				if (atItem.trackType.isLiveStream()) {
					// check for changed html
					if (!isNewHtml(atItem.url)) {
						TrackInfo2 trackInfo = TrackInfo2.empty();
						showTrackInfo(atItem, trackInfo, null);
					} else {
						gettingTrackInfo = atItem;
						StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
							@Override
							public void onResult(TrackInfo2 trackInfo) {
								showTrackInfo(atItem, trackInfo, null);
							}

							@Override
							public void onError(String html, int code) {
								// onResult gets null next, and shows the track alone
							}
						};
						StreamInfoTask task = new StreamInfoTask(listener);
						trackInfoTask = task;
						task.execute(atItem.url);
					}
				} else {
					gettingTrackInfo = atItem;
					TrackInfoCallback listener = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo trackInfo) {
							showTrackInfo(atItem, TrackInfo2.empty(), trackInfo);
						}
					};
					// Asset paths are relative to the playlist folder. For example, folder
					// "Audio622921/playlist_40" and url "a.mp3" open
					// "Audio622921/playlist_40/a.mp3"; a null or empty folder uses the url as it
					// is.
					if (atItem.isAsset()) {
						AssetInfoTask task = new AssetInfoTask(listener);
						trackInfoTask = task;
						AssetFileDescriptor afd = null;
						try {
							String assetPath = atItem.url;
							String assetDirectory = playlist != null ? playlist.folder : "Audio622921/playlist_40";
							if (assetDirectory != null && !"".equals(assetDirectory))
								assetPath = assetDirectory + "/" + assetPath;
							afd = getAssets().openFd(assetPath);
							task.execute(afd);
						} catch (IOException e) {
							// If the asset can't be opened, the item's own fields are still shown;
							// the call is posted to the handler like the other results.
							e.printStackTrace();
							trackInfoTask = null;
							gettingTrackInfo = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(atItem, TrackInfo2.empty(), null);
									}
								});
							}
						}
					} else {
						UrlInfoTask task = new UrlInfoTask(listener);
						trackInfoTask = task;
						task.execute(atItem.url);
					}
				}
			} else {
				// No item to fetch. Removal is posted instead of being done in the middle of
				// preparing the dialog.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_TRACK_INFO_WAIT);
						}
					});
				}
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)", leaving out empty parts. For example, title T with
	 * artist A and year Y gives "T (A, Y)". A shareable link adds " " and the URI. With no title,
	 * only the URI is used. A non-empty result is wrapped in the listening_to string.
	 */
	private String formatTrackTitle(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist, album = item.album, year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					trackName = title + " (";
					if (hasArtist) {
						trackName += artist;
						if (hasAlbum)
							trackName += ", " + album;
						if (hasYear)
							trackName += ", " + year;
					} else if (hasAlbum) {
						trackName += album;
						if (hasYear)
							trackName += ", " + year;
					} else if (hasYear) {
						trackName += year;
					}
					trackName += ")";
				} else {
					trackName = title;
				}
				if (item.hasShareableUrl()) {
					if (trackName.length() > 0)
						trackName += " ";
					trackName += item.url;
				}
			} else {
				String trackUrl = item.url;
				if (trackUrl != null && trackUrl.length() > 0)
					trackName = item.url;
			}
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
	}

	/**
	 * Share stays on the toolbar as an icon when enabled. Refresh exists only for expandable
	 * playlists, and a progress request made earlier is shown now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
				showRefreshAction();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, contentAdLayout);
	}

	/**
	 * Cancels the metadata fetch, stops the blinker and releases the cache service bound in
	 * onCreate. The player service was already unbound in onStop.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		if (statusBlinker != null) {
			statusBlinker.stop();
		}
		unbindService(cacheConnection);
		cacheBound = false;
		audioCacheService = null;

		super.onDestroy();
	}

	/**
	 * Share text comes from the service's now-playing text when it is prepared (skipped if it
	 * reads no_track) plus any shareable URL; otherwise from the playlist's current item;
	 * otherwise from the app name. Shuffle items are applied here and still passed to the
	 * superclass. Repeat items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.share: {
			String title = "";
			if (audioService != null && audioService.isPrepared()) {
				String serviceTitle = audioService.getNowPlayingText();
				if (serviceTitle != null && serviceTitle.length() > 0) {
					if (!serviceTitle.equals(getString(R.string.no_track)))
						title = getString(R.string.listening_to, serviceTitle);
				}
				AudioItem item2 = audioService.getCurrentItem();
				if (item2 != null && item2.hasShareableUrl()) {
					if (title.length() > 0)
						title = title + " ";
					// Example: now-playing "X" with a shareable URL gives the listening_to text
					// for "X", a space, then the URL.
					title = title + item2.url;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1){
				title = formatTrackTitle(playlist.getCurrentItem());
			}
			if (title.length() == 0) {
				title = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameResId));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(intent);
			break;
		}

		case R.id.refresh:
			// The list position is saved before the manager rebuilds the list, so
			// restoreListScroll can return to it.
			saveListState();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			break;

		case R.id.shuffle_mode_off:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			handled = false;
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			handled = playlist != null;
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.OFF, null);
			break;

		case R.id.repeat_mode_single:
			handled = playlist != null;
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			break;

		case R.id.repeat_mode_all:
			handled = playlist != null;
			if (playlist != null)
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			break;

		case R.id.stop: {
			handled = true;
			if (audioService != null) {
				String name = audioService.getStopAction();
				Intent intent = new Intent(name, null,
					this, audioService.getClass());
				startService(intent);
			}
			break;
		}

		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;

		default:
			handled = false;
			break;
		}
		if (!handled)
			handled = super.onOptionsItemSelected(item);
		return handled;
	}

	/**
	 * Saves the list scroll position and the playlist's state each time the screen leaves the
	 * foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListState();
		resumedFlag = false;
	}

	/**
	 * Checks the submenu entry that matches the current shuffle and repeat modes, read from
	 * preferences, each time the menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem tempItem = menu.findItem(R.id.shuffle_mode);
		if (tempItem != null) {
			SubMenu submenu = tempItem.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int shuffleId = mode == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on;
				tempItem = submenu.findItem(shuffleId);
				if (tempItem != null)
					tempItem.setChecked(true);
			}
		}
		tempItem = menu.findItem(R.id.repeat_mode);
		if (tempItem != null) {
			SubMenu submenu = tempItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int repeatId = R.id.repeat_mode_off;
				switch (mode) {
				case OFF:
					repeatId = R.id.repeat_mode_off;
					break;

				case ONE_TRACK:
					repeatId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					repeatId = R.id.repeat_mode_all;
					break;
				}
				tempItem = submenu.findItem(repeatId);
				if (tempItem != null)
					tempItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Negative positions, such as a row no longer in the adapter, are ignored.
	 */
	@Override
	public void onItemClick(int position) {
		final int playTrack = position;
		if (playTrack < 0)
			return;
		playTrackAt(playTrack);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's item id is the track index and its group id is the action code that
	 * onContextItemSelected switches on. The ringtone entry needs telephony, and an invalid index
	 * leaves the menu empty.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem atItem = playlist.getItem(trackIndex);
				if (atItem != null) {
					contextMenu.setHeaderTitle(atItem.title);
					contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
				} else {
					contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled) {
					if (hasPhoneService()) {
						contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
					}
				}
				if (notificationEnabled) {
					contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * On return to the screen, an expandable list follows the manager's last status: EXPANDED
	 * expands again, SAVED reloads with the one-day age limit, and any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus managerStatus = Audio622921_PlaylistManager.readStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (managerStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DEFAULT_PLAYLIST_LOAD_AGE_MS);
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
		resumedFlag = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset of the info dialog is read from
	 * the live view only while the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (gettingTrackInfo != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the player service once (serviceBinding guards against binding twice) and registers
	 * the three local receivers. Each receiver is guarded by null, so a second onStart without
	 * onStop doesn't register it twice. Everything here is undone in onStop.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playbackType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START",
				null,
				this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// The list is saved only if the manager isn't already saving one, so two saves don't
		// overlap.
		if (playlistExpandable && !Audio622921_PlaylistManager.isSaving(this))
			savePlaylist();

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// unbindService is called only when a bind was made or requested, since unbinding an
		// unbound connection throws IllegalArgumentException.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are cleared so the lookups after a restart find the current views.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * The same listener handles OK and Cancel and tells them apart by the button argument.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener buttonListener,
		DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, buttonListener)
			.setNegativeButton(android.R.string.cancel, buttonListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * True for any non-null string that differs from lastBadHtml; when lastBadHtml is null, every
	 * non-null string counts as new.
	 */
	private boolean isNewHtml(String json) {
		boolean newHtml = (json != null && !json.equals(lastBadHtml));
		return newHtml;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Before API 23 (M) there is no runtime WRITE_SETTINGS check, so it is always true.
	 */
	private boolean canWriteSettings() {
		boolean retval = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			retval = Settings.System.canWrite(this);
		return retval;
	}

	/**
	 * True only when the service's playlist is the same list as the activity's, as decided by
	 * Playlist.isSameAs.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Shows progress in the refresh item's action view if the menu exists; otherwise it records
	 * the request for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		boolean pending;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// The menu isn't ready yet; show progress once it is.
			pending = true;
		}
		startProgressPending = pending;
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressPending = false;
	}

	/**
	 * Puts a base playlist (folder, modes, id) into the manager's shared slot before starting
	 * EXPAND, so that slot must be filled before the intent is sent. The manager gets the resource
	 * array ids and file name and saves after expanding; completion comes back as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Audio622921_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio622921/playlist_40";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Audio622921_PlaylistManager.setSharedPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio622921_track_files);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio622921_track_titles);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio622921_track_descriptions);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio622921_track_types);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
			"Audio622921_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	/**
	 * The answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an expand.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.LOAD",
			null, this, Audio622921_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
			"Audio622921_playlist.json");
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * The list travels through the manager's static shared slot, not through the intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.action.SAVE",
			null, this, Audio622921_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
			"Audio622921_playlist.json");
		Audio622921_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", 0);
	}

	/**
	 * loadSavedShuffleMode falls back to SEQUENTIAL itself, so the playlist and service fallbacks
	 * run only when getPrefs yields null. A stored name that matches no ShuffleMode constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode retval = null;
		retval = loadSavedShuffleMode();
		if (retval == null) {
			if (playlist != null)
				retval = playlist.shuffleMode;
			else if (audioService != null)
				retval = audioService.getShuffleMode();
			else
				retval = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return retval;
	}

	/**
	 * Works like getShuffleMode, with OFF as the stored default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode retval = null;
		retval = loadSavedRepeatMode();
		if (retval == null) {
			if (playlist != null)
				retval = playlist.repeatMode;
			else if (audioService != null)
				retval = audioService.getRepeatMode();
			else
				retval = Playlist.RepeatMode.OFF;
		}
		return retval;
	}

	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode retval = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String shuffleString = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			retval = Playlist.ShuffleMode.valueOf(shuffleString);
		}
		return retval;
	}

	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode retval = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String repeatString = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			retval = Playlist.RepeatMode.valueOf(repeatString);
		}
		return retval;
	}

	/**
	 * Shuffle on uses the primary tint; off, or any other mode, restores the plain icon and uses
	 * the secondary tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton button = findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;

			case SHUFFLE:
				color = primaryColor;
				break;

			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = secondaryColor;
				break;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary tint,
	 * while OFF uses the secondary. The SRC_IN filter set last is the one that stays.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (repeatMode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;

			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = primaryColor;
				break;

			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				color = primaryColor;
				break;

			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = secondaryColor;
				break;
			}
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to the activity list, shuffling it for SHUFFLE, and to the service's list.
	 * The service list is shuffled only when its order differs from the activity list, or when
	 * there is no activity list, so an instance shared by both isn't shuffled twice. The mode is
	 * then stored with a synchronous commit.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist serviceList = (audioService != null)
			? audioService.getPlaylist() : null;
		if (serviceList != null) {
			serviceList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean shuffle = playlist != null
					? !serviceList.hasSameOrder(playlist) : true;
				if (shuffle)
					serviceList.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * The service gets the mode through its setter, while the activity list's field is set
	 * directly; the value is stored the same way as the shuffle mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private int displayRotation = -1;
	/**
	 * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is cleared once
	 * auto-play has been tried.
	 */
	private int autoPlayTrack = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist, so another
	 * screen's playback doesn't move these controls. State changes update the buttons, blinking,
	 * seek bar and title, and then redraw the rows. Position, now-playing text and error
	 * broadcasts update single views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if (!isPlayingCurrentPlaylist())
				return;
			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = arg1.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
				arg1.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				// The extra must be the name of a PlaybackState constant; a missing extra or an
				// unknown name makes valueOf throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
				switch (state) {
				case Playing:
					refreshPlaybackUi();
					updatePlayPauseButtons(true);
					stopStatusBlink();
					break;

				case Preparing:
					if (audioService != null)
						setTitleText(audioService.getNowPlayingText());
					updatePlayPauseButtons(true);
					stopStatusBlink();
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					break;

				case Paused:
					updatePlayPauseButtons(false);
					if (statusBlinker != null)
						statusBlinker.start();
					break;

				case Stopped:
					if (seekBar == null)
						seekBar = findViewById(R.id.seekbar);
					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopStatusBlink();
					// On stop the title is emptied, unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTitleText("");
					break;
				}
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = arg1.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String status = arg1.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes no_track. A text that arrives while the
				// service is stopped clears the title instead, unless it already reads no_track.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else if (audioService != null
					&& (audioService.getState() == AudioService.PlaybackState.Stopped)
					&& statusText != null
					&& !statusText.equals(getString(R.string.no_track)))
				{
					status = "";
				}
				setTitleText(status);
			} else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
				String msg = arg1.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTitleText(msg);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
			String action = arg1.getAction();
			if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context arg0, Intent arg1) {
		}
	}

	// Hands the new playlist to the service, keeping the service's current track selected in it.
	private void syncServicePlaylist(Playlist newList) {
		// Callers assign the new list to `playlist` before calling, so the matches check also
		// compares against the new list. When the lists don't match, the service's current track
		// is looked for in the new list: first by item, then by URI. For example, if the service's
		// index 3 no longer holds its current item, indexOf finds where that item now sits.
		if (audioService != null && newList != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkConsistency();
				if (!serviceList.matches((Object)playlist)) {
					// A service playing an unrelated list is left alone.
					if (!serviceList.isSameAs(newList))
						return;
					int trackIndex = serviceList.getCurrentIndex();
					if (trackIndex == -1
							|| !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
						// Find the service's current item in the new list
						AudioItem serviceItem = audioService.getCurrentItem();
						trackIndex = -1;
						if (serviceItem != null) {
							trackIndex = newList.indexOf(serviceItem);
							if (trackIndex == -1)
								trackIndex = newList.indexOfUri(serviceItem.url);
						}
					}
					if (newList.isValidIndex(trackIndex))
						newList.setCurrentIndex(trackIndex);
				}
				// The new list takes over the service's player state even when no index was moved.
				newList.playerState = audioService.getState();
			}
			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * LOADED and EXPANDED both put the manager's shared playlist in place, apply the stored modes
	 * again, sync the service and rebind the adapter. LOADED also saves the list back and
	 * refreshes the playback UI; EXPANDED hides the progress. NOT_LOADED falls back to an expand,
	 * and an ERROR hides the progress only for ERROR_EXPANDING.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent data) {
			String action = data.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Worked out before `playlist` is replaced: true when the service had no list or
				// held the old one, and false when no service is connected.
				boolean sameAsService = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						sameAsService = serviceList.isSameAs(playlist);
					} else {
						sameAsService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio622921_PlaylistManager.getSharedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// sameAsService can only be true when audioService was non-null above.
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					refreshPlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist()) {
						AudioService.PlaybackState pbs = audioService.getState();
						if (pbs == AudioService.PlaybackState.Paused && statusBlinker != null)
							statusBlinker.start();
					}
				}
			} else if ("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean sameAsService = false;
				if (audioService != null) {
					Playlist serviceList = audioService.getPlaylist();
					if (serviceList != null) {
						sameAsService = serviceList.isSameAs(playlist);
					} else {
						sameAsService = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newList = Audio622921_PlaylistManager.getSharedPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (sameAsService) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev731714.app796862.Audio622921.PlaylistManager.broadcast.ERROR".equals(action)) {
				String playlistStatus = data.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (playlistStatus != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
	 * scroll. Auto-play needs both a playlist and a service, so it runs in whichever of this
	 * method and onServiceConnected comes second, with the same stopped-or-paused-elsewhere rule.
	 * Clearing the flags keeps it to one attempt.
	 */
	private void refreshPlaylistAdapter() {
		if (recycler == null)
			return;
		if (recycler.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio622921);
			recycler.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListScroll();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				boolean sameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !sameList)) {
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is, together with the playlist's player
	 * state and current index, in this activity's private preferences.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * Scrolls back to the stored first row; 0 is used when nothing was stored.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * True from the moment a bind is requested until onStop, so onStart and playTrackAt don't bind
	 * the same connection twice.
	 */
	private boolean serviceBinding = false;

	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), the age limit for reusing the saved playlist
	 * JSON.
	 */
	private static final long DEFAULT_PLAYLIST_LOAD_AGE_MS = 86400000L;

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * The request code is the 1-3 code from setWithStoragePermission. A grant sets the sound with
	 * the matching RingtoneManager constant and the pending index, a denial does nothing, and
	 * other codes go to the superclass. The pending request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:		// Ringtone
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:		// Notification sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:		// Alarm sound
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}
}
