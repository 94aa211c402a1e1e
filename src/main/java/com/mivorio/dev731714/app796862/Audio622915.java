/*
 * Shows a list of audio tracks, drives playback through a bound audio service, and manages cached
 * downloads, sharing, track info and ringtone settings for each track. The playlist is built at
 * once from resource arrays or, when expandable, loaded and expanded by a playlist manager service
 * that reports back by local broadcast. Each list that arrives is shown by the adapter and merged
 * into the audio service's own list. The audio service binding, three local broadcast receivers
 * and the refresh progress are set up in onStart and torn down in onStop, while the cache service
 * stays bound from onCreate to onDestroy. Playback broadcasts update the seek bar, title, play and
 * pause buttons and the blinking time, and shuffle and repeat modes persist in shared preferences.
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
 * Acts as the click listener for the control buttons and, through refreshAdapter passing this
 * three times, as the PlaylistAdapter's item click and context menu listener.
 */
public class Audio622915 extends MivorioActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private static boolean initialized = true;

	private LocalBroadcastManager broadcastManager;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ActivityChecker parentReachability = new MivorioActivity.ActivityChecker();

	/**
	 * Inflated in onCreateDialog for dialog 2 and read again by onPrepareDialog and
	 * onSaveInstanceState to fill it and to capture its scroll position.
	 */
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * True while the track info dialog is meant to be showing; both its OK button and its cancel
	 * clear it, and it is saved so a recreated activity can reopen with the same content.
	 */
	boolean showingTrackInfo;
	/**
	 * infoTitle to infoDescription hold the text the track info dialog shows; they survive
	 * recreation through the instance state bundle.
	 */
	String infoTitle;
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;
	/**
	 * The track whose info is being fetched; it stays non-null while dialog 3 is waiting and is
	 * saved as a parcelable so the fetch can restart after recreation.
	 */
	AudioItem pendingItem;
	/**
	 * The running info fetch; it is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a live stream's URL by isNewHtml; it is only restored from and saved to the
	 * instance state here.
	 */
	volatile String lastHtml;

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
	 */
	private boolean configRetained;

	/**
	 * The refresh menu item, kept only while needRefresh is true; it is null before the menu
	 * exists and after it is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request to expand the refresh action view that arrived before refreshItem existed,
	 * so onCreateOptionsMenu can apply it later.
	 */
	private boolean startProgressPending;
	/**
	 * Whether the options menu keeps its refresh item; set from playlistExpandable in onCreate and
	 * saved across recreation.
	 */
	private boolean needRefresh;
	private boolean playlistExpandable;

	/**
	 * Passed to AppInfo.getAppName when a share text falls back to the app's name.
	 */
	int fallbackIconId = -1;
	/**
	 * The ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission, with
	 * pendingSetting holding the playlist position; -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingSetting = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * The last text given to setTitleText, kept even when no title view is found; it is compared
	 * with the no_track string to decide whether a title may be replaced or blanked.
	 */
	private String statusText;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private Playlist playlist;

	private Toast toast = null;

	/**
	 * applyToolbarColors replaces both colors; onCreate calls it with -1 so they come from the
	 * toolbar theme before any swatch arrives.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	private int toolbarColor;

	/**
	 * serviceBound is set once onServiceConnected runs; serviceBinding marks a bind already in
	 * flight so onStart and playTrackAt do not bind twice.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate which context menu entries are added and whether a chosen ringtone or share
	 * action does anything.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Flipped on each blink tick so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so runnables posted to it run on the activity's thread; task
	 * callbacks use it to touch dialogs and fields.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read from the default display once in onCreate.
	 */
	private int displayRotation = -1;

	/**
	 * The track index from the launching intent's AutoPlayTrack extra, read only on a fresh start;
	 * -1 means none requested.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Asks for track 0 to start on a fresh launch that did not come from a notification;
	 * onServiceConnected or refreshAdapter, whichever first has both a playlist and a service,
	 * consumes it.
	 */
	private boolean autoPlayPending;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheTask;

	private AudioService audioService;
	private AudioCacheService cacheService;
	private CacheSession cacheSession;
	private boolean cacheBound;

	/**
	 * Connects the activity to the audio service bound in onStart and playTrackAt, and reconciles
	 * this activity's playlist with the one the service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			// The service is taken from the binder's serviceRef and may be null, so each later
			// step checks it before use.
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			// Refreshes the seek bar, title and buttons first, so the controls reflect the service
			// before the playlist is reconciled.
			updateControls();

			// A service paused on this very list resumes the blinking time that signals a pause.
			if (null != audioService && isCurrentPlaylistPlaying())
			{
				if (audioService.getState() == AudioService.PlaybackState.Paused)
				{
					if (null != blinker)
					{
						blinker.start();
					}
				}
			}

			if (null != playlist && null != audioService)
			{
				Playlist existing = audioService.getPlaylist();

				// A service with no list, or an empty one, is simply given this activity's list,
				// without autoplay and from position 0.
				if (null == existing || 0 == existing.size())
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else
				{
					// When the service already plays the same list, its instance is adopted so the
					// current index and state shown match what plays; a different list is left
					// alone.
					if (playlist.isSameAs(existing))
					{
						playlist = existing;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.setPlaylist(existing);
						}
					}
				}

				// Autoplay may start only if the service is stopped, or paused on another list, so
				// it never interrupts playback or a pause of this same list. For example, a
				// service paused on this list gives false and the requested track is dropped
				// unplayed.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// An explicit track index wins over the default autoplay of track 0; both requests
				// are cleared either way so autoplay runs at most once, and refreshAdapter holds
				// the same logic for a list that arrives after the service.
				if (autoPlayTrack >= 0)
				{
					if (canAutoPlay)
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (canAutoPlay)
					{
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}

			// The resolved modes come from saved preferences first, so the indicators match what
			// the user last chose even if the service's list differs.
			Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
			updateShuffleIndicator(shuffleMode);

			Playlist.RepeatMode repeatMode = resolveRepeatMode();
			updateRepeatIndicator(repeatMode);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connects to the cache service that onCreate binds and onDestroy unbinds.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// On each connection the service first switches to the shared cache file, then is told
			// to merge this activity's own cache file and delete it.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio622915_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// The session is dropped with the connection; cacheService keeps its last reference.
			cacheSession = null;
		}
	};

	/**
	 * Each tick toggles the current-time view; paused states start it, and stopBlinking stops it
	 * and forces the view back to visible so it is not left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
		{
			@Override
			public void run() {
				if (null != currentTimeView)
				{
					currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Polls the service's position once a second while it plays, rescheduling itself on the seek
	 * bar; it stops once the service is not playing, or once onStop has nulled seekBar.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run() {
			if (null != audioService)
			{
				if (null != seekBar)
				{
					int pos = audioService.getPosition();
					// A position of -1 means the service has none yet, so the time shows 0:00.
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 50 is the system write-settings screen that requestWriteSettings opens. If
		// the permission now holds, the stored ringtone request continues with its storage check;
		// otherwise it is dropped.
		if (50 == requestCode)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingSetting != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingSetting);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingSetting = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View v)
	{
		if (null != v)
		{
			// Play hands this activity's list to the service and starts the play action at the
			// list's current index; prev and next move the service only when its list is this one,
			// and otherwise just move the local index and redraw, so the next play starts from
			// there.
			int vid = v.getId();

			if (vid == R.id.play)
			{
				if (null != audioService)
				{
					// The playlist and start position are set on the service before the play
					// intent, so the service plays this list from index getCurrentIndex, or 0 when
					// there is no list.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent exo = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					exo.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					exo.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
					startService(exo);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (vid == R.id.pause)
			{
				if (null != audioService)
				{
					Intent exo = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(exo);
				}
			}
			else if (vid == R.id.stop)
			{
				if (null != audioService)
				{
					Intent exo = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(exo);
				}
			}
			else if (vid == R.id.prev)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent exo = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(exo);
				}
				else
				{
					if (null != playlist)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (vid == R.id.next)
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent exo = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(exo);
				}
				else
				{
					if (null != playlist)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (vid == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				// Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
				// shuffle off.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (vid == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step showing its toast.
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
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio622915_activity_title);

		// The music controls come from a ViewStub; with NO_ID as inflated id the inflated root
		// keeps whatever id its own layout gives it instead of taking the stub's.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View v = stub.inflate();
			if (null == v)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already be cached by updatePlayPauseButtons, so they are looked up only
		// when still null.
		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			playButton.setOnClickListener(this);
		}

		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton b = (ImageButton)findViewById(R.id.prev);
		if (null != b)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.next);
		if (null != b)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != b)
		{
			b.setOnClickListener(this);
		}

		b = (ImageButton)findViewById(R.id.indicator_repeat);
		if (null != b)
		{
			b.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean fromNotification = false;
		boolean gettingTrackInfo = false;

		// Restores the track info dialog state, the title text and the refresh flags saved by
		// onSaveInstanceState; a saved pendingItem means an info fetch was under way.
		if (null != savedInstanceState)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (null != pendingItem)
			{
				gettingTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText)
			{
				setTitleText(statusText);
			}

			startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (null != intent)
		{
			// The autoplay index is read only on a fresh creation, so a recreated activity after
			// rotation does not start the track again.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = intent.getBooleanExtra("fromNotification", false);
		}
		// Default autoplay applies only to a fresh start not opened from a notification.
		autoPlayPending = savedInstanceState == null && !fromNotification;

		// When the manager is already loading, no second load starts; its broadcast will deliver
		// the list. Only a fresh creation recomputes expandability, and a running expansion shows
		// the refresh progress at once.
		if (Audio622915_PlaylistManager.isLoading(this))
		{
			if (null == savedInstanceState)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622915_track_types, R.array.Audio622915_track_files);
				needRefresh = playlistExpandable;
			}
			if (Audio622915_PlaylistManager.isExpanding(this))
			{
				showRefreshOption();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622915_track_types, R.array.Audio622915_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;

				// A track info dialog showing or being fetched before recreation makes the load
				// pass a max age of 0; otherwise it is 1000 * 60 * 60 * 24 = 86,400,000 ms, one
				// day.
				boolean wasTrackInfoShown = showingTrackInfo || gettingTrackInfo;
				long maxAge = wasTrackInfoShown ? 0 : 1000 * 60 * 60 * 24;

				loadPlaylist(maxAge);
			}
			else
			{
				// A list that is not expandable is built at once from the four resource arrays
				// with the stored modes, and its id is this class's name, the same id
				// expandPlaylist gives.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio622915/playlist_34";
				expander = expander.addTracks(this, R.array.Audio622915_track_files, R.array.Audio622915_track_titles, R.array.Audio622915_track_descriptions, R.array.Audio622915_track_types);
				expander.loadMode = Playlist.LoadMode.AUTOMATIC;
				expander.shuffleMode = resolveShuffleMode();
				expander.repeatMode = resolveRepeatMode();
				expander.id = getClass().getName();
				playlist = expander.build();

				refreshAdapter();
			}
		}

		// Makes the volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display)
		{
			displayRotation = display.getRotation();
		}
		// -1 asks applyToolbarColors to take the text color from the toolbar theme.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Id 2 is the track info dialog and id 3 the indeterminate progress shown while the info
		// is fetched; other ids go to super.
		switch(id)
		{
			case 2:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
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
			case 3:
			{
				// Cancelling the progress stops the fetch and clears pendingItem so it is not
				// saved and restarted; removeDialog drops the managed dialog so it is not shown
				// again on recreation.
				ProgressDialog d = new ProgressDialog(this);
				dialog = d;
				d.setMessage(getString(R.string.getting_track_info));
				d.setIndeterminate(true);
				d.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog) {
						if(metadataTask!=null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (2 == id)
		{
			// The dialog is refilled from the info fields each time it is shown, so a recreated
			// activity shows the same content; the title falls back to track_has_no_title when
			// empty.
			if (showingTrackInfo && null != trackInfoView)
			{
				TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (null != title)
				{
					title.setText(null != infoTitle && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
				}
				showInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
				showInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
				showInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
				showInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoShoutcast);
				// The saved scroll offset is applied in a posted runnable, after the description
				// has been laid out, and only when the description is shown.
				if (showInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription))
				{
					final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (null != scroller)
					{
						scroller.post(new Runnable()
						{
							@Override
							public void run()
							{
								scroller.scrollTo(0, trackInfoScrollY);
							}
						});
					}
				}
			}
		}
		else if (3 == id)
		{
			// Dialog 3 starts the fetch here: live streams use StreamInfoTask, assets use
			// AssetInfoTask on an opened file descriptor, and other tracks use UrlInfoTask with
			// the URL.
			final AudioItem requested = pendingItem;
			if (null != requested)
			{
				if (requested.trackType.isLiveStream())
				{
					// A stream URL equal to lastHtml skips the network and shows the dialog with
					// empty stream info.
					if (isNewHtml(requested.url))
					{
						pendingItem = requested;
						StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Callback()
						{
							@Override
							public void onResult(TrackInfo2 info)
							{
								showTrackInfo(requested, info);
							}

							@Override
							public void onError(String html, int code)
							{
								// The track is then shown without stream info: onResult gets null
							}
						});
						metadataTask = task;
						task.execute(new String[] { requested.url });
						return;
					}
					showTrackInfo(requested, TrackInfo2.empty());
					return;
				}

				pendingItem = requested;
				TrackInfoCallback listener = new TrackInfoCallback()
				{
					@Override
					public void onTrackInfo(TrackInfo info)
					{
						// The info may be null, so each field falls back to null; the task state
						// is cleared before the dialog swap is posted to handler.
						final String title = null != info ? info.title : null, artist = null != info ? info.artist : null;
						final String album = null != info ? info.album : null, year = null != info ? info.year : null;
						metadataTask = null;
						pendingItem = null;
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(3);
								// A title from the metadata wins, and the item's own title is used
								// when it is null or empty; the stream field is cleared because
								// this path carries no stream info.
								infoTitle = null != title && title.length() > 0 ? title : requested.title;
								infoArtist = artist;
								infoAlbum = album;
								infoYear = year;
								infoShoutcast = "";
								infoDescription = requested.description;
								trackInfoScrollY = 0;
								showingTrackInfo = true;
								showDialog(2);
							}
						});
					}
				};

				if (requested.isAsset())
				{
					AssetInfoTask task = new AssetInfoTask(listener);
					metadataTask = task;
					try
					{
						String file = requested.url;
						String folder = playlist != null ? playlist.folder : "Audio622915/playlist_34";
						// For example, folder "Audio622915/playlist_34" and file "a.mp3" give
						// "Audio622915/playlist_34/a.mp3"; a null or empty folder leaves just
						// "a.mp3".
						String path = null != folder && !"".equals(folder) ? folder + "/" + file : file;
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
					}
					catch (IOException e)
					{
						// If the asset cannot be opened, the dialog still shows the item's title
						// and description with empty stream info.
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (null != handler)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(3);
									fillTrackInfo(requested, TrackInfo2.empty());
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
					return;
				}

				UrlInfoTask task = new UrlInfoTask(listener);
				metadataTask = task;
				task.execute(new String[] { requested.url });
				return;
			}

			// With no track requested, the progress dialog is just removed.
			if (null != handler)
			{
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
					}
				});
			}
		}
	}

	// Shows or hides one heading/line/text group of the track info dialog; true when the text was shown.
	private boolean showInfoField(int headingId, int lineId, int textId, String value)
	{
		View heading = trackInfoView.findViewById(headingId);
		View line = trackInfoView.findViewById(lineId);
		TextView text = (TextView)trackInfoView.findViewById(textId);
		boolean visible = null != value && value.length() > 0;
		int visibility = visible ? View.VISIBLE : View.GONE;
		if (null != heading)
		{
			heading.setVisibility(visibility);
		}
		if (null != line)
		{
			line.setVisibility(visibility);
		}
		if (null != text)
		{
			if (visible)
			{
				text.setText(value);
			}
			text.setVisibility(visibility);
		}
		// True only when the value is non-empty and the text view exists, which is what gates the
		// description scroll restore.
		return visible && null != text;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When sharing is enabled the share item sits in the action bar with its icon; otherwise
		// it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (null != item)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only while needRefresh holds, and a progress request that
		// arrived before the menu existed is applied now.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressPending)
			{
				showRefreshOption();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the content ad again into the same layout once the delayed ad load fires.
		LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, layout);
	}

	@Override
	public void onDestroy()
	{
		// The running info fetch is cancelled and the cache service unbound, matching the bind in
		// onCreate; the audio service itself is unbound in onStop.
		if (null != metadataTask)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;

		audioService = null;

		unbindService(cacheConnection);
		cacheBound = false;
		cacheService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		switch (item.getItemId())
		{
			case R.id.refresh:
				// The list scroll is saved before the refresh so the reloaded list can return to
				// it.
				saveListScroll();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			// result stays false for the shuffle items, so they are also passed to super.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != playlist)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
			{
				// While the service has a prepared track, the text is built from its now-playing
				// text plus its URL when shareable; otherwise the current playlist item is
				// described, and an empty result falls back to the app name.
				result = true;
				String text = "";
				if (null != audioService && audioService.isPrepared())
				{
					String title = audioService.getNowPlayingText();
					if (null != title)
					{
						// A title equal to the no_track string is treated as no title.
						if (title.length() > 0 && !title.equals(getString(R.string.no_track)))
						{
							text = getString(R.string.listening_to, title);
						}
					}

					AudioItem item2 = audioService.getCurrentItem();
					if (null != item2 && item2.hasShareableUrl())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + item2.url;
					}
				}
				else if (null != playlist && playlist.getCurrentIndex() != -1)
				{
					text = describeItem(playlist.getCurrentItem());
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconId));
				}

				Intent share = new Intent(android.content.Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(share);
				break;
			}
			case R.id.stop:
				result = true;
				if (null != audioService)
				{
					Intent exo = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(exo);
				}
				break;
			default:
				break;
		}
		return result || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Saves the list scroll whenever the activity leaves the foreground.
		saveListScroll();
		configRetained = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Checks the shuffle and repeat submenu items that match the resolved modes; an unknown
		// repeat mode falls through to OFF.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (null != item)
		{
			SubMenu sub = item.getSubMenu();
			if (null != sub)
			{
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();

				int id;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					id = R.id.shuffle_mode_off;
				}
				else
				{
					id = R.id.shuffle_mode_on;
				}
				item = sub.findItem(id);
				if (null != item)
				{
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (null != item)
		{
			SubMenu sub = item.getSubMenu();
			if (null != sub)
			{
				Playlist.RepeatMode repeatMode = resolveRepeatMode();

				int id;
				switch (repeatMode)
				{
					default:
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}

				item = sub.findItem(id);
				if (null != item)
				{
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request codes 1, 2 and 3 are the ringtone types passed as codes by
		// setRingtoneWithPermission, and pendingSetting holds the position to set.
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingSetting, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingSetting, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(pendingSetting, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared after every result, granted or not and even for codes
		// handled by super.
		pendingRequestCode = -1;
		pendingSetting = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// On return to an expandable list, the manager's status decides the next step: EXPANDED
		// expands again, and SAVED reloads the saved list with a 24 * 60 * 60 * 1000 = 86,400,000
		// ms (one day) max age.
		if (playlistExpandable)
		{
			AdHelper.refresh();

			PlaylistStatus status = Audio622915_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		super.onSaveInstanceState(state);

		if (null != pendingItem)
		{
			state.putParcelable("GettingTrackInfo", pendingItem);
		}
		state.putString("LastBad7Html", lastHtml);
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll position is taken only while it is showing; otherwise the last
		// trackInfoScrollY is not written and restores as 0.
		if (showingTrackInfo)
		{
			if (null != trackInfoView)
			{
				View scroller = trackInfoView.findViewById(R.id.scrollview);
				if (null != scroller)
				{
					trackInfoScrollY = scroller.getScrollY();
					state.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		// These keys match the ones onCreate reads back.
		state.putString("TrackInfoTitle", infoTitle);
		state.putString("TrackInfoAlbum", infoAlbum);
		state.putString("TrackInfoArtist", infoArtist);
		state.putString("TrackInfoYear", infoYear);
		state.putString("TrackInfoShoutcast", infoShoutcast);
		state.putString("TrackInfoDescription", infoDescription);
		state.putBoolean("StartProgressWhenActionReady", startProgressPending);
		state.putBoolean("NeedRefreshAction", needRefresh);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Binds the audio service with player type 0 unless it is already bound or a bind is in
		// flight.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent exo = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
			exo.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
			bindService(exo, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when null; onStop unregisters and nulls it,
		// so a start and stop pair never leaves two registrations.
		if (null == audioReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (null != audioReceiver)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (null == ringtoneReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (null != ringtoneReceiver)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (null == playlistReceiver)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (null != playlistReceiver)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls from whatever state is known; onServiceConnected repeats this
		// once the service arrives.
		updateControls();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The expandable list is saved on stop unless the manager is already saving.
		if (playlistExpandable)
		{
			if (!Audio622915_PlaylistManager.isSaving(this))
			{
				savePlaylistState();
			}
		}

		if (null != cacheTask)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (null != blinker)
		{
			blinker.stop();
		}

		// Unbinds if bound or still binding and resets both flags so the next onStart binds
		// afresh.
		if (serviceBound || serviceBinding)
		{
			unbindService( serviceConnection );
			serviceBound = false;
			serviceBinding = false;
		}

		if (null != audioReceiver)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (null != ringtoneReceiver)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (null != playlistReceiver)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached title view and seek bar are dropped so they are looked up again; with seekBar
		// null the progress runnable stops rescheduling itself.
		titleView = null;
		seekBar = null;
		hideRefreshOption();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private static String getEventName()
	{
		// Returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The context menu item's id carries the playlist position and its group id the action, as
		// set by onCreateItemContextMenu.
		int position = item.getItemId();
		if (position != RecyclerView.NO_POSITION)
		{
			boolean selected = false;

			int groupId = item.getGroupId();
			switch (groupId)
			{
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound: first the
				// write-settings permission is checked, then storage permission inside
				// setRingtoneWithPermission.
				case 1:
					selected = true;
					if (ringtoneEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(1, position);
						}
						else
						{
							requestWriteSettings(1, position);
						}
					}
					break;
				case 2:
					selected = true;
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(2, position);
						}
						else
						{
							requestWriteSettings(2, position);
						}
					}
					break;
				case 3:
					selected = true;
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setRingtoneWithPermission(3, position);
						}
						else
						{
							requestWriteSettings(3, position);
						}
					}
					break;
				case 4:
					selected = true;
					if (shareEnabled)
					{
						Intent share = null;
						if (null != playlist)
						{
							AudioItem item2 = playlist.getItem(position);
							if (null != item2)
							{
								String text = describeItem(item2);
								if (text.length() == 0)
								{
									text = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackIconId));
								}

								share = new Intent(android.content.Intent.ACTION_SEND);
								share.setType("text/plain");
								share.putExtra(Intent.EXTRA_TEXT, text);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (null != share)
						{
							startActivity(share);
						}
					}
					break;
				// Group 6 stores the item and shows dialog 3, whose onPrepareDialog starts the
				// info fetch.
				case 6:
					selected = true;
					if (null != playlist)
					{
						AudioItem item2 = playlist.getItem(position);
						if (null != item2)
						{
							pendingItem = item2;
							showDialog(3);
						}
					}
					break;

				// Group 11 downloads a remote, non-live track and plays it when done. The play
				// intent is wrapped in a PendingIntent handed to the cache service, with the
				// playlist id, manager prefix and a PendingIntent that reloads the saved playlist.
				case 11:
					selected = true;
					if (null != playlist)
					{
						AudioItem item2 = playlist.getItem(position);
						if (null != item2 && item2.isRemote() && !item2.trackType.isLiveStream())
						{
							// Each PendingIntent gets a fresh request code from IdGenerator, so
							// intents that differ only in extras are not merged into one.
							int iid = IdGenerator.next();

							Playlist playlist2 = playlist;
							String title = item2.title;
							Intent exo = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
							exo.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
							exo.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
							if (null != playlist2)
							{
								exo.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlist2.id);
							}
							exo.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622915_PlaylistManager.getPrefix());
							if (null != title && !title.isEmpty())
							{
								exo.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
							}

							Intent load = Audio622915_PlaylistManager.createLoadIntent(this, "Audio622915_playlist.json");
							PendingIntent pload = PendingIntent.getService(this, IdGenerator.next(), load, 0);
							exo.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", pload);

							int flags = 0;
							PendingIntent exop = PendingIntent.getService(this, iid, exo, flags);

							if (null != exop)
							{
								if (null != cacheService)
								{
									cacheService.queueDownload(item2.url, false, true, exop);
								}
								else
								{
									Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item2.url);
									intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
									intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", exop);
									startService(intent);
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

				// Group 12 downloads a remote, non-live track without playing it, directly through
				// the bound service or by a start intent.
				case 12:
					selected = true;
					if (null != playlist)
					{
						AudioItem item2 = playlist.getItem(position);
						if (null != item2 && item2.isRemote() && !item2.trackType.isLiveStream())
						{
							if (null != cacheService)
							{
								cacheService.downloadFile(item2.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item2.url);
								intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Group 13 cancels a download and does nothing when the cache service is not
				// bound.
				case 13:
					selected = true;
					if (null != playlist && null != cacheService)
					{
						AudioItem item2 = playlist.getItem(position);
						if (null != item2)
						{
							cacheService.cancelDownload(item2.url);
						}
					}
					break;
				case 14:
				case 15:
					selected = true;
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Groups 16 and 17 pause or stop only when the position is the current track of
				// the list the service plays.
				case 16:
					selected = true;
					if (null != audioService && null != playlist)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent exo = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(exo);
						}
					}
					break;
				case 17:
					selected = true;
					if (null != audioService && null != playlist)
					{
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent exo = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(exo);
						}
					}
					break;
				// Group 18 resets the track's progress to 0: the current playing track also seeks
				// to 0, and the cached progress is zeroed whenever the cache service is bound; the
				// list redraws only if something changed.
				case 18:
					selected = true;
					if (null != audioService && null != playlist)
					{
						boolean affected = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);

							if (null != cacheService)
							{
								cacheService.updateProgress(playlist.getUrl(position), 0);
							}
							affected = true;
						}
						else if (null != cacheService)
						{
							cacheService.updateProgress(playlist.getUrl(position), 0);
							affected = true;
						}

						if (affected)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Group 19 deletes the cached file, directly or by a start intent.
				case 19:
					selected = true;
					if (null != playlist)
					{
						AudioItem item2 = playlist.getItem(position);
						if (null != item2)
						{
							if (null != cacheService)
							{
								cacheService.deleteCached(item2.url);
							}
							else
							{
								Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item2.url);
								startService(intent);
							}
						}
					}
					break;
				default:
					break;
			}
			if (selected)
			{
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Builds the menu only for a valid position; the track info entry needs an item, and the
		// ringtone entry also needs a phone.
		if (null != playlist && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (null != item)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneEnabled && hasPhone())
			{
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onItemClick(int position)
	{
		// Negative positions, such as an unbound adapter position, are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio622915_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int accentColor)
	{
		// -1 means no swatch color, so the controls keep their background and only the accent
		// colors are applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);
			if (null != view)
			{
				view.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(accentColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Handles the audio service's state, position, now-playing text and error broadcasts, ignoring
	 * all of them unless this activity's list is the service's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				// The STATE extra must hold a PlaybackState name, as valueOf accepts no other.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
				switch(state)
				{
					// Preparing shows the now-playing title and the pause button and resets the
					// time to 0:00; Paused starts blinking; Playing refreshes all controls;
					// Stopped resets the bar and blanks a title that is not the no_track text.
					case Preparing:
						if (null != audioService)
						{
							setTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (null != seekBar)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (null != blinker)
						{
							blinker.start();
						}
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Stopped:
						resetSeekBar();
						updatePlayPauseButtons(false);
						stopBlinking();
						if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						{
							setTitleText("");
						}
						break;
					default:
						break;
				}
				// The list is redrawn after every state change so its rows can reflect the new
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action))
			{
				if (null != seekBar)
				{
					int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// A non-empty text is blanked while the service is stopped and a track title is
				// shown; empty or missing text shows no_track.
				if (null != text && text.length() != 0)
				{
					if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped)
					{
						if (null != statusText && !statusText.equals(getString(R.string.no_track)))
						{
							text = "";
						}
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTitleText(text);
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (null != error)
				{
					setTitleText(error);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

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
	 * Reacts to the playlist manager: a loaded or expanded list replaces the current one, a list
	 * that could not be loaded is expanded, and an expansion error hides the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the playlist is replaced, so it compares the service's list with
				// the old one; the service takes the new list only if it had none or was on the
				// old list.
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The resolved modes are copied onto the new list, so a reload keeps the user's
				// shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loaded = Audio622915_PlaylistManager.getPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());

					// A freshly loaded list is saved back at once; the expanded branch below skips
					// this because expandPlaylist asks the manager to save after expanding.
					savePlaylistState();

					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					updateControls();
					if (null != audioService && isCurrentPlaylistPlaying())
					{
						if (audioService.getState() == AudioService.PlaybackState.Paused)
						{
							if (null != blinker)
							{
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean keepPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = resolveRepeatMode();
				Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
				Playlist loaded = Audio622915_PlaylistManager.getPlaylist();
				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(resolveShuffleMode());
					updateRepeatIndicator(resolveRepeatMode());
					if (keepPlaying)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshOption();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (null != text)
				{
					// The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING
					// changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
						case ERROR_EXPANDING:
							hideRefreshOption();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	private void applyToolbarColors(int color)
	{
		// -1 takes the text color from the toolbar theme, leaving the previous primary color if
		// the theme attribute is unset; any other value is used as is.
		if (color == -1)
		{
			int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (0 != resId)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
			}
		}
		else
		{
			primaryColor = color;
		}

		// The secondary color starts equal to the primary one and is derived from the theme when
		// the theme attribute resolves.
		secondaryColor = primaryColor;
		int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (0 != resId)
		{
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
		}

		// Play, pause, prev, next and both time and title texts take the primary color, while the
		// shuffle and repeat indicators take the secondary one until their update methods recolor
		// them.
		ImageView iv = (ImageView)findViewById(R.id.play);
		if (null != iv)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.pause);
		if (null != iv)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView)findViewById(R.id.track_title);
		if (null != tv)
		{
			tv.setTextColor(primaryColor);
		}
		tv = (TextView)findViewById(R.id.time_current);
		if (null != tv)
		{
			tv.setTextColor(primaryColor);
		}
		iv = (ImageView)findViewById(R.id.prev);
		if (null != iv)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.next);
		if (null != iv)
		{
			iv.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_shuffle);
		if (null != iv)
		{
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != iv)
		{
			iv.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView)findViewById(R.id.time_total);
		if (null != tv)
		{
			tv.setTextColor(primaryColor);
		}
	}

	private void playTrackAt(int index)
	{
		if (null != playlist)
		{
			// The index is set on the list even when no item or service is available, so the
			// selection still moves.
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item comes from the adapter at the same index; without an item or a service nothing
		// is started.
		AudioItem item = null != adapter ? (AudioItem)adapter.getItem(index) : null;
		if (null != item && null != audioService)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent exo = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			exo.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
			startService(exo);
			// The cached title view is dropped so the next setTitleText looks it up again.
			titleView = null;
			if (serviceBound)
			{
				updateControls();
			}
			else
			{
				// Without a binding yet, the play intent itself is used to bind, and
				// onServiceConnected then updates the controls.
				serviceBinding = true;
				bindService(exo, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Builds "title (artist, album, year)" from the parts that are present. For example, title
	 * "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title, only the URL is
	 * used, and a non-empty result is wrapped in the listening_to string.
	 */
	private String describeItem(AudioItem item)
	{
		String text = "";
		if (null != item)
		{
			String trimmed = item.title;
			if (null != trimmed && trimmed.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (null != artist && artist.length() > 0);
				boolean haveAlbum = (null != album && album.length() > 0);
				boolean haveYear = (null != year && year.length() > 0);

				if (haveArtist || haveAlbum || haveYear)
				{
					text = trimmed + " (";
					if (haveArtist)
					{
						text += artist;
						if (haveAlbum)
						{
							text += ", " + album;
						}
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveAlbum)
					{
						text += album;
						if (haveYear)
						{
							text += ", " + year;
						}
					}
					else if (haveYear)
					{
						text += year;
					}
					text += ")";
				}
				else
				{
					text = trimmed;
				}
				if (item.hasShareableUrl())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.url;
				}
			}
			else
			{
				trimmed = item.url;
				if (null != trimmed && trimmed.length() > 0)
				{
					text = item.url;
				}
			}
		}
		// An empty result is returned as is so callers can substitute the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	private void fillTrackInfo(AudioItem item, TrackInfo2 info)
	{
		String shoutcast;
		// TrackInfo2.empty() is compared by reference. Only real stream info adds the song title
		// and the status, listener and bitrate lines.
		if (null != info && info != TrackInfo2.empty())
		{
			String newline = System.getProperty("line.separator");
			// For example, item title "Radio" and song title "Live Set" give "Radio", two line
			// separators, then "Live Set"; an empty song title leaves just "Radio".
			infoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = new StringBuilder()
					.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newline)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newline)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newline)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else
		{
			infoTitle = item.title;
			shoutcast = "";
		}
		infoShoutcast = shoutcast;
		// Artist, album and year are cleared, as stream info carries none of them.
		infoArtist = "";
		infoAlbum = "";
		infoYear = "";
		infoDescription = item.description;
	}

	void showTrackInfo(final AudioItem item, final TrackInfo2 info)
	{
		// The fetch state is cleared at once and the dialog swap is posted to handler so it runs
		// on the activity's thread.
		metadataTask = null;
		pendingItem = null;
		if (null != handler)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.url);
				}
			});
		}
	}

	private void mergePlaylist(Playlist loaded)
	{
		// Hands a newly loaded list to the service, carrying over its current index and player
		// state when the service is on an equivalent list.
		if (null != audioService && null != loaded)
		{
			Playlist current = audioService.getPlaylist();
			if (null != current)
			{
				Playlist.checkConsistency();
				// If the service's list matches this activity's playlist field, the index is left
				// alone; otherwise a list that is not the same as the loaded one is left with the
				// service untouched.
				if (!current.matches((Object)playlist))
				{
					if (!current.isSameAs(loaded))
					{
						return;
					}
					// The service list's current index is kept if its item is the one the service
					// plays; otherwise the playing item is searched in the loaded list by item,
					// then by URL. For example, with the playing item at index 5 in the loaded
					// list, the loaded list's current index becomes 5.
					int index = current.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (null != item)
						{
							index = loaded.indexOf(item);
							if (index == -1)
							{
								index = loaded.indexOfUri(item.url);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (loaded.isValidIndex(index))
					{
						loaded.setCurrentIndex(index);
					}
				}
				// The loaded list takes over the service's playback state before replacing the
				// service's list.
				loaded.playerState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	private void setRingtoneWithPermission(int type, int position)
	{
		// The request is stored first so a permission result or dialog can complete or clear it.
		pendingRequestCode = type;
		pendingSetting = position;
		// With storage permission already granted the ringtone is set at once and the request
		// cleared.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
						PackageManager.PERMISSION_GRANTED)
		{
			switch(type)
			{
				case 1:
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(position, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingSetting = -1;
		}
		else
		{
			// Otherwise a rationale dialog asks first, or the permission is requested directly;
			// the type is the request code so onRequestPermissionsResult can map it back.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String text = getString(R.string.file_save_permission_request);

				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio622915.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingSetting = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingSetting = -1;
					}
				};

				showConfirmDialog(text, click, cancel);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		}
	}

	private void requestWriteSettings(int type, int position)
	{
			// Stores the request and asks to open the system write-settings screen for this
			// package; its result comes back in onActivityResult with code 50.
			pendingRequestCode = type;
			pendingSetting = position;

			String text = getString(R.string.write_settings_permission_request);

			DialogInterface.OnClickListener click = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingSetting = -1;
							break;
					}
				}
			};

			DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingSetting = -1;
				}
			};

			showConfirmDialog(text, click, cancel);
	}

	private void expandPlaylist()
	{
		// Seeds the manager with an empty list carrying folder, modes and id, then asks it to fill
		// the list from the four resource arrays and save the result after expanding.
		Intent exo = new Intent("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622915_PlaylistManager.class);

		Playlist.PlaylistExpander exp = new Playlist.PlaylistExpander(this);
		exp.folder = "Audio622915/playlist_34";
		exp.loadMode = Playlist.LoadMode.AUTOMATIC;
		exp.shuffleMode = resolveShuffleMode();
		exp.repeatMode = resolveRepeatMode();
		exp.id = getClass().getName();

		Audio622915_PlaylistManager.setPlaylist(exp.build());

		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622915_track_files);
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622915_track_titles);
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622915_track_descriptions);
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622915_track_types);

		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622915_playlist.json");
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(exo);

		// Shows the refresh progress until PLAYLIST_EXPANDED or an expansion error hides it.
		showRefreshOption();
	}

	/**
	 * Asks the manager to load the saved playlist file, passing the max age in milliseconds; its
	 * result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMillis)
	{
		Intent exo = new Intent("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.action.LOAD", null, this, Audio622915_PlaylistManager.class);
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622915_playlist.json");
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(exo);
	}

	private void savePlaylistState()
	{
		Intent exo = new Intent("com.mivorio.dev731714.app796862.Audio622915.PlaylistManager.action.SAVE", null, this, Audio622915_PlaylistManager.class);
		exo.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622915_playlist.json");
		// The list is handed to the manager before the save intent starts, so the service saves
		// this list.
		Audio622915_PlaylistManager.setPlaylist(playlist);
		startService(exo);
	}

	private void showConfirmDialog(String text, DialogInterface.OnClickListener click, DialogInterface.OnCancelListener cancel)
	{
		// One click listener serves both buttons and tells them apart by the which argument.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, click)
				.setNegativeButton(android.R.string.cancel, click)
				.setOnCancelListener(cancel);
		android.support.v7.app.AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void showRefreshOption()
	{
		// Expands the refresh action view as a progress indicator, or remembers the request when
		// the menu item does not exist yet.
		if (null != refreshItem)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressPending = false;
		}
		else
		{
			startProgressPending = true;
		}
	}

	/**
	 * Collapses the refresh action view if present and drops any remembered request.
	 */
	private void hideRefreshOption()
	{
		if (null != refreshItem)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressPending = false;
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The pause button shows only when playing and the service's list is this one; otherwise
		// the play button shows.
		boolean on = playing && isCurrentPlaylistPlaying();

		if (null == playButton)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (null != playButton)
		{
			if (on)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (null != pauseButton)
		{
			if (on)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateControls()
	{
		// The seek bar is looked up afresh on every call; with no service, or a service on another
		// list, the controls reset to 0:00 and the no_track title.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (null != seekBar)
		{
			if (null == audioService || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTitleText(getString(R.string.no_track));

				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					// The bar's maximum is the track duration, so progress values share its units
					// with getPosition.
					seekBar.setMax(audioService.getDuration());
					// The now-playing text replaces the title only when no title view is cached,
					// no text was set, or the title shows no_track.
					if (null == titleView || null == statusText || statusText.equals(getString(R.string.no_track)))
					{
						setTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getPosition();
					if(pos!=-1)
					{
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int dur = audioService.getDuration();
					// A duration of -1 means unknown and shows 0:00.
					setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is installed again on each call; touch moves seek the service only
				// while it is on this list, but the time text follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
					{
						if (fromTouch && null != audioService)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	private void resetSeekBar()
	{
		if (null == seekBar)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (null != seekBar)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void restoreListScroll()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (null != prefs)
		{
			// Scrolls the list to the index saveListScroll stored in this activity's own
			// preferences, or to 0 when none was saved.
			int position = prefs.getInt("listIndex", 0);
			if (null != layoutManager)
			{
				layoutManager.scrollToPosition(position);
			}
		}
	}

	private void saveListScroll()
	{
		if (null != layoutManager)
		{
			// The first fully visible row is stored, or 0 when none is; the list's player state
			// and current track are stored with it.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION)
			{
				position = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (null != prefs)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (null != edit)
				{
					edit.putInt("listIndex", position);
					if (null != playlist)
					{
						edit.putString("playerState", playlist.playerState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	private void setTitleText(String text)
	{
		// statusText is updated even when no title view is found, so a later lookup and
		// onSaveInstanceState still see the latest text.
		statusText = text;
		if (null == titleView)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (null != titleView)
		{
			titleView.setText(text);
		}
	}

	private void stopBlinking()
	{
		if (null != blinker)
		{
			// Nothing happens until the current-time view has been looked up, as the blink itself
			// needs that view.
			if (null != currentTimeView)
			{
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private String getTypeLabel(int type)
	{
		String text;
		switch(type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				text = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				text = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				text = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three ringtone manager types have a label; any other type throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return text;
	}

	private void setRingtone(int position, int type)
	{
		// Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
		// and for the ringtone type a phone; each failure shows its own toast.
		if (isExternalStorageMounted())
		{
			if (null != playlist)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(position))
				{
					item = playlist.getItem(position);
				}
				if (null != item)
				{
					if (!item.trackType.isLiveStream())
					{
						if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE)
						{
							// The item, its folder and the type go to SetRingtoneService, whose
							// result arrives as a local broadcast.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String text = getString(R.string.unable_to_set_live_stream, getTypeLabel(type));
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String text = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text)
	{
		if (null == totalTimeView)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (null != totalTimeView)
		{
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (null == currentTimeView)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (null != currentTimeView)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Reuses one Toast so a quick series of mode changes replaces the text instead of queueing
	 * messages; null or empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (null != text && text.length() > 0)
		{
			if (null == toast)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		// The mode goes to the service, the list and the indicator, and is saved under REPEAT_MODE
		// so resolveRepeatMode finds it first.
		if (null != audioService)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (null != playlist)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getAudioPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit)
			{
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (null != toastMessage && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView iv = (ImageView)findViewById(R.id.indicator_repeat);
		if (null != iv)
		{
			int color;
			// ONE_TRACK shows the repeat-one icon, ALL_TRACKS the plain repeat icon in the primary
			// color, and OFF the plain icon in the secondary color.
			switch (repeatMode)
			{
				case OFF:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				default:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
			}
			// This final filter sets the tint for every mode.
			iv.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode savedShuffleMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (null != prefs)
		{
			// A missing value defaults to SEQUENTIAL, so this returns null only when the
			// preferences object is null; a stored value must be a ShuffleMode name.
			String text = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			savedShuffleMode = Playlist.ShuffleMode.valueOf(text);
		}

		return savedShuffleMode;
	}

	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode savedRepeatMode = null;

		SharedPreferences prefs = getAudioPrefs();
		if (null != prefs)
		{
			// A missing value defaults to OFF, so this returns null only when the preferences
			// object is null; a stored value must be a RepeatMode name.
			String text = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			savedRepeatMode = Playlist.RepeatMode.valueOf(text);
		}

		return savedRepeatMode;
	}

	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		// Before API 23 there is no write-settings permission to check, so it counts as granted.
		if (Build.VERSION.SDK_INT >= 23)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private boolean hasPhone()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager is treated as having a phone.
		return null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		boolean readable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		return readable;
	}

	private boolean isCacheFilePresent(String fileName)
	{
		// True only with a bound cache service and a non-empty file name whose cache path exists
		// on disk.
		return null != cacheService && null != fileName && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private SharedPreferences getAudioPrefs()
	{
		// The named preferences file holding REPEAT_MODE and PLAYLIST_MODE.
		return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode resolveRepeatMode()
	{
		// Saved preference first, then the activity's list, then the service, then OFF.
		Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
		if (null == repeatMode)
		{
			if (null != playlist)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (null != audioService)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode resolveShuffleMode()
	{
		// Saved preference first, then the activity's list, then the service, then SEQUENTIAL.
		Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
		if (null == shuffleMode)
		{
			if (null != playlist)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (null != audioService)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
	{
		if (null != playlist)
		{
			// Switching to SHUFFLE reshuffles the list; switching to SEQUENTIAL only changes the
			// mode.
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist exoList = audioService != null ? audioService.getPlaylist() : null;
		if (null != exoList)
		{
			exoList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// The service's list is shuffled too, unless it matches the activity's list, so a
				// matching list is not shuffled a second time.
				if (null == playlist || !exoList.matches(playlist))
				{
					exoList.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getAudioPrefs();
		if (null != prefs)
		{
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit)
			{
				// Saved under PLAYLIST_MODE, the key resolveShuffleMode reads first.
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (null != toastMessage && toastMessage.length() > 0)
		{
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (null != button)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				// SHUFFLE keeps the current drawable and changes only the tint to the primary
				// color.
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

	private boolean isNewHtml(String html)
	{
		// True for any non-null URL that differs from lastHtml; null gives false.
		boolean isNew = html != null && !html.equals(lastHtml);
		return isNew;
	}

	private boolean isCurrentPlaylistPlaying()
	{
		// True whenever the service holds the same list as this activity, whether it is playing,
		// paused or stopped.
		return null != audioService && null != playlist && playlist.isSameAs(audioService.getPlaylist());
	}

	private void refreshAdapter()
	{
		if (null == recyclerView)
		{
			return;
		}
		// The adapter is created once and later given the new list, with this activity as its
		// three listeners and this activity's row layout.
		if (null == recyclerView.getAdapter())
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622915));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (null != adapter)
			{
				adapter.setPlaylist(playlist);
			}
		}

		// The saved list scroll is restored after each list change.
		restoreListScroll();

		// Autoplay happens only if the service is stopped, or paused on a different list. Either
		// way the request is cleared so it runs at most once.
		if (null != playlist && null != audioService)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
				{
					playTrackAt(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with what the service
	 * plays, off the UI thread, then redraws the list if anything changed; owner must be set
	 * before it runs.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio622915 owner;

		@Override
		protected Object doInBackground(Object[] objects)
		{
			Playlist list = owner.playlist;
			boolean dataChanged = false;
			if (null != list && null != owner.cacheService)
			{
				// allowDelete is true only while the cache's storage can be read. A pinned flag is kept
				// only then and while the cached file still exists on disk. Otherwise it is cleared.
				boolean allowDelete = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (null != owner.audioService)
				{
					// sameList decides whether the service's current item counts; with another
					// list an empty item stands in, so no entry matches it.
					boolean sameList = owner.playlist.isSameAs(owner.audioService.getPlaylist());
					AudioItem current = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					// Cancellation is checked before each item, so onStop's cancel ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem msi = owner.playlist.getItem(i);
						if (null != msi)
						{
							String fromUri = msi.url;
							boolean isCurrent = msi.isSameAs(current);
							if (owner.cacheService.hasItem(fromUri))
							{
								CacheItem ci = owner.cacheService.getCacheItem(fromUri);
								if (ci.cached)
								{
									if (!(allowDelete && owner.isCacheFilePresent(ci.fileName)))
									{
										owner.cacheService.setItemFlag(fromUri, false);
										dataChanged = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowDelete && owner.isCacheFilePresent(ci.fileName))
									{
										owner.cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
								CacheItem.CacheState state = ci.state;
								// A queued entry starts downloading when downloads are allowed and
								// the track is remote and not live.
								if (networkAvailable && state == CacheItem.CacheState.QUEUED)
								{
									if (msi.isRemote() && !msi.trackType.isLiveStream())
									{
										owner.cacheService.downloadFile(msi.url);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) && (!sameList || !isCurrent))
								{
									// An entry still marked PLAYING or STREAMING that is no longer
									// the current track is set to STOPPED.
									owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
									dataChanged = true;
								}
							}
							// The current track's entry takes STREAMING or PLAYING while the
							// service plays and PAUSED while paused; a stopped service leaves it
							// unchanged.
							if (sameList && isCurrent)
							{
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
									}
									else
									{
										owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
									}
									dataChanged = true;
								}
								else if (owner.audioService.isPaused())
								{
									owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
									dataChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a service only the on-disk checks run; playback states are left as
					// they are.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem msi = owner.playlist.getItem(i);
						if (null != msi)
						{
							String fromUri = msi.url;
							if (owner.cacheService.hasItem(fromUri))
							{
								CacheItem ci = owner.cacheService.getCacheItem(fromUri);
								if (ci.cached)
								{
									if (!(allowDelete && owner.isCacheFilePresent(ci.fileName)))
									{
										owner.cacheService.setItemFlag(fromUri, false);
										dataChanged = true;
									}
								}
								else if (ci.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (allowDelete && owner.isCacheFilePresent(ci.fileName))
									{
										owner.cacheService.setItemFlag(fromUri, true);
									}
									else
									{
										owner.cacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
									}
									dataChanged = true;
								}
							}
						}
					}
				}
			}

			return dataChanged;
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The list is redrawn only when the task was not cancelled and reported a change.
			if (!isCancelled() && ((Boolean)result) && null != owner.recyclerView)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (null != adapter)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
