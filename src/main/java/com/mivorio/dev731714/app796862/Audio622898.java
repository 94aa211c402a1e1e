/*
 * Drives an audio playlist screen: it keeps a Playlist, shows it in a RecyclerView and controls
 * playback through a bound AudioService, with a second bound AudioCacheService for downloads and
 * cached files. The list is either built at once from resource arrays or requested from
 * Audio622898_PlaylistManager, which hands the result back through its static current-playlist
 * slot and a local broadcast. Service broadcasts keep the seek bar, times, title and play/pause
 * buttons in step, but only while isCurrentPlaying holds. Shuffle and repeat choices are written
 * to SharedPreferences and pushed to both the local list and the service's list. Each row's
 * context menu uses its group id for the action and its item id for the row index, feeding the
 * sound-setting permission flow, sharing, cache actions and a track info dialog whose fetch starts
 * when its progress dialog is prepared.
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
import android.media.AudioManager;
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
 * Acts as its own click listener for the player buttons and as the adapter's item-click and
 * context-menu listener, so PlaylistAdapter calls back into onItemClick and
 * onCreateItemContextMenu with row positions.
 */
public class Audio622898 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Context menu groups
	private static final int CONTEXT_MENU_ITEM_TRACK_INFO_LOCAL = 6;
	/**
	 * Group ids 1 to 3 do double duty: onCreateItemContextMenu adds them as menu groups,
	 * requestSetSound passes them as the permission request code, and onRequestPermissionsResult
	 * switches on them to map 1, 2 and 3 to the sound types 1, 2 and 4.
	 */
	private static final int CONTEXT_MENU_ITEM_RINGTONE_LOCAL = 1;
	private static final int CONTEXT_MENU_ITEM_NOTIFICATION_SOUND_LOCAL = 2;
	private static final int CONTEXT_MENU_ITEM_ALARM_SOUND_LOCAL = 3;
	private static final int CONTEXT_MENU_ITEM_SHARE_LOCAL = 4;
	// Cache-related context menu items
	private static final int CONTEXT_MENU_ITEM_PLAY_FROM_SERVER_ALT = 11;
	/**
	 * Ids 11 to 19 are matched as group ids in onContextItemSelected for the download, cache and
	 * per-track playback actions.
	 */
	private static final int CONTEXT_MENU_ITEM_DOWNLOAD = 12;
	private static final int CONTEXT_MENU_ITEM_CANCEL_CACHING_ALT = 13;
	private static final int CONTEXT_MENU_ITEM_PLAY_FROM_SERVER = 14;
	private static final int CONTEXT_MENU_ITEM_PLAY_CACHED = 15;
	private static final int CONTEXT_MENU_ITEM_PAUSE = 16;
	private static final int CONTEXT_MENU_ITEM_STOP = 17;
	private static final int CONTEXT_MENU_ITEM_RESTART = 18;
	private static final int CONTEXT_MENU_ITEM_DELETE_CACHED = 19;
	// Request codes we use with startActivityForResult
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	// For dialogs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids for onCreateDialog and onPrepareDialog; DIALOG_GETTING_TRACK_INFO is the
	 * progress dialog whose preparation starts the fetch, and DIALOG_TRACK_INFO shows the result.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	// Extras shared with the audio service
	private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev731714.app796862.extra.TRACK_INDEX";
	/**
	 * Key for the player type extra; the intents built here put 0 under it, including the bind
	 * intent in onStart.
	 */
	private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev731714.app796862.extra.PLAYER_TYPE";
	/**
	 * Handed to AppInfo.getAppName when a share falls back to naming the app; nothing in this
	 * class changes it from -1.
	 */
	int resId = -1;

	// True when the playlist can be expanded; false if it's static.
	private boolean playlistExpandable;
	/**
	 * Refreshed from PodcastPreferences at each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private Playlist playlist;
	// If set, auto-play this track
	private int autoPlayTrack = -1;
	/**
	 * Set on a fresh launch not opened from a notification, and consumed by onServiceConnected or
	 * refreshPlaylistView, whichever first finds both the playlist and the service; it then plays
	 * track 0 if the service is stopped, or paused on another list.
	 */
	private boolean autoPlayPending;
	private boolean shareMenuEnabled = true;
	/**
	 * Keeps the Refresh menu item only for an expandable playlist; it is decided in onCreate and
	 * survives recreation through the saved state.
	 */
	private boolean needsRefresh;
	/**
	 * Remembers that the refresh progress view should be expanded once onCreateOptionsMenu has
	 * found the menu item; also carried across recreation.
	 */
	private boolean refreshPending;
	/**
	 * Null until onCreateOptionsMenu finds R.id.refresh, and set back to null when the item is
	 * removed; showRefreshAction and hideRefreshAction test it before touching the action view.
	 */
	private MenuItem refreshMenuItem;
	// The form fields on the audio player
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	// A 'now playing' string. See setTrackTitle
	private String statusText;
	// Track info dialog state
	boolean showingTrackInfo;
	/**
	 * Text for the track info dialog, set by showTrackInfo and saved in onSaveInstanceState so the
	 * dialog can be refilled after recreation; null or empty sections are hidden by
	 * onPrepareDialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Vertical scroll of the track info dialog, read from its ScrollView at save time and
	 * reapplied by a posted scrollTo when the dialog is prepared.
	 */
	int trackInfoScrollY;
	// The item whose track info is being fetched
	AudioItem pendingTrackItem;
	/**
	 * The running fetch for the track info dialog; held so the progress dialog's cancel listener
	 * and onDestroy can cancel it, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoAsyncTask;
	/**
	 * Written in StreamInfoTask's onError, which runs on the fetch's thread, and read on the UI
	 * thread by isNewStatus, hence volatile; it also survives recreation through the saved state.
	 */
	volatile String lastBadHtml;
	// The view that holds the layout of the track info dialog.
	private View trackInfoView;
	/**
	 * All four start true and gate both the context menu entries built in onCreateItemContextMenu
	 * and their handling in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	// The color of the title and rest of the text
	private int primaryColor = 0xDFFFFFFF;
	// The color of the shuffle and repeat indicators
	private int secondaryColor = 0xDFFFFFFF;
	// The color of the mini-player toolbar
	private int toolbarColor;
	/**
	 * serviceBound is true between onServiceConnected and either a disconnect or onStop.
	 * serviceBindRequested covers the gap before the connection arrives, so onStart does not bind
	 * twice and onStop still unbinds a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Connection to AudioService; its callbacks do all the work of adopting or handing over the
	 * playlist once the binder arrives.
	 */
	@SuppressWarnings("FieldCanBeLocal")
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Takes the service out of the ServiceBinder's serviceRef and then syncs, in order: the
		// playback views, the paused-time blink, the playlist, any pending auto-play, and the
		// shuffle and repeat icons.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the AudioService, now get info about what it's playing.
			audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
			serviceBound = true;
			// Update the UI from seek bar position to Play button visibility
			refreshPlaybackUi();
			// Keep the time blinking while the current track is paused.
			if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				// Starts the same blink the Paused broadcast starts, so a track already paused
				// when the activity binds shows it too.
				if (progressBlinker != null) progressBlinker.start();
			}
			// Then make sure the playlist is in sync.
			if (playlist != null && audioService != null)
			{
				// Three outcomes: the service holds the same list (adopt its instance), holds
				// nothing or an empty list (give it ours), or holds a different non-empty list
				// (leave both lists as they are).
				Playlist testPlaylist = audioService.getPlaylist();
				if (testPlaylist != null && testPlaylist.size() != 0)
				{
					if (playlist.isSameAs(testPlaylist))
					{
						// Adopting the service's instance means both sides share one object, so
						// the current index and order changed here are the ones the service holds.
						playlist = testPlaylist;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						// We already got the list into the adapter, just replace its entries
						// without losing its state.
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) adapter.setPlaylist(testPlaylist);
					}
				}
				else
				{
					// If the service has no list, tell it about the one we have now.
					audioService.setPlaylist(playlist);
					// The same pair of resets follows each setPlaylist call in this class.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Now see if we want to auto-play something.
				if (autoPlayTrack >= 0)
				{
					// autoPlayTrack comes from the launching intent's AutoPlayTrack extra. It
					// plays only if the service is stopped, or paused on a different list;
					// otherwise the request is dropped. Either way both flags are cleared so the
					// request runs at most once.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					// Same test for a fresh launch without a chosen track: for example, a stopped
					// service gives playTrack(0), while a service paused on this same list keeps
					// its paused track.
					boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
			// Sync up the shuffle and repeat icons with the audio service
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; audioService itself stays set until onDestroy nulls it.
			serviceBound = false;
		}
	};
	/**
	 * Visibility the blinker applies on its next tick; it flips after every tick.
	 */
	private boolean progressVisible = false;
	// Blinks the current time while playback is paused
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		// Each tick shows or hides the current time according to progressVisible and then flips
		// it, so consecutive ticks alternate visible and invisible; stopProgressBlink restores
		// VISIBLE whatever phase it stopped in.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (progressVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				progressVisible = !progressVisible;
			}
		}
	});
	/**
	 * Polls the service once a second while it plays: each run copies the position into the seek
	 * bar and time label and, if still playing, posts itself again on the seek bar 1000 ms later;
	 * when playback stops the chain ends until refreshPlaybackUi posts it again.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null || seekBar == null) return;
			int progress = audioService.getPosition();
			// A position of -1 is passed to the bar as is, while the label shows 0:00.
			if (progress != -1)
			{
				seekBar.setProgress(progress);
				setCurrentTime(TimeFormatter.format(progress));
			}
			else
			{
				seekBar.setProgress(progress);
				setCurrentTime("0:00");
			}
			// If track is still playing, update seek bar
			if (audioService.isPlaying())
			{
				seekBar.postDelayed(progressRunnable, 1000);
			}
		}
	};
	/**
	 * True from the cache connection's onServiceConnected until a disconnect or onDestroy; code
	 * that needs the cache tests audioCacheService itself.
	 */
	private boolean cacheBound;
	/**
	 * Bound once in onCreate and unbound in onDestroy, so unlike the audio service it stays
	 * connected while the activity is stopped.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// We've bound to the AudioCacheService.
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
			cacheBound = true;
			// Switch to audio db
			audioCacheService.switchCache("audio_cache.dat");
			// Merge in the audio db shipped with the app
			String fileToMerge = "Audio622898_cache.dat";
			// Runs after switchCache, so the bundled file is merged into the audio cache selected
			// just above rather than whatever cache was active before.
			audioCacheService.mergeAndDelete(fileToMerge);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheBinding = null;
		}
	};
	/**
	 * Created on the main thread, so posted runnables run there; onPrepareDialog and showTrackInfo
	 * post through it to act after the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * A CacheSyncTask; onStop cancels it with interruption and drops the reference.
	 */
	private CacheSyncTask trackInfoTask;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSession cacheBinding;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	// Local broadcast manager for communicating with local services
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set when the activity hands back a non-configuration instance and cleared again in onPause.
	 */
	private boolean retaining;
	/**
	 * Pending sound request kept across the permission dialogs: requestedRingtoneType holds the
	 * menu group (1 to 3) and requestedSoundType the row index passed alongside it. -1 in either
	 * means nothing is pending; every cancel and every finished request resets both.
	 */
	private int requestedRingtoneType = -1;
	private int requestedSoundType = -1;

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static ActivityChecker whether the parent screen can be reached, passing
		// this activity and the "material" key.
		return parentHelper.isReachable(this, "material");
	}

	/**
	 * Builds "audio_event" from the lowercased literal; the play actions call it next to
	 * getActivityTitleForAnalytics.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622898_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@SuppressWarnings("SameReturnValue")
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Each onStart rebinds the audio service and re-registers the three local receivers that
	 * onStop tore down, then refreshes the player from whatever the service reports.
	 * localBroadcastManager must already exist, which onCreate ensures since it always runs first.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		// Get player type from user prefs
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the audio service.
		if (!serviceBound && !serviceBindRequested)
		{
			// Set before bindService so a second onStart does not bind again before
			// onServiceConnected sets serviceBound.
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
			// BIND_AUTO_CREATE creates the service if it is not running, so binding alone makes it
			// exist; playback is started separately by startService intents.
			bindIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
			bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
		}

		// Audio service broadcasts
		if (audioServiceReceiver == null)
		{
			// All five service actions go to one receiver that switches on the action, and that
			// receiver ignores every one of them unless isCurrentPlaying holds.
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		// If we set a ringtone, listen for its broadcasts
		if (setRingtoneReceiver == null)
		{
			// Ringtone results arrive here after setAsSound starts SetRingtoneService.
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		// If we load or expand the playlist, listen for its broadcasts
		if (playlistManagerReceiver == null)
		{
			// Results of loadPlaylist, savePlaylist and loadAndExpandPlaylist; PLAYLIST_NOT_LOADED
			// leads straight into an expansion.
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_LOADED");
			// We'll expand it if we don't have a saved one.
			filter.addAction("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}

		// Now update the player based on what the audio service says is playing
		refreshPlaybackUi();
	}

	/**
	 * Shows exactly one of play and pause: pause only when the caller says playing and this
	 * screen's list is the service's, so a service busy with another list leaves the play button
	 * up. Example: playing true but isCurrentPlaying false hides pause and shows play. Both
	 * buttons are looked up lazily and cached in the fields.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean isPlaying = playing && isCurrentPlaying();
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the player controls from the service. With our list current it sets the bar's range
	 * to the duration, refreshes the title only when none is shown, fills both time labels,
	 * restarts the once-a-second poll if playing and attaches the seek listener. Otherwise it
	 * disables the bar, zeroes the times, shows no_track, stops the blink and redraws the rows.
	 */
	private void refreshPlaybackUi()
	{
		// Looked up on every call because onStop sets seekBar to null; with no seek bar in the
		// layout nothing else is updated.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) return;
		if (audioService != null && isCurrentPlaying())
		{
			seekBar.setEnabled(true);
			// Before the service is prepared only the progress is zeroed; duration, times and
			// title are left as they were.
			if (audioService.isPrepared())
			{
				int duration = audioService.getDuration();
				seekBar.setMax(duration);
				// The title is only overwritten when no view is cached, no text was set, or it
				// still shows no_track, so a status or error line set by a broadcast is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
				{
					setTrackTitle(audioService.getNowPlayingText());
				}
				int progress = audioService.getPosition();
				String currentTime;
				if (progress != -1)
				{
					seekBar.setProgress(progress);
					currentTime = TimeFormatter.format(progress);
				}
				else
				{
					seekBar.setProgress(0);
					currentTime = "0:00";
				}
				setCurrentTime(currentTime);
				// Duration is read again for the label; a duration of -1 shows as 0:00.
				duration = audioService.getDuration();
				String totalTime;
				if (duration != -1)
				{
					totalTime = TimeFormatter.format(duration);
				}
				else
				{
					totalTime = "0:00";
				}
				setTotalTime(totalTime);
				// If track is still playing, update seek bar
				boolean trackPlaying = audioService.isPlaying();
				// Starts the polling chain in progressRunnable, which keeps reposting only while
				// the service plays.
				if (trackPlaying)
				{
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
			// Replaced on each refresh. Only user drags act: the service seeks only while our list
			// is current, and the label follows the thumb in any case.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if (isCurrentPlaying()) audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
			updatePlayPauseButtons(audioService.isPlaying());
		}
		else
		{
			// Reached when there is no service yet or it holds another list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopProgressBlink();
			// Stop showing the current song
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Undoes onStart: persist the list, cancel the cache sync, unbind the audio service, drop the
	 * three receivers, forget cached views and collapse the refresh progress. The cache service
	 * stays bound until onDestroy.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		// A static list is rebuilt from resources in onCreate, so only an expandable one is saved,
		// and not while Audio622898_PlaylistManager.isBusy reports work in progress.
		if (playlistExpandable && !Audio622898_PlaylistManager.isBusy(this))
		{
			// Save the current playlist
			savePlaylist();
		}

		// Stop the cache synchronization task
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		// Unbinds even if the connection never arrived, since bindService was still called for it.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// Stop listening for broadcasts
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Forgetting these makes setTrackTitle and refreshPlaybackUi look the views up again after
		// a restart.
		titleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Saving goes through the manager service: the list is parked in its static slot first, then
	 * the SAVE intent names the file to write, so the order of these two calls matters.
	 */
	private void savePlaylist()
	{
		Intent saveIntent = new Intent("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.action.SAVE", null,
			this, Audio622898_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio622898_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Caches the view on first use; if the layout lacks it, the text is dropped.
	 */
	private void setCurrentTime(String timeStr)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeStr);
	}

	private void setTotalTime(String timeStr)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(timeStr);
	}

	/**
	 * statusText is stored even when no title view exists, because refreshPlaybackUi, the Stopped
	 * handler and onSaveInstanceState read it to decide whether a title is already showing.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (titleView == null)
			titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(title);
	}

	/**
	 * Stops the blinker and forces the time back to visible, since the last tick may have hidden
	 * it; nothing happens before the time view has been found.
	 */
	private void stopProgressBlink()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only when the service holds a list that isSameAs ours, and false when there is no
	 * service or no list. This gates the playback controls and all service broadcasts.
	 */
	private boolean isCurrentPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Routes player button clicks by view id. Play, pause and stop need the service bound and
	 * otherwise do nothing; prev and next talk to the service only when our list is current and
	 * otherwise just move the local selection.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null) return;
		int id = view.getId();
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				// Play always makes our list the service's list first, so tapping play while
				// another list is loaded switches the service to this one and starts at our
				// current index, or 0 if there is no list.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
				intent.putExtra(EXTRA_PLAYER_TYPE, 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
		}
		else if (id == R.id.prev)
		{
			// Prev on a list that isn't playing only moves the selection.
			if (isCurrentPlaying())
			{
				// When current, the service moves the track and its broadcasts refresh the views.
				Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(prevIntent);
			}
			else
			{
				// Move selection up and highlight it
				if (playlist != null)
				{
					// Only the highlight moves; nothing plays until the user presses play, which
					// then starts at this new current index.
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			// Next on a list that isn't playing only moves the selection.
			if (isCurrentPlaying())
			{
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			}
			else
			{
				// Move selection down and highlight it
				if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// Toggle: SEQUENTIAL goes to SHUFFLE, any other mode back to SEQUENTIAL, with a toast
			// naming the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per tap.
			Playlist.RepeatMode repeatMode = getRepeatMode();
			switch (repeatMode)
			{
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

	/**
	 * Icon and tint for the shuffle button: SHUFFLE tints with primaryColor and keeps the current
	 * drawable, SEQUENTIAL resets the drawable and tints with secondaryColor; any other value is
	 * drawn like SEQUENTIAL.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int tintColor;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					tintColor = secondaryColor;
					break;
				case SHUFFLE:
					tintColor = primaryColor;
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both lists, redraws the icon, saves it under PLAYLIST_MODE and
	 * shows the toast if one is given. Our list is reshuffled every time SHUFFLE is chosen, even
	 * if it was already shuffled.
	 */
	private void setShuffleMode(Playlist.ShuffleMode value, String toastText)
	{
		// Update all playlists we have
		if (playlist != null)
		{
			playlist.shuffleMode = value;
			if (value == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist audioServiceList = null;
		if (audioService != null)
		{
			audioServiceList = audioService.getPlaylist();
		}
		if (audioServiceList != null)
		{
			audioServiceList.shuffleMode = value;
			// The service's list is shuffled on its own only when there is no local list or
			// hasSameOrder reports that its order differs from ours.
			if (value == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioServiceList.hasSameOrder(playlist)))
			{
				audioServiceList.shuffle();
			}
		}
		updateShuffleIndicator(value);
		// Persist the value
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", value.name());
				// commit writes synchronously before returning; loadShuffleModePref reads the
				// value back by enum name.
				editor.commit();
			}
		}
		// Show toast to indicate new value
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and ALL_TRACKS share the plain repeat
	 * drawable and end up differing in tint, secondaryColor for OFF and primaryColor for
	 * ALL_TRACKS.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicatorView == null) return;
		int tintColor;
		switch (repeatMode)
		{
			case OFF:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				tintColor = secondaryColor;
				break;
			case ONE_TRACK:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				tintColor = primaryColor;
				break;
			case ALL_TRACKS:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				tintColor = primaryColor;
				break;
			default:
				indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicatorView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
				return;
		}
		indicatorView.setColorFilter(tintColor, android.graphics.PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Unlike shuffle, the service gets the mode through its own setRepeatMode rather than by
	 * editing its list; the mode is saved under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode value, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(value);
		}
		if (playlist != null)
		{
			playlist.repeatMode = value;
		}
		updateRepeatIndicator(value);

		// Persist the value
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", value.name());
				editor.commit();
			}
		}

		// Show toast to indicate new value
		if (toastText != null && toastText.length() > 0)
			showToast(toastText);
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by its which argument; dismissal
	 * without a button goes to onCancelListener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Request codes are the menu group ids requestSetSound used. On a grant the row index kept in
	 * requestedSoundType is set as sound type 1, 2 or 4; on a denial nothing is set. The pending
	 * pair is cleared after every result, including codes passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case CONTEXT_MENU_ITEM_RINGTONE_LOCAL:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedSoundType, 1);
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND_LOCAL:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedSoundType, 2);
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM_SOUND_LOCAL:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsSound(requestedSoundType, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		requestedRingtoneType = -1;
		requestedSoundType = -1;
	}

	/**
	 * Used on API 23 and up when WRITE_SETTINGS is not yet granted: explains with a dialog and, on
	 * OK, opens the system screen for this package. The answer returns through onActivityResult
	 * with REQUEST_CODE_WRITE_SETTINGS, which re-enters requestSetSound with the kept pair.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int soundType)
	{
		// Remember what to set, since the answer arrives in onActivityResult.
		requestedRingtoneType = ringtoneType;
		requestedSoundType = soundType;
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					default:
						// Cancel
						requestedRingtoneType = -1;
						requestedSoundType = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Cancel
				requestedRingtoneType = -1;
				requestedSoundType = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
	}

	/**
	 * Second gate after write-settings: needs WRITE_EXTERNAL_STORAGE. Without it, shows the
	 * rationale dialog when the platform asks for one, else requests directly, using ringtoneType
	 * as the request code so onRequestPermissionsResult knows which sound to set. With it, sets
	 * the sound at once. Example: Alarm on row 5 calls requestSetSound(3, 5), which leads to
	 * setAsSound(5, 4).
	 */
	private void requestSetSound(int ringtoneType, final int soundType)
	{
		// Remember what to set, since the answer may arrive later.
		requestedRingtoneType = ringtoneType;
		requestedSoundType = soundType;

		// Check to see if these permissions have been granted
		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// Reads the kept group id, which still holds ringtoneType when OK
								// is pressed.
								ActivityCompat.requestPermissions(Audio622898.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestedRingtoneType);
								break;
							default:
								// Cancel
								requestedRingtoneType = -1;
								requestedSoundType = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancel
						requestedRingtoneType = -1;
						requestedSoundType = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
			}
			else
			{
				// No explanation needed, request it.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					ringtoneType);
			}
		}
		else
		{
			// Group 3 maps to sound type 4, not 3; getSoundTypeName accepts only 1, 2 and 4.
			switch (ringtoneType)
			{
				case 1:
					setAsSound(soundType, 1);
					break;
				case 2:
					setAsSound(soundType, 2);
					break;
				case 3:
					setAsSound(soundType, 4);
					break;
				default:
					break;
			}
			requestedRingtoneType = -1;
			requestedSoundType = -1;
		}
	}

	/**
	 * Reuses a single Toast, changing its text on each call; null or empty messages are ignored.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * The Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;

	/**
	 * A phone type of PHONE_TYPE_NONE means no telephony; if the manager itself is missing the
	 * result is true, so the ringtone entry stays available.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService;
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		if (telManager != null)
		{
			hasPhoneService = (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		else
		{
			hasPhoneService = true;
		}
		return hasPhoneService;
	}

	/**
	 * Before API 23 the check is treated as passed, so the write-settings dialog is only ever
	 * shown on newer versions.
	 */
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}
		return canWriteSettings;
	}

	/**
	 * Maps 1, 2 and 4 to the ringtone, notification and alarm names used in error toasts; any
	 * other value throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int soundType)
	{
		int resourceId;
		switch (soundType)
		{
			case 1:
				resourceId = R.string.ringtone;
				break;
			case 2:
				resourceId = R.string.notification_sound;
				break;
			case 4:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + Integer.toString(soundType));
		}
		return getString(resourceId);
	}

	/**
	 * position is a playlist index and soundType one of 1, 2, 4. Checks in order: external storage
	 * mounted, a playlist, a valid index with an item, not a live stream, and for ringtones (type
	 * 1) a phone. Only then is SetRingtoneService started with the item, the playlist folder and
	 * the type; each failed check shows its own toast.
	 */
	private void setAsSound(int position, int soundType)
	{
		if (isExternalStorageMounted())
		{
			Intent setRingtoneServiceIntent;
			AudioItem audioItem = null;
			if (playlist != null)
			{
				if (playlist.isValidIndex(position))
				{
					audioItem = playlist.getItem(position);
				}
				if (audioItem != null)
				{
					// A live stream can't be set as a sound.
					if (audioItem.trackType.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					}
					else if (hasPhoneService() || soundType != 1)
					{
						setRingtoneServiceIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", audioItem);
						setRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						setRingtoneServiceIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(setRingtoneServiceIntent);
					}
					else
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted()
	{
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise sets refreshPending so
	 * onCreateOptionsMenu expands it once the menu is built.
	 */
	private void showRefreshAction()
	{
		boolean pending = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		}
		// Remember to show it once the menu item exists.
		refreshPending = pending;
	}

	/**
	 * Collapses the progress view and clears refreshPending so a later menu rebuild does not show
	 * it again.
	 */
	private void hideRefreshAction()
	{
		if (refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		refreshPending = false;
	}

	// For handling broadcasts from the SetRingtone service
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Only the write-settings screen result is handled here, and its resultCode is not read;
	 * canWriteSettings is asked again. A grant with a still-pending pair moves on to the storage
	 * check in requestSetSound; otherwise the pair is cleared. super is called for every request
	 * code.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case REQUEST_CODE_WRITE_SETTINGS:
				// If it succeeded, carry on with setting the sound
				if (canWriteSettings())
				{
					if (requestedRingtoneType != -1 && requestedSoundType != -1)
					{
						requestSetSound(requestedRingtoneType, requestedSoundType);
					}
				}
				else
				{
					requestedRingtoneType = -1;
					requestedSoundType = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Preferences win. Since loadRepeatModePref supplies OFF when nothing is saved, it returns
	 * null only when getPrefs gives null, and only then are the playlist, the service and finally
	 * OFF consulted.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode result = null;
		// First look at prefs
		result = loadRepeatModePref();
		// If there was no pref, use the playlist or the audio service
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				result = audioService.getRepeatMode();
			}
			else
			{
				result = Playlist.RepeatMode.OFF;
			}
		}
		return result;
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			result = Playlist.RepeatMode.valueOf(name);
		}
		return result;
	}

	/**
	 * Same order as getRepeatMode: the PLAYLIST_MODE preference, defaulting to SEQUENTIAL, decides
	 * unless getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode result = null;
		// First look at prefs
		result = loadShuffleModePref();
		// If there was no pref, use the playlist or the audio service
		if (result == null)
		{
			if (playlist != null)
			{
				result = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				result = audioService.getShuffleMode();
			}
			else
			{
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		return result;
	}

	/**
	 * One private preference file shared by the shuffle and repeat keys; the list position uses
	 * getPreferences, a separate per-activity file.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity",
			Context.MODE_PRIVATE);
	}

	/**
	 * backColor -1 leaves the player bar's background alone; textColor goes to applyToolbarTheme,
	 * where -1 means derive colors from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backColor, int textColor)
	{
		if (backColor != -1)
		{
			toolbarColor = backColor;
			LinearLayout playerLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (playerLayout != null) playerLayout.setBackgroundColor(toolbarColor);
		}

		applyToolbarTheme(textColor);
	}

	// Brings the cache states of the playlist's items in line with the audio service.
	final class CacheSyncTask extends AsyncTask
	{
		Audio622898 activity;

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Runs off the main thread and walks every playlist item the cache knows, reconciling
		 * cache flags with files on disk and item states with the service, and returns whether
		 * anything changed. The first branch, with the service bound, also queues downloads and
		 * mirrors playback; the second only repairs flags. Each step checks isCancelled so a
		 * cancel ends the walk early.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean changed = false;
			Playlist activityList = activity.playlist;
			if (activityList != null && activity.audioCacheService != null)
			{
				// onLine and autoDownload are read once for the whole pass; while onLine is false
				// every cached flag is cleared, since the file test below requires it.
				boolean onLine = NetworkState.isStorageAvailable();
				boolean autoDownload = NetworkState.isDownloadAllowed();
				String trackUri;
				CacheItem.CacheState itemState;
				AudioItem audioItem;
				if (activity.audioService != null)
				{
					// currentFilePlaying means our list is the service's; only then is currentItem
					// taken from the service, and currentAudioItem is only acted on together with
					// currentFilePlaying.
					boolean currentFilePlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = (currentFilePlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							trackUri = audioItem.url;
							boolean currentAudioItem = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.hasItem(trackUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								// Two repairs: a cached item whose file is gone, or any cached
								// item while onLine is false, loses its flag; a DOWNLOADED item
								// without the flag gains it if the file exists or drops back to
								// NONE if not. Example: DOWNLOADED, onLine true and file present
								// sets the flag to true.
								if (cacheItem.cached)
								{
									// Clear the flag if the downloaded file is gone.
									if (!(onLine && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setItemFlag(trackUri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (onLine && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(trackUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								itemState = cacheItem.state;
								// With auto-download allowed, a QUEUED item that is downloadable
								// and not a live stream is passed to downloadFile. Otherwise an
								// item still marked PLAYING or STREAMING that is not the service's
								// current item of our list is reset to STOPPED.
								if (autoDownload && itemState == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
									{
										activity.audioCacheService.downloadFile(audioItem.url);
									}
								}
								else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
									&& (!currentFilePlaying || !currentAudioItem))
								{
									// Only the item the service is playing may show as playing.
									activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// Mirror the service's state on the item it is playing.
							if (currentFilePlaying && currentAudioItem)
							{
								// The service's current item of our list takes the service's
								// state: STREAMING or PLAYING while playing, PAUSED while paused;
								// in any other state it is skipped and keeps what the cache had.
								CacheItem.CacheState playingState;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming()) playingState = CacheItem.CacheState.STREAMING;
									else playingState = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused()) continue;
									playingState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemStatus(trackUri, playingState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without the service, only the two flag repairs run; continue skips items
					// needing no change so they do not set changed.
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++)
					{
						audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							trackUri = audioItem.url;
							if (activity.audioCacheService.hasItem(trackUri))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
								if (cacheItem.cached)
								{
									if (onLine && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setItemFlag(trackUri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (onLine && activity.cachedFileExists(cacheItem.fileName))
									{
										activity.audioCacheService.setItemFlag(trackUri, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}

		/**
		 * Back on the main thread: redraws the rows only if the pass changed something and was not
		 * cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Applies AudioService broadcasts to the player. Everything is ignored unless our list is the
	 * service's, so another list's playback never drives these views.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// If we're not currently playing, ignore the event.
			if (!isCurrentPlaying()) return;
			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
				intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
				// Set the icon based on the state
				AudioService.PlaybackState serviceState = AudioService.PlaybackState.valueOf(state);
				// The state arrives as an enum name in the STATE extra; valueOf throws if it is
				// null or not a PlaybackState name.
				switch (serviceState)
				{
					// Preparing shows the new title, switches to the pause button, stops any blink
					// and zeroes the bar and time before playback starts.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopProgressBlink();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}
					case Playing:
					{
						// refreshPlaybackUi reads the duration and restarts the once-a-second poll
						// for the new track.
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopProgressBlink();
						break;
					}
					// Paused keeps the position on screen, shows play and blinks the time.
					case Paused:
					{
						updatePlayPauseButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopProgressBlink();
						// Stopped blanks a real title but leaves no_track in place, so the idle
						// text is not replaced by an empty line.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
						break;
				}
				// Every state change redraws the rows, so row state from the adapter follows the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action))
			{
				// Moves both the bar and the label to the reported position, or 0 if the extra is
				// absent.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While stopped, a new title is blanked if a real one
				// is already showing, matching the Stopped handler; with no_track showing, the new
				// text is used.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					// While stopped, ignore reported title changes.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action))
			{
				// Errors replace the title line; a null message changes nothing.
				String errMsg = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (errMsg != null)
				{
					setTrackTitle(errMsg);
				}
			}
		}
	}

	// For handling broadcasts from the cache service
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles Audio622898_PlaylistManager results. The manager passes lists through its static
	 * getCurrentPlaylist slot, and the broadcast only says which step finished.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Only hand the new list to the service if it has none or is playing ours.
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				// Respect the user's repeat and shuffle choices.
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				// The modes are read before playlist is replaced because, when preferences are
				// unavailable, they fall back to the old list's fields; wasPlaying likewise
				// compares against the old list.
				Playlist newPlaylist = Audio622898_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					// Restore repeat and shuffle state choices
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					// syncServicePlaylist hands the new list to the service only when the service
					// has no list or holds one that matches or isSameAs the new one, carrying over
					// its current track.
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved again at once; the expanded case below does not,
					// because the expand intent already asks for a save.
					savePlaylist();
					// Sync up with audio service
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					// Update the play and pause buttons
					refreshPlaybackUi();
					// Keep the time blinking while the current track is paused.
					if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null) progressBlinker.start();
					}
				}
			}
			else if ("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved list: fall back to a full expansion from the resource arrays.
				loadAndExpandPlaylist();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null
					|| audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode playlistRepeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistShuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio622898_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = playlistRepeatMode;
					playlist.shuffleMode = playlistShuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (wasPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The refresh progress is hidden whether or not a list came back.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// Only ERROR_EXPANDING has a visible effect, hiding the progress view; valueOf
					// throws for a name that is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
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

	// Hands the given playlist to the audio service, carrying over the current track if it's the same list.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		// Both callers assign playlist before calling, so the matches test against the playlist
		// field checks the service's list against this same new list.
		if (audioService != null && newPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.checkConsistency();
				// If the service's list neither matches nor isSameAs the new one, the service
				// keeps its own list and nothing is handed over.
				if (!servicePlaylist.matches((Object)playlist))
				{
					if (!servicePlaylist.isSameAs(newPlaylist))
					{
						return;
					}
					// Picks the track to carry over: the service's own index if the item there is
					// the one playing; else the playing item's position in the new list, searched
					// by item and then by URL. Example: service index 3 holding the playing item
					// gives 3; index -1 with the item found at 5 gives 5; nothing found leaves the
					// new list's index unchanged.
					int transferIndex = servicePlaylist.getCurrentIndex();
					if (transferIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(transferIndex),
						audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							transferIndex = newPlaylist.indexOf(currentItem);
							if (transferIndex == -1)
							{
								transferIndex = newPlaylist.indexOfUri(currentItem.url);
							}
						}
						else
						{
							transferIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(transferIndex)) newPlaylist.setCurrentIndex(transferIndex);
				}
				// The new list records the service's playback state, which saveListPosition later
				// stores.
				newPlaylist.playerState = audioService.getState();
			}
			// Also reached when the service had no list, so a fresh list is handed over in that
			// case.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * False without the cache service or for a null or empty name; otherwise asks the cache for
	 * the full path and tests the file on disk.
	 */
	private boolean cachedFileExists(String fileName)
	{
		return audioCacheService != null && fileName != null && fileName.length() > 0
			&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions are ignored before reaching playTrack.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Selects the row, makes our list the service's list and sends a play intent for that index.
	 * The item is taken from the adapter, so nothing is sent when no adapter is set, the row has
	 * no item, or the service is not bound yet; the index is still moved in the first two cases.
	 */
	private void playTrack(int position)
	{
		// Set the current item pointer
		if (playlist != null) playlist.setCurrentIndex(position);
		// Get the currently selected item.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null ? (AudioItem)adapter.getItem(position) : null);
		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra(EXTRA_TRACK_INDEX, position);
			startService(playIntent);
			// Dropping the cached title view lets refreshPlaybackUi take the title from the
			// service again, since its title check treats a missing view as nothing shown.
			titleView = null;
			// Bind to the service if we need to; the UI is updated once connected.
			if (!serviceBound)
			{
				// Binding with the play intent leads to onServiceConnected, which refreshes the
				// views once the service is reachable.
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, BIND_AUTO_CREATE);
			}
			else
			{
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Scrolls back to the first fully visible row saved by saveListPosition, or row 0 when nothing
	 * was saved.
	 */
	private void restoreListPosition()
	{
		// Fetch the saved value
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt(SAVED_LIST_INDEX, 0);
			if (layoutManager != null) layoutManager.scrollToPosition(index);
		}
	}

	private void saveListPosition()
	{
		if (layoutManager == null) return;
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 means no row is fully visible, for example an empty list; 0 is stored instead.
		if (index == -1) index = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt(SAVED_LIST_INDEX, index);
				if (playlist != null)
				{
					// The playlist's player state and current index are saved under their own keys
					// too; restoreListPosition reads back only the first visible row.
					editor.putString(SAVED_PLAYLIST_STATE, playlist.playerState.name());
					editor.putInt(SAVED_PLAYLIST_TRACK, playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Works out primaryColor and secondaryColor, then tints the player controls. textColor -1
	 * derives the primary from the toolbar theme attribute, keeping the previous value when the
	 * attribute does not resolve; the secondary defaults to the primary and is derived from that
	 * theme when present.
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			// Derive color from the toolbar theme
			int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			primaryColor = textColor;
		}

		// Set the secondary color using the toolbar theme if it exists
		secondaryColor = primaryColor;
		int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), primaryColor);
		}

		// Update text and tint colors now that they're set up
		ImageView playImageView = (ImageView)findViewById(R.id.play);
		// Play, pause, prev, next and both time labels take primaryColor; the shuffle and repeat
		// indicators take secondaryColor here, and their update methods retint them by mode later.
		if (playImageView != null) playImageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView)findViewById(R.id.pause);
		if (pauseImageView != null) pauseImageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) titleView.setTextColor(primaryColor);
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);
		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) prevImageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) nextImageView.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatImageView != null)
		{
			repeatImageView.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
	}

	/**
	 * Asks the manager to load the saved list file, passing how old a saved list may be in
	 * milliseconds; the answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.action.LOAD", null,
			this, Audio622898_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(loadIntent);
	}

	private void loadAndExpandPlaylist()
	{
		// Expand the playlist resources in the playlist manager service.
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796862.Audio622898.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Audio622898_PlaylistManager.class);

		// A list built without adding tracks, carrying this screen's folder, modes and id (the
		// class name), is placed in the manager's slot before the intent goes out, so the manager
		// has it when it starts.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio622898/playlist_20";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio622898_PlaylistManager.setCurrentPlaylist(newPlaylist);

		// The four resource arrays the manager expands; the FILENAME and SAVE_AFTER_EXPANDING
		// extras ask it to save the result to PLAYLIST_FILE_NAME.
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622898_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622898_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622898_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622898_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
		showRefreshAction();
	}

	/**
	 * Creates the adapter on first use and later swaps the list into it; then restores the scroll
	 * position and, when the service is already bound, consumes any pending auto-play exactly as
	 * onServiceConnected does.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
				R.layout.audio_list_row_audio622898);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrent))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters: the cache service is bound and localBroadcastManager created before onStart
	 * needs it, the control stub is inflated before the buttons are looked up, and the
	 * RecyclerView exists before any list can be shown. Saved state then restores track info,
	 * title and refresh flags, and the playlist is either loaded through the manager or built from
	 * resources right away.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
		// Needed by onStart for receiver registration; onCreate always runs before onStart.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio622898_activity_title);
		// Set up the player controls.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id; if inflation gives nothing the
			// stub is hidden.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) stub.setVisibility(View.GONE);
		}
		// Attach click listeners to the player buttons
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) nextButton.setOnClickListener(this);
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) shuffleButton.setOnClickListener(this);
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) repeatButton.setOnClickListener(this);
		// Set up RecyclerView
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// Declares that adapter changes cannot change the RecyclerView's own size.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// True when track info was showing or being fetched
		boolean hasState = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			hasState = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			// A pending fetch also counts as state, which later sets the playlist's maximum age to
			// 0.
			if (pendingTrackItem != null) hasState = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			// setTrackTitle also stores statusText, so refreshPlaybackUi will keep this restored
			// title.
			if (statusText != null) setTrackTitle(statusText);
			refreshPending = savedInstanceState.getBoolean(REFRESH_PENDING);
			needsRefresh = savedInstanceState.getBoolean(NEEDS_REFRESH);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
		}
		// Pick up the auto-play intent
		Intent intent = getIntent();
		boolean fromNotification = false;
		if (intent != null)
		{
			// AutoPlayTrack is honoured only on a fresh launch; after recreation it is -1 so the
			// track is not started again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Flag a pending auto-play on a fresh start
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// If the playlist manager is loading this we don't need to reload it.
		if (!Audio622898_PlaylistManager.isLoading(this))
		{
			// Not loading: decide from the track types and files arrays whether the list is
			// expandable. Expandable lists are loaded through the manager; others are built
			// synchronously here and shown at once.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622898_track_types, R.array.Audio622898_track_files);
			if (playlistExpandable)
			{
				needsRefresh = true;
				// 86400000 ms is 24 hours; it becomes 0 when track info was showing or being
				// fetched before recreation.
				long maxAgeMillis = (!showingTrackInfo && !hasState) ? 86400000L : 0L;
				loadPlaylist(maxAgeMillis);
			}
			else
			{
				// Build the static playlist from resources.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio622898/playlist_20";
				// addTracks fills the expander from the four resource arrays, with the same folder
				// onPrepareDialog uses for asset lookups.
				expander = expander.addTracks(this, R.array.Audio622898_track_files, R.array.Audio622898_track_titles,
					R.array.Audio622898_track_descriptions, R.array.Audio622898_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else
		{
			// The manager is already loading: a fresh start still needs playlistExpandable and
			// needsRefresh worked out, while a recreation already has them from saved state.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622898_track_types, R.array.Audio622898_track_files);
				needsRefresh = playlistExpandable;
			}
			// If we're expanding the playlist, show progress here
			if (Audio622898_PlaylistManager.isExpanding(this)) showRefreshAction();
		}
		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get display rotation
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// getRotation gives the display's current rotation constant, kept in lastRotation.
		if (display != null) lastRotation = display.getRotation();
		applyToolbarTheme(-1);
	}

	/**
	 * Share is forced into the toolbar with its icon when enabled and removed otherwise. The
	 * refresh item is kept only when needsRefresh is set, and a progress view requested before the
	 * menu existed is expanded now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Only an expandable playlist can be refreshed.
		if (needsRefresh)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) showRefreshAction();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * share builds text from the service when it is prepared, else from the playlist's current
	 * item, else from the app name. refresh saves the scroll spot and re-expands. The shuffle and
	 * repeat items go through the same setters as the buttons, without toasts.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean itemHandled = false;
		int menuId = item.getItemId();
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
		switch (menuId)
		{
			case R.id.share:
			{
				String currentTitle = "";
				// Example: the service playing "Song" with a shareable URL gives the listening_to
				// text for Song, a space, then the URL; a now-playing text equal to no_track is
				// never quoted as a title.
				if (audioService != null && audioService.isPrepared())
				{
					String audioTitle = audioService.getNowPlayingText();
					if (audioTitle != null && audioTitle.length() > 0)
					{
						String warning = getString(R.string.no_track);
						if (!audioTitle.equals(warning))
						{
							currentTitle = getString(R.string.listening_to, audioTitle);
						}
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasShareableUrl())
					{
						if (currentTitle.length() > 0) currentTitle += " ";
						currentTitle += currentItem.url;
					}
				}
				else
				{
					// Use the playlist's current item
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						currentTitle = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
				// Nothing usable found: share the listening_to text with the app name instead.
				if (currentTitle.length() == 0)
				{
					currentTitle = getString(R.string.listening_to, AppInfo.getAppName(this, resId));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, currentTitle);
				startActivity(sendIntent);
				itemHandled = true;
				break;
			}
			case R.id.refresh:
				// Saving first keeps the scroll spot, which refreshPlaylistView restores after the
				// new list arrives.
				saveListPosition();
				loadAndExpandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					itemHandled = true;
				}
				break;
			// Stop is reported as handled even without a bound service.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				itemHandled = true;
				break;
			// This item only shows a toast.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
		}
		return itemHandled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the radio items matching the current modes each time the menu opens: any shuffle mode
	 * other than SEQUENTIAL checks shuffle_mode_on, and repeat falls back to repeat_mode_off for
	 * OFF or any other value.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// First, shuffle options
		MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				int shuffleModeId = R.id.shuffle_mode_off;
				if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) shuffleModeId = R.id.shuffle_mode_on;
				MenuItem shuffleMode = shuffleSubMenu.findItem(shuffleModeId);
				if (shuffleMode != null) shuffleMode.setChecked(true);
			}
		}
		// Second, repeat options
		MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int repeatModeId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
						repeatModeId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						repeatModeId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				// Check the one we want
				MenuItem modeItem = repeatSubMenu.findItem(repeatModeId);
				if (modeItem != null) modeItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs: the track info dialog inflates trackInfoView, which onPrepareDialog fills
	 * and onSaveInstanceState reads its scroll from; closing it by OK or cancel clears
	 * showingTrackInfo. The progress dialog's cancel aborts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				// Indeterminate spinner shown while pendingTrackItem is fetched.
				ProgressDialog prog = new ProgressDialog(this);
				dialog = prog;
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				prog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoAsyncTask != null)
						{
							trackInfoAsyncTask.cancel(true);
							trackInfoAsyncTask = null;
							pendingTrackItem = null;
							// removeDialog dismisses the progress dialog and drops the managed
							// instance, so the next showDialog builds it fresh.
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * For DIALOG_TRACK_INFO it copies the track info fields into the views, hiding the heading,
	 * divider and text of each empty section. For DIALOG_GETTING_TRACK_INFO it starts the actual
	 * fetch for pendingTrackItem, so showing that dialog is what triggers loading.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// Skips filling once the dialog has been closed or if its view was never inflated.
				if (!showingTrackInfo || trackInfoView == null) break;
				String briefTitle;
				TextView fullTitleView;
				View briefArtistHeaderView;
				View briefArtistDividerView;
				TextView briefArtistView;
				View briefAlbumHeaderView;
				View briefAlbumDividerView;
				TextView briefAlbumView;
				View yearHeaderView;
				View yearDividerView;
				TextView briefYearView;
				View shoutcastHeaderView;
				View shoutcastDividerView;
				TextView briefShoutcastView;
				View descriptionHeaderView;
				View descriptionDividerView;
				TextView briefDescriptionView;
				// A missing or empty title falls back to track_has_no_title.
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) briefTitle = trackInfoTitle;
				else briefTitle = getString(R.string.track_has_no_title);
				fullTitleView = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (fullTitleView != null)
					fullTitleView.setText(briefTitle);
				briefArtistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
				briefArtistDividerView = trackInfoView.findViewById(R.id.artist_line);
				briefArtistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (briefArtistHeaderView != null)
						briefArtistHeaderView.setVisibility(View.VISIBLE);
					if (briefArtistDividerView != null)
						briefArtistDividerView.setVisibility(View.VISIBLE);
					if (briefArtistView != null)
					{
						briefArtistView.setText(trackInfoArtist);
						briefArtistView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (briefArtistHeaderView != null)
						briefArtistHeaderView.setVisibility(View.GONE);
					if (briefArtistDividerView != null)
						briefArtistDividerView.setVisibility(View.GONE);
					if (briefArtistView != null)
						briefArtistView.setVisibility(View.GONE);
				}
				briefAlbumHeaderView = trackInfoView.findViewById(R.id.album_heading);
				briefAlbumDividerView = trackInfoView.findViewById(R.id.album_line);
				briefAlbumView = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (briefAlbumHeaderView != null)
						briefAlbumHeaderView.setVisibility(View.VISIBLE);
					if (briefAlbumDividerView != null)
						briefAlbumDividerView.setVisibility(View.VISIBLE);
					if (briefAlbumView != null)
					{
						briefAlbumView.setText(trackInfoAlbum);
						briefAlbumView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (briefAlbumHeaderView != null)
						briefAlbumHeaderView.setVisibility(View.GONE);
					if (briefAlbumDividerView != null)
						briefAlbumDividerView.setVisibility(View.GONE);
					if (briefAlbumView != null)
						briefAlbumView.setVisibility(View.GONE);
				}
				yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
				yearDividerView = trackInfoView.findViewById(R.id.year_line);
				briefYearView = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.VISIBLE);
					if (yearDividerView != null)
						yearDividerView.setVisibility(View.VISIBLE);
					if (briefYearView != null)
					{
						briefYearView.setText(trackInfoYear);
						briefYearView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeaderView != null)
						yearHeaderView.setVisibility(View.GONE);
					if (yearDividerView != null)
						yearDividerView.setVisibility(View.GONE);
					if (briefYearView != null)
						briefYearView.setVisibility(View.GONE);
				}
				shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
				shoutcastDividerView = trackInfoView.findViewById(R.id.shoutcast_line);
				briefShoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.VISIBLE);
					if (shoutcastDividerView != null)
						shoutcastDividerView.setVisibility(View.VISIBLE);
					if (briefShoutcastView != null)
					{
						briefShoutcastView.setText(trackInfoShoutcast);
						briefShoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeaderView != null)
						shoutcastHeaderView.setVisibility(View.GONE);
					if (shoutcastDividerView != null)
						shoutcastDividerView.setVisibility(View.GONE);
					if (briefShoutcastView != null)
						briefShoutcastView.setVisibility(View.GONE);
				}
				descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
				descriptionDividerView = trackInfoView.findViewById(R.id.description_line);
				briefDescriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeaderView != null)
						descriptionHeaderView.setVisibility(View.VISIBLE);
					if (descriptionDividerView != null)
						descriptionDividerView.setVisibility(View.VISIBLE);
					if (briefDescriptionView != null)
					{
						briefDescriptionView.setText(trackInfoDescription);
						briefDescriptionView.setVisibility(View.VISIBLE);
						// Set scroll position
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						// Scroll is posted so it runs after the dialog lays out its content.
						if (scrollView != null)
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
					}
				}
				else
				{
					if (descriptionHeaderView != null)
						descriptionHeaderView.setVisibility(View.GONE);
					if (descriptionDividerView != null)
						descriptionDividerView.setVisibility(View.GONE);
					if (briefDescriptionView != null)
						briefDescriptionView.setVisibility(View.GONE);
				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO:
			{
				final AudioItem audioItem = pendingTrackItem;
				// No item means nothing to fetch; the dialog is removed from a posted runnable
				// because it is being prepared at this moment.
				if (audioItem == null)
				{
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
					break;
				}
				// Live streams are queried for status through StreamInfoTask; other items have
				// their tags read instead.
				if (audioItem.trackType.isLiveStream())
				{
					// Query the stream unless it's the one that failed last time.
					if (isNewStatus(audioItem.url))
					{
						// The stream is queried unless isNewStatus finds this URL equal to
						// lastBadHtml; in that case the dialog shows only the item's own details.
						pendingTrackItem = audioItem;
						StreamInfoTask.Callback callback = new StreamInfoTask.Callback()
						{
							@Override
							public void onResult(TrackInfo2 trackInfo2)
							{
								showTrackInfo(audioItem, trackInfo2, null);
							}

							// Called on the fetch's thread, before onResult gets null
							@Override
							public void onError(String html, int code)
							{
								// Only codes -3 and -1 store the returned html in lastBadHtml.
								if (code == -3 || code == -1)
								{
									lastBadHtml = html;
								}
							}
						};
						trackInfoAsyncTask = new StreamInfoTask(callback);
						trackInfoAsyncTask.execute(new String[] { audioItem.url });
					}
					else
					{
						showTrackInfo(audioItem, TrackInfo2.empty(), null);
					}
				}
				// For files, read the tags
				else
				{
					pendingTrackItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(TrackInfo tags)
						{
							showTrackInfo(audioItem, TrackInfo2.empty(), tags);
						}
					};
					// Assets are opened by path: folder, a slash, then the item URL. Example:
					// folder Audio622898/playlist_20 and url a.mp3 give
					// Audio622898/playlist_20/a.mp3. The folder comes from the playlist, or that
					// literal when there is none; a null or empty folder leaves the URL alone.
					if (audioItem.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoAsyncTask = assetTask;
						try
						{
							String objectName = audioItem.url;
							String folder = playlist != null ? playlist.folder : "Audio622898/playlist_20";
							if (folder != null && !"".equals(folder))
								objectName = folder + "/" + objectName;
							assetTask.execute(getAssets().openFd(objectName));
						}
						catch (IOException e)
						{
							// openFd throws IOException when the asset cannot be opened as a file
							// descriptor; the dialog then shows without tags.
							e.printStackTrace();
							// Just leave it blank and show the track info
							trackInfoAsyncTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(audioItem, TrackInfo2.empty(), null);
									}
								});
							}
						}
					}
					else
					{
						// Any other file is read by URL in UrlInfoTask.
						trackInfoAsyncTask = new UrlInfoTask(callback);
						trackInfoAsyncTask.execute(new String[] { audioItem.url });
					}
				}
				break;
			}
		}
	}

	/**
	 * Group id picks the action, item id is the row index set in onCreateItemContextMenu. Items
	 * with id -1 and unknown groups go to the superclass; every known group returns true, even
	 * when a disabled flag or missing item made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1) return super.onContextItemSelected(item);
		int contextItemId = item.getGroupId();
		Intent tryIntent;
		AudioItem audioItem;
		switch (contextItemId)
		{
			case CONTEXT_MENU_ITEM_RINGTONE_LOCAL:
				if (!ringtoneEnabled) break;
				// Write-settings comes first; only once it is granted does requestSetSound check
				// storage. Example: alarm on row 2 without the permission calls
				// requestWriteSettingsPermission(3, 2).
				if (canWriteSettings())
				{
					requestSetSound(CONTEXT_MENU_ITEM_RINGTONE_LOCAL, index);
				}
				else
				{
					requestWriteSettingsPermission(1, index);
				}
				break;
			case CONTEXT_MENU_ITEM_NOTIFICATION_SOUND_LOCAL:
				if (!notificationEnabled) break;
				if (canWriteSettings())
				{
					requestSetSound(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND_LOCAL, index);
				}
				else
				{
					requestWriteSettingsPermission(2, index);
				}
				break;
			case CONTEXT_MENU_ITEM_ALARM_SOUND_LOCAL:
				if (!alarmEnabled) break;
				if (canWriteSettings())
				{
					requestSetSound(CONTEXT_MENU_ITEM_ALARM_SOUND_LOCAL, index);
				}
				else
				{
					requestWriteSettingsPermission(3, index);
				}
				break;
			case CONTEXT_MENU_ITEM_SHARE_LOCAL:
				if (!shareEnabled) break;
				tryIntent = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// buildNowPlayingText returns empty for an item with neither title nor
						// URL, and then the app name is shared instead.
						String shareMessage = buildNowPlayingText(audioItem);
						if (shareMessage.length() == 0)
						{
							shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, resId));
						}
						tryIntent = new Intent(Intent.ACTION_SEND);
						tryIntent.setType("text/plain");
						tryIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					}
					else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				if (tryIntent != null) startActivity(tryIntent);
				break;
			case CONTEXT_MENU_ITEM_TRACK_INFO_LOCAL:
				// Show the Track Info dialog once the info has been fetched.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Only pendingTrackItem is set here; preparing the progress dialog starts
						// the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case CONTEXT_MENU_ITEM_PLAY_FROM_SERVER_ALT:
				// Download the track and play it once it's done.
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					// Download then play. The service PLAY intent carries the index, player type,
					// playlist id, the manager's action prefix, the title when present and a
					// PendingIntent that reloads the saved list; it is wrapped in a PendingIntent
					// given to the cache as the autoplay intent.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						// Each PendingIntent gets its own code from IdGenerator.next, since two
						// PendingIntents with the same code and an equal intent would be the same
						// one.
						int requestCode = IdGenerator.next();
						String itemTitle = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra(EXTRA_TRACK_INDEX, index);
						playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
							Audio622898_PlaylistManager.getActionPrefix());
						if (itemTitle != null && !itemTitle.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", itemTitle);
						}
						// The manager's load intent for PLAYLIST_FILE_NAME, wrapped below so it
						// can be fired later.
						Intent loadIntent = Audio622898_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
						playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (pendingIntent != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.queueDownload(audioItem.url, false, true, pendingIntent);
							}
							else
							{
								// Without a bound cache service the same request goes out as a
								// DOWNLOAD intent with AUTOPLAY set.
								tryIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								tryIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
								tryIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
								tryIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", pendingIntent);
								startService(tryIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DOWNLOAD:
				// Start the download
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					// Plain download: skipped for non-downloadable items and live streams; goes
					// through the bound cache or, failing that, a DOWNLOAD intent with AUTOPLAY
					// false.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
					{
						if (audioCacheService == null)
						{
							tryIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							tryIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
							tryIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
							startService(tryIntent);
						}
						else
						{
							audioCacheService.downloadFile(audioItem.url);
						}
					}
				}
				break;
			case CONTEXT_MENU_ITEM_CANCEL_CACHING_ALT:
				// Cancel needs the bound cache service; without it nothing happens.
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				break;
			// Both play entries call playTrack for the row.
			case CONTEXT_MENU_ITEM_PLAY_FROM_SERVER:
			case CONTEXT_MENU_ITEM_PLAY_CACHED:
				playTrack(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case CONTEXT_MENU_ITEM_PAUSE:
				// Only pause if it's the track being played.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					// Pause and stop only act on the row the service is playing from our list;
					// other rows are ignored.
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					tryIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(tryIntent);
				}
				break;
			case CONTEXT_MENU_ITEM_STOP:
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					tryIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(tryIntent);
				}
				break;
			case CONTEXT_MENU_ITEM_RESTART:
				if (audioService != null && playlist != null)
				{
					// Rewind the track to the start.
					boolean changed = false;
					// Current track: seek the service to 0 and zero the saved progress. Any other
					// row: only the saved progress is zeroed, when the cache is bound. Rows redraw
					// only if something changed.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.updateProgress(playlist.getUrl(index), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.updateProgress(playlist.getUrl(index), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) adapter.notifyDataSetChanged();
					}
				}
				break;
			case CONTEXT_MENU_ITEM_DELETE_CACHED:
				// Remove the cached file
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
						// Delete goes through the bound cache, or a DELETE intent when it is not
						// bound.
						if (audioCacheService == null)
						{
							tryIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
							tryIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
							startService(tryIntent);
						}
						else
						{
							audioCacheService.deleteCached(audioItem.url);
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
	 * Builds the row menu: a header with the item title, track info, then ringtone (only with a
	 * phone service), notification, alarm and share entries as enabled. Each entry uses its action
	 * as group id and the row index as item id, which onContextItemSelected reads back. An invalid
	 * index yields an empty menu.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null)
		{
			if (playlist.isValidIndex(index))
			{
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null)
				{
					menu.setHeaderTitle(audioItem.title);
					menu.add(CONTEXT_MENU_ITEM_TRACK_INFO_LOCAL, index, 0, R.string.audio_context_menu_track_info);
				}
				else menu.setHeaderTitle(R.string.audio_context_menu_title);
				if (ringtoneEnabled && hasPhoneService())
				{
					menu.add(CONTEXT_MENU_ITEM_RINGTONE_LOCAL, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled)
				{
					menu.add(CONTEXT_MENU_ITEM_NOTIFICATION_SOUND_LOCAL, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled)
				{
					menu.add(CONTEXT_MENU_ITEM_ALARM_SOUND_LOCAL, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled)
				{
					menu.add(CONTEXT_MENU_ITEM_SHARE_LOCAL, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	// Builds the "listening to" text for an item: title (artist, album, year) and, if shareable, its URI.
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Example: title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)".
		// With a shareable uri, the uri follows after a space. With no title, the uri is used on
		// its own. A non-empty result goes through listening_to.
		String text = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				boolean hasArtist = audioItem.artist != null && audioItem.artist.length() > 0;
				boolean hasAlbum = audioItem.album != null && audioItem.album.length() > 0;
				boolean hasYear = audioItem.year != null && audioItem.year.length() > 0;
				if (hasArtist || hasAlbum || hasYear)
				{
					StringBuilder details = new StringBuilder();
					if (hasArtist) details.append(audioItem.artist);
					if (hasAlbum)
					{
						if (details.length() > 0) details.append(", ");
						details.append(audioItem.album);
					}
					if (hasYear)
					{
						if (details.length() > 0) details.append(", ");
						details.append(audioItem.year);
					}
					title = title + " (" + details + ")";
				}
				if (audioItem.hasShareableUrl())
				{
					text = (title.length() > 0 ? title + " " : title) + audioItem.url;
				}
				else
				{
					text = title;
				}
			}
			else if (audioItem.url != null && audioItem.url.length() > 0)
			{
				text = audioItem.url;
			}
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * Clears the task and the pending item at once, then does the dialog work on the handler's
	 * thread. Artist, album and year come from the tags of an asset or a file; without tags those
	 * sections stay hidden. For a result with a title, that title goes under the item title after
	 * a blank line, and the stream figures fill the status section.
	 */
	private void showTrackInfo(AudioItem audioItem, TrackInfo2 trackInfo2, final TrackInfo tags)
	{
		// The fields are cleared on the calling thread; the dialog work is posted to the handler
		// so it runs on the main thread whatever thread calls this.
		trackInfoAsyncTask = null;
		pendingTrackItem = null;
		if (handler != null)
		{
			final AudioItem audioItem1 = audioItem;
			final TrackInfo2 trackInfo3 = trackInfo2;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					// Stream status, listeners and bitrate.
					String shoutcastText;
					// TrackInfo2.empty() is compared by reference, so only a result other than
					// that instance fills the status lines. Example: item title Radio and song
					// title Tune give Radio, two line separators, then Tune.
					if (trackInfo3 != null && trackInfo3 != TrackInfo2.empty())
					{
						TrackInfo2 trackInfo = trackInfo3;
						String systemLinefeed = System.getProperty("line.separator");
						if (trackInfo.getSongTitle().length() > 0)
							trackInfoTitle = audioItem1.title + systemLinefeed + systemLinefeed + trackInfo.getSongTitle();
						else
							trackInfoTitle = audioItem1.title;
						// A nonzero status counts as online. The lines are joined with the
						// system line separator.
						shoutcastText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
							+ systemLinefeed + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
							+ systemLinefeed + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
							+ systemLinefeed + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
							+ systemLinefeed + getString(R.string.metadata_bitrate, trackInfo.bitrate);
					}
					else
					{
						trackInfoTitle = audioItem1.title;
						shoutcastText = "";
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = tags != null ? tags.artist : "";
					trackInfoAlbum = tags != null ? tags.album : "";
					trackInfoYear = tags != null ? tags.year : "";
					trackInfoDescription = audioItem1.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// showDialog goes through onPrepareDialog, which copies the fields set above
					// into the views.
					showDialog(DIALOG_TRACK_INFO);
					isNewStatus(audioItem1.url);
				}
			});
		}
	}

	/**
	 * True for any non-null URL different from lastBadHtml; false for null.
	 */
	private boolean isNewStatus(String trackInfoUri)
	{
		return (trackInfoUri != null && !trackInfoUri.equals(lastBadHtml));
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Saves the list scroll position on every pause, so refreshPlaylistView can restore it.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	/**
	 * Coming back from stopped with an expandable list: refresh the ad, then re-expand if the
	 * manager's status is EXPANDED, or reload the saved file with a 24-hour maximum age if it is
	 * SAVED; any other status does nothing more.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.refresh();
			PlaylistStatus status = Audio622898_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				loadAndExpandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saves what onCreate restores. The dialog scroll is read live from its ScrollView only while
	 * the dialog is shown; otherwise no scroll is stored and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// A pending item is stored only when present; onCreate treats its presence as saved state.
		if (pendingTrackItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO, pendingTrackItem);
		}
		outState.putString(LAST_BAD_7_HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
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
		outState.putBoolean(REFRESH_PENDING, refreshPending);
		outState.putBoolean(NEEDS_REFRESH, needsRefresh);
		outState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * Cancels any track info fetch, stops the blinker and unbinds the cache service bound in
	 * onCreate before the superclass tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoAsyncTask != null)
		{
			trackInfoAsyncTask.cancel(true);
			trackInfoAsyncTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		if (progressBlinker != null)
		{
			progressBlinker.stop();
		}
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;

		super.onDestroy();
	}

	/**
	 * Set in onCreate; layoutManager also serves saveListPosition and restoreListPosition.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * File the manager loads, saves and expands into.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio622898_playlist.json";
	// Saved instance properties we need to check when we recreate the activity
	private final static String SAVED_LIST_INDEX = "listIndex";
	/**
	 * Keys in the getPreferences file written by saveListPosition.
	 */
	private final static String SAVED_PLAYLIST_STATE = "playerState";
	private final static String SAVED_PLAYLIST_TRACK = "currentTrack";
	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate.
	 */
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private final static String REFRESH_PENDING = "StartProgressWhenActionReady";
	private final static String NEEDS_REFRESH = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private final static String STATUS_TEXT = "StatusText";
	private final static String LAST_BAD_7_HTML = "LastBad7Html";
	private static boolean defaultFlag = true;
	// For detecting parent capability.
	private static MivorioActivity.ActivityChecker parentHelper = new MivorioActivity.ActivityChecker();
}
