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
 * Acts as its own click listener for the control bar and as the adapter's row-click and
 * context-menu listener, so row taps and long presses come back here with a playlist index.
 */
public class Audio622919 extends MivorioActivity implements
	View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultsEnabled = true;
	
	/**
	 * Shared by all instances; isParentReachable asks it whether the "material" parent can be
	 * reached from this activity.
	 */
	private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker(); 

	/**
	 * Passed to AppInfo.getAppName to build the fallback share text when no track text can be
	 * built.
	 */
	int appIconRes = -1;
	
	private LocalBroadcastManager localBroadcastManager;
	
	/**
	 * Set from a toolbar swatch in onToolbarSwatchReady and used as the background of the inflated
	 * music controls.
	 */
	private int toolbarColor;
	/**
	 * Last text given to setTrackTitleText, kept even when the title view is not found; it is
	 * saved and restored with the instance state and compared with the no_track string to decide
	 * whether the title may be replaced.
	 */
	private String statusText;
	
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; most calls check it for
	 * null because the service may not be connected yet.
	 */
	private AudioService audioService;
	private boolean serviceBound = false;
	/**
	 * Set before bindService so onStart does not bind a second time while a connection is still on
	 * its way, and so onStop unbinds even if onServiceConnected never ran.
	 */
	private boolean serviceBindPending = false;
	
	/**
	 * Registered in onStart and set back to null in onStop, so each start registers exactly one
	 * receiver.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	
	private AudioCacheService audioCacheService;
	/**
	 * True between the cache connection's connect and disconnect callbacks; cleared again in
	 * onDestroy after unbinding.
	 */
	private boolean cacheServiceBound;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Cancelled and dropped in onStop; its scan checks isCancelled on each track.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Inflated once in onCreateDialog for dialog 2 and filled on every onPrepareDialog;
	 * onSaveInstanceState reads its scroll view position.
	 */
	private View trackInfoView;

	/**
	 * The details shown in dialog 2; all of them are saved in onSaveInstanceState and read back in
	 * onCreate, so a recreated activity can refill the dialog without a new lookup.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
    String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * Track whose info is being looked up: set by the context menu before showDialog(3), read by
	 * onPrepareDialog, and cleared when the lookup answers, fails or is cancelled.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Compared with a stream URL in isNewStatus; a live stream lookup only starts when the URL
	 * differs from this value.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Whether the track arrays allow the playlist to be expanded by the playlist manager; restored
	 * from saved state or computed in onCreate, and checked in onRestart and onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True only on a fresh launch that did not come from the notification; consumed by whichever
	 * of onServiceConnected or refreshPlaylistView first sees both a playlist and a service.
	 */
	private boolean autoPlayPending;
	/**
	 * Set when the activity is handed over through onRetainCustomNonConfigurationInstance and
	 * reset on the next onPause.
	 */
	private boolean activityRetained;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh action item, or null when the menu has no refresh action or has not been created
	 * yet.
	 */
	private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made while refreshMenuItem was still null;
     * onCreateOptionsMenu replays it and it is saved across recreation.
     */
    private boolean progressStartPending;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh action stays in the menu; true only for
	 * expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while dialog 2 is meant to be visible; OK and cancel on that dialog clear it, and it is
	 * saved so the dialog's scroll position is captured.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;

	/**
	 * Dropped when the cache service disconnects.
	 */
	private CacheSession pendingLoader;

	/**
	 * The control-bar views are looked up lazily and cached; onStop nulls seekBar and titleView so
	 * they are found again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Request code of the ringtone flow in progress (1 ringtone, 2 notification, 3 alarm) and the
	 * playlist index it applies to; both are -1 when no flow is waiting, and they survive the trip
	 * to the system settings screen and the permission prompt.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast reused by showToast so rapid toggles replace the text instead of stacking
	 * messages.
	 */
	private Toast toast = null;

	/**
	 * Starting colors for the control icons and the dimmer indicator tint; applyToolbarTheme
	 * replaces them from the theme or from the toolbar text color.
	 */
	private int iconColor = -536870913;
	private int tintColor = -536870913;
	
	/**
	 * Switches for the context-menu entries and for showing share as a toolbar action; each entry
	 * is added and handled only when its switch is true.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Visibility the blink timer applies next; flipped on every tick.
	 */
	private boolean titleVisible = false;

	/**
	 * Created on the thread that builds the activity, so work posted from lookup callbacks runs on
	 * that thread, where dialogs may be shown.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Rotation of the default display at creation, or -1 when no display was returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, read only when there is no
	 * saved state; -1 means no track was asked for.
	 */
	private int autoPlayTrack = -1;
	
	/**
	 * Connection to AudioService; once connected, it reconciles the activity's playlist with the
	 * service's and runs any pending auto-play.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder holds a reference to the service whose get() may yield null, which is why
			// the later steps check audioService again.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refresh the bar first so the seek bar, times and buttons reflect the service before
			// any playlist swap or auto-play.
			updatePlayerUi();
			// A service left paused on this playlist resumes the blinking of the current time.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}
			// If the service already holds a non-empty playlist that is the same as ours, the
			// activity adopts the service's object so both share one current index and order; if
			// the service has none or an empty one, the activity's playlist is handed over
			// instead; a different non-empty playlist is left in the service.
			if (playlist != null && audioService != null) {
				Playlist svcPlaylist = audioService.getPlaylist();
				if (svcPlaylist != null && svcPlaylist.size() != 0) {
					if (playlist.isSameAs(svcPlaylist)) {
						playlist = svcPlaylist;
						// Position 0 and auto-play off make the playlist change itself start
						// nothing; playback only starts through playTrackAt below.
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				// Auto-play never interrupts playback: it is allowed only when the service is
				// stopped, or paused on some other playlist. Paused on this same playlist gives
				// false, so the user's pause is kept.
				boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
				// A requested track wins over the plain first-track auto-play, and both requests
				// are cleared even when playback was not allowed, so a later reconnect does not
				// replay them.
				if (autoPlayTrack >= 0) {
					if (canAutoPlay) {
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					if (canAutoPlay) {
						playTrackAt(0);
					}
					autoPlayPending = false;
				}
			}
			// Indicators are drawn after a possible playlist swap so they match the adopted
			// playlist.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; the audioService reference keeps its value.
			serviceBound = false;
		}
	};
	/**
	 * Connection to AudioCacheService, bound for the whole life of the activity.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			// The service is switched to "audio_cache.dat" first and then "Audio622919_cache.dat"
			// is merged into it and deleted, in that order.
			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio622919_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// A loader session belongs to one connection, so it is dropped with it.
			pendingLoader = null;
		}
	};

	// Blinks the current position while playback is paused
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick applies the stored visibility and flips it, so successive ticks alternate
			// the current time between shown and hidden.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
				titleVisible = !titleVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time once a second; it reschedules itself only while the
	 * service is playing, and stops once seekBar is nulled in onStop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// A position of -1 means the service has none, and the time text shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
				else {
					seekBar.setProgress(pos);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Builds the share text for one item: title, then album, artist and year in parentheses joined
	 * by ", ", then the URL for remote items, wrapped in the listening_to string. For title
	 * "Song", no album, artist "Band", year "1999" it gives "Song (Band, 1999)". Without a title
	 * only the URL is used; if nothing is left the empty string is returned unwrapped so callers
	 * can fall back to the app name.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String s = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					title = title + " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasArtist) {
						title += artist;
						if (hasYear)
							title += ", " + year;
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				if (item.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				s = title;
			}
			else {
				String path = item.url;
				if (path != null && path.length() > 0) {
					s = item.url;
				}
			}
		}
		// Only non-empty text is wrapped, so an empty result stays empty.
		return s.length() > 0 ? getString(R.string.listening_to, s) : s;
	}
	
	/**
	 * True only when the service and the playlist both exist and the service holds a playlist that
	 * isSameAs this one; the receivers and buttons use it to ignore a service busy with another
	 * playlist.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Yields "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * A swatch of -1 means none was found, so the controls keep their background; the text color
	 * is passed on, and -1 makes applyToolbarTheme resolve the color from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		if (swatch != -1) {
			toolbarColor = swatch;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio622919_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Sets up the control bar and list, restores the dialog and status state, and then gets a
	 * playlist either by asking the playlist manager or by building it from resource arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Bind the AudioCacheService for the lifetime of the activity
		bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
				AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		boolean fromNotification = false;
        setToolbarTitle(R.string.Audio622919_activity_title);

		// The music controls sit in a ViewStub; NO_ID lets the inflated layout keep its own root
		// id, and the stub is hidden if inflation returns nothing.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility often.
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton imageButton = findViewById(R.id.prev);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.next);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_shuffle);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		imageButton = findViewById(R.id.indicator_repeat);
		if (imageButton != null)
			imageButton.setOnClickListener(this);
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// State saved in onSaveInstanceState is read back here; the key names must match those
		// written there.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// Putting the saved status back on the title at once keeps the recreated bar from
			// showing a blank line.
			if (statusText != null)
				setTrackTitleText(statusText);

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		Intent startingIntent = getIntent();
		if (startingIntent != null) {
			// Only a fresh launch honours the intent's track, so a rotation does not restart
			// playback.
			autoPlayTrack = savedInstanceState == null ? startingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
			fromNotification = startingIntent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = (savedInstanceState == null && !fromNotification);
		// When the manager is idle the activity decides how to get its playlist: expandable arrays
		// go through the manager, others are built here at once.
		if (!Audio622919_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio622919_track_types, R.array.Audio622919_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A one-day maximum age (86400000 ms = 24*60*60*1000) is sent unless track info is
				// being restored, in which case 0 is sent.
				long maxAge = (!showingTrackInfo && pendingTrackInfoItem == null) ? 86400000L : 0L;
				loadPlaylistWithMaxAge(maxAge);
			}
			else {
				// Built from the files, titles, descriptions and types arrays with the effective
				// shuffle and repeat modes; the id is the class name, the same id
				// startPlaylistExpand gives its build.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.folder = "Audio622919/playlist_38";
				Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio622919_track_files, R.array.Audio622919_track_titles,
						R.array.Audio622919_track_descriptions, R.array.Audio622919_track_types);
				resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceExpander.shuffleMode = getEffectivePlaylistMode();
				resourceExpander.repeatMode = getEffectiveRepeatMode();
				resourceExpander.id = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is already busy, so no new load is started; a fresh launch still
			// computes whether the refresh action is needed, and an expansion in progress shows
			// the refresh progress.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio622919_track_types, R.array.Audio622919_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio622919_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}
		// Hardware volume keys then adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();
		
		// -1 makes applyToolbarTheme resolve the icon color from the toolbar theme.
		applyToolbarTheme(-1);
	}

	/**
	 * Picks the icon color (the given color, or the theme's text color when -1 is given and the
	 * theme attribute resolves; otherwise the previous value stays) and a tint color derived from
	 * it as the theme's secondary text color. Play, pause, prev, next and the time and title texts
	 * get the icon color; the shuffle and repeat indicators get the tint, which the indicator
	 * updates later swap for the icon color when a mode is on.
	 */
	private void applyToolbarTheme(int color) {
		int w = color;
		if (w == -1) {
			int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (id != 0) {
				w = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, id));
				iconColor = w;
			}
		}
		else {
			iconColor = w;
		}
		// The tint falls back to the icon color when the theme attribute does not resolve.
		tintColor = iconColor;
		int id = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (id != 0)
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, id), iconColor);
		ImageView imgview = findViewById(R.id.play);
		if (imgview != null)
			imgview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imgview = findViewById(R.id.pause);
		if (imgview != null)
			imgview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		TextView tv = findViewById(R.id.track_title);
		if (tv != null)
			tv.setTextColor(iconColor);
		tv = findViewById(R.id.time_current);
		if (tv != null)
			tv.setTextColor(iconColor);
		imgview = findViewById(R.id.prev);
		if (imgview != null)
			imgview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imgview = findViewById(R.id.next);
		if (imgview != null)
			imgview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		imgview = findViewById(R.id.indicator_shuffle);
		if (imgview != null)
			imgview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		imgview = findViewById(R.id.indicator_repeat);
		if (imgview != null)
			imgview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		tv = findViewById(R.id.time_total);
		if (tv != null)
			tv.setTextColor(iconColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Binds the audio service and registers the receivers for the visible period; onStop undoes
	 * each step.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		// Both flags are checked so a bind that is still connecting is not repeated.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent audioIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
			audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
			bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Service state, position, track, now-playing text and error broadcasts all go to one
		// receiver; the null check keeps a second onStart from registering twice.
		if (audioServiceReceiver == null) {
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
		// Ringtone results arrive here from SetRingtoneService.
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}
		// Load, save, expand and error results of the playlist manager.
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
		// Redraws the bar even before the service connects, showing the no-track state.
		updatePlayerUi();
	}

	/**
	 * On return from the stopped state the manager's status is followed: an expanded playlist is
	 * expanded again, a saved one is loaded again with a one-day maximum age.
	 */
	@Override
    protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus status = Audio622919_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();
			}
			else if (status == PlaylistStatus.SAVED) {
				// 24*60*60*1000 = 86,400,000 ms, which fits in an int before being widened to
				// long.
				final long ONE_DAY = 24 * 60 * 60 * 1000;
				loadPlaylistWithMaxAge(ONE_DAY);
			}
		}
	}

    @Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Shows share as an always-visible action when enabled, and keeps the refresh item only when a
	 * refresh action is needed, replaying a progress request made before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressStartPending)
				startRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Checks the radio items that match the effective modes; any shuffle mode other than
	 * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = getEffectivePlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int id = R.id.repeat_mode_off;
				Playlist.RepeatMode effectiveMode = getEffectiveRepeatMode();
				switch (effectiveMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				menuItem = subMenu.findItem(id);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The list position is written on every pause so refreshPlaylistView can scroll back to it.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		activityRetained = false;
	}

    /**
     * Saves the playlist, cancels the cache scan, unbinds the audio service and unregisters all
     * three receivers.
     */
    @Override
	public void onStop() {
		super.onStop();

		// Skipped while the manager is saving or expanding, so a second save does not overlap that
		// work.
		if (playlistExpandable && !Audio622919_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindPending) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindPending = false;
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
		// Nulling seekBar also ends the progressUpdater chain, which needs a seek bar to
		// reschedule itself.
		titleView = null;
		seekBar = null;
		stopRefreshProgress();
	}

	/**
	 * Returns true for the items it handled and lets the base class handle the rest.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		int itemId = item.getItemId();
		switch (itemId) {
			// The go-to-current-track item only shows the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.refresh:
				// The list position is saved before expanding so the refreshed list can scroll
				// back to it.
				saveListPosition();
				startPlaylistExpand();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Repeat items are handled only with a playlist; without one they are passed to the
			// base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				else
					handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				else
					handled = false;
				break;
			// Share text comes from the service when it is prepared, with the no_track text
			// ignored and a remote item's URL added; otherwise from the playlist's current item;
			// and if still empty, from the app name.
			case R.id.share:
				String shareMessage = "";
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						shareMessage = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.isRemote()) {
						if (shareMessage.length() > 0)
							shareMessage += " ";
						shareMessage += currentAudioItem.url;
					}
				}						
				else if (playlist != null && playlist.getCurrentIndex() != -1) { 
					shareMessage = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (shareMessage.length() == 0) {
					shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes)); 
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
				startActivity(sendIntent);
				handled = true;
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			// Stop goes to the service as an intent built from its own stop action and class.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the dialog, lookup and status fields that onCreate reads back; the scroll position is
	 * captured only while dialog 2 is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being kept across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Cancels a running lookup, stops the blink timer and unbinds the cache service bound in
	 * onCreate before the base class tears down.
	 */
	@Override
    public void onDestroy() {
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (titleBlinker != null) {
			titleBlinker.stop();
		}
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		audioCacheService = null;

		super.onDestroy();
	}

	/**
	 * Dialog 2 shows the collected track details; dialog 3 is the indeterminate progress shown
	 * while they are fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
    					.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
        					public void onClick(DialogInterface dialog, int which) {
            					// Clearing the flag on OK and on cancel means the next
            					// onSaveInstanceState no longer records the dialog as showing.
            					showingTrackInfo = false;
        					}
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
        					public void onCancel(DialogInterface dialog) {
            					showingTrackInfo = false;
        					}
                        })
                        .create();
				break;
			case 3:
				ProgressDialog progDialog = new ProgressDialog(this);
				progDialog.setMessage(getString(R.string.getting_track_info));
				progDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and removes the dialog, so the
				// next showDialog(3) builds a new one.
				progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Fills dialog 2 from the track-info fields, and for dialog 3 starts the lookup for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Each section's heading, divider line and text are shown only when its field is
				// non-empty and hidden otherwise; an empty title shows track_has_no_title.
				if (showingTrackInfo && trackInfoView != null) {
					TextView tv = trackInfoView.findViewById(R.id.title_text);
    				if (tv != null) {
        				String title = trackInfoTitle;
        				if (title == null || title.length() == 0)
            				title = getString(R.string.track_has_no_title);
        				tv.setText(title);
    				}

                    View view = trackInfoView.findViewById(R.id.artist_heading);
    				View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.album_heading);
    				line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}

					view = trackInfoView.findViewById(R.id.year_heading);
    				line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
					
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
    				line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
	                
					view = trackInfoView.findViewById(R.id.description_heading);
    				line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (view != null)
							view.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Scrolling is posted so it runs after the new text is laid out;
								// the saved offset is then applied to the scroll view.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else {
						if (view != null)
							view.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (tv != null)
							tv.setVisibility(View.GONE);
					}
				}
				break;
			// The lookup starts each time dialog 3 is prepared, choosing a task by track kind.
			case 3:
				if (pendingTrackInfoItem != null) {
					final AudioItem item = pendingTrackInfoItem;
					final String urlString = item.url;
					// Live streams are queried only when the URL differs from lastBadHtml;
					// otherwise the dialog shows empty stream info at once.
					if (item.trackType.isLiveStream()) {
						if (isNewStatus(urlString)) {
							pendingTrackInfoItem = item;
							Audio622919LookupCallback callback = new Audio622919LookupCallback(this, item);
							StreamInfoTask task = new StreamInfoTask(callback);
							metadataTask = task;
							task.execute(urlString);
						}
						else {
							showTrackInfo(item, TrackInfo2.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						Audio622919InfoCallback callback = new Audio622919InfoCallback(this, item);
    					// Assets are opened from the playlist folder, which defaults to
    					// "Audio622919/playlist_38" without a playlist; an empty folder means the
    					// URL alone is the path.
    					if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(callback);
							metadataTask = task;
							try {
								String folder = playlist != null ? playlist.folder : "Audio622919/playlist_38";
								// For folder "Audio622919/playlist_38" and URL "a.mp3" this gives
								// "Audio622919/playlist_38/a.mp3".
								String assetPath = folder != null && !"".equals(folder) ? folder + "/" + urlString : urlString;
								task.execute(getAssets().openFd(assetPath));
							}
							catch (IOException e) {
                            	e.printStackTrace();
								metadataTask = null;
                            	pendingTrackInfoItem = null;
                            	if (handler != null) {
									handler.post(new Audio622919InfoRunnable(this, item));
                            	}
							}
						}
						else {
							// Tracks that are neither streams nor assets are looked up from their
							// URL.
							UrlInfoTask task = new UrlInfoTask(callback);
							metadataTask = task;
							task.execute(urlString);
						}
					}
				}
				else {
					if (handler != null) {
						handler.post(new Audio622919ErrorRunnable(this));
					}
				}
				break;
		}
	}

	/**
	 * True only for a non-null string that differs from lastBadHtml; null gives false.
	 */
	private boolean isNewStatus(String html) {
		boolean isNew = false;
		if (html != null) {
			isNew = !html.equals(lastBadHtml);
		}
		return isNew;
	}

	/**
	 * Clears the lookup state at once, then on the handler's thread closes the progress dialog,
	 * copies the result into the fields, resets the scroll to the top and opens dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setStreamTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewStatus(item.url);
				}
			});
		}
	}

	/**
	 * The lookup has answered, so its task and pending item are cleared.
	 */
	void clearTrackInfo() {
		metadataTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * Fills the dialog fields for a stream. With real info (anything other than the
	 * TrackInfo2.empty() instance, compared by reference) the song title follows the item title
	 * after two line separators, e.g. "Radio" and "Tune" give "Radio", a blank line, then "Tune";
	 * the stream block lists online or offline (non-zero status is online), listeners, peak,
	 * maximum and bitrate, one per line.
	 */
	private void setStreamTrackInfo(AudioItem item, TrackInfo2 info) {
		String shoutcast;
		if (info != null && info != TrackInfo2.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
			shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + newline
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcast = "";
		}
		trackInfoShoutcast = shoutcast;
		// Artist, album and year are set to "" so their sections are hidden in the stream dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**
	 * Negative ids are ignored; any other id is taken as a playlist index to play.
	 */
	@Override
	public void onItemClick(int id) {
		if (id < 0)
			return;
		playTrackAt(id);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Request codes 1, 2 and 3 stand for ringtone, notification and alarm; on a grant the pending
	 * track is set, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String[] permissions,
	                                       int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * Code 50 is the return from the system write-settings screen; if writing is now allowed the
	 * flow goes on to the storage permission, otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
						requestPermissionThenSet(pendingPermissionRequest, pendingPermissionTrack);
				}
				else {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Null or empty text shows nothing; otherwise the single reused toast gets the new text.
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
	 * Each entry carries its action as the group id and the playlist index as the item id, which
	 * is how onContextItemSelected reads them back: 6 track info, 1 ringtone (only on devices with
	 * a phone radio), 2 notification sound, 3 alarm sound, 4 share.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneCallCapable())
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the playlist index from the item id and the action from the group id; an id of -1 and
	 * unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id != -1) {
			boolean logEvent = false;
			int which = item.getGroupId();
			switch (which) {
				// Showing dialog 3 triggers onPrepareDialog, which starts the lookup for the item
				// set here.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingTrackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// The ringtone kinds first need write-settings access and then the storage
				// permission; each step records the pending request and index.
				case 1:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings())
							requestPermissionThenSet(1, id);
						else
							requestWriteSettingsThenSet(1, id);
					}
					break;
				case 2:
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							requestPermissionThenSet(2, id);
						else
							requestWriteSettingsThenSet(2, id);
					}
					break;
				case 3:
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							requestPermissionThenSet(3, id);
						else
							requestWriteSettingsThenSet(3, id);
					}
					break;
				// Shares the chosen item's text, falling back to the app name, and shows an error
				// when the playlist or item is missing.
				case 4:
					Intent shareIntent = null;
					if (shareMenuEnabled) {
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);
							if (audioItem != null) {
								String shareMessage = buildNowPlayingText(audioItem); 
								if (shareMessage.length() == 0)
									shareMessage = getString(R.string.listening_to, AppInfo.getAppName(this, appIconRes)); 
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
							}
							else {
								which = R.string.error_could_not_get_selected_item;
								Toast.makeText(this, which, Toast.LENGTH_LONG).show();
							}
						}
						else {
							which = R.string.error_no_playlist;
							Toast.makeText(this, which, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				// Downloads the track and plays it when done: a PLAY intent for AudioService
				// carrying the index, playlist id, manager prefix, title and a PendingIntent that
				// reloads the saved playlist JSON is wrapped in a PendingIntent and given to the
				// cache service, or sent with an AUTOPLAY DOWNLOAD intent when the service is not
				// bound.
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							// Fresh request codes from IdGenerator keep these PendingIntents from
							// being merged with earlier ones that have equal intents.
							int loadIntentRequestId = IdGenerator.next();
							Playlist clickedPlaylist = playlist;
							String title = audioItem.title;
							Intent clickedIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
							clickedIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", id);
							clickedIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
							if (clickedPlaylist != null)
								clickedIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", clickedPlaylist.id);
							clickedIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622919_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
								clickedIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
    						Intent loadIntent = Audio622919_PlaylistManager.createLoadIntent(this, "Audio622919_playlist.json");
							clickedIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
        					PendingIntent onDownloadIntent = PendingIntent.getService(this, loadIntentRequestId, clickedIntent, 0);
							if (onDownloadIntent != null) {
								if (audioCacheService != null) {
									audioCacheService.queueDownload(audioItem.url, false, true, onDownloadIntent);
								}
								else {
									Intent cacheIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
									cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", onDownloadIntent);
									startService(cacheIntent);
								}
								logEvent = true;
							}
							else {
								which = R.string.error_unable_to_start_audio_service;
								Toast.makeText(this, which, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				// Plain download with AUTOPLAY false, through the bound service or a DOWNLOAD
				// intent.
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.url);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
								cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it nothing happens.
				case 13:
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.url);
						}
					}
					break;
				// Removes the cached copy, through the bound service or a DELETE intent.
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCached(audioItem.url);
							}
							else {
								Intent cacheIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
								startService(cacheIntent);
							}
						}
					}
					break;
				case 14:
				case 15:
					playTrackAt(id);
					logEvent = true;
					break;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service is playing.
				case 16:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());						
						if (samePlaylist && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}
					}
					break;
				case 17:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						if (samePlaylist && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}
					}
					break;
				// Restarts a track from the beginning: the current track is also seeked to 0, and
				// the cache's stored progress for the URL is set to 0, after which the rows are
				// redrawn.
				case 18:
					if (audioService != null && playlist != null) {
						boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
						boolean refreshAdapter = false;
						if (samePlaylist && playlist.isCurrentIndex(id)) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.updateProgress(playlist.getUrl(id), 0);
							refreshAdapter = true;
						}
						else if (audioCacheService != null) {
							audioCacheService.updateProgress(playlist.getUrl(id), 0);
							refreshAdapter = true;
						}
						if (refreshAdapter) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				default:
					return super.onContextItemSelected(item); 
			}
			if (logEvent) {
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	/**
	 * Ignores every broadcast unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
	        if (!isPlayingCurrentPlaylist())
	        	return;
			if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
				intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
				// The state extra must name an AudioService.PlaybackState constant; valueOf throws
				// for null or an unknown name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					// Preparing shows the now-playing text and the pause button and resets the
					// time; Stopped resets the bar and blanks the title unless it already shows
					// no_track; Playing does a full refresh; Paused shows the play button and
					// starts blinking.
					case Preparing:
						if (audioService != null)
							setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						hideTitleBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						hideTitleBlink();
						if (statusText != null) {
							String noTrack = getString(R.string.no_track);
							if (!statusText.equals(noTrack))
								setTrackTitleText("");
						}
						break;
					case Playing:
						updatePlayerUi();
						updatePlayPauseButtons(true);
						hideTitleBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startTitleBlink();
						break;
					default:
						break;
				}
				// Rows are redrawn after every state change so their state marks follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the service is stopped, non-empty text is
				// blanked unless the title already shows no_track.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
						String noTrack = getString(R.string.no_track);
						if (statusText != null && !statusText.equals(noTrack))
							text = "";
					}
				}
				setTrackTitleText(text);
			}
			else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
				// Errors replace the title text; a null message leaves it unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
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
	 * Applies playlists the manager has loaded or expanded, and stops the refresh progress when
	 * expanding ends or fails.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String status;
			final String action = intent.getAction();
			if ("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist is replaced: true when the service has no playlist
				// or holds one that is the same as the old one.
				boolean equivalent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				// The current effective modes are read first and put on the new playlist, so a
				// loaded file does not override the user's shuffle and repeat choice.
				Playlist.RepeatMode savedMode = getEffectiveRepeatMode(); 
				Playlist.ShuffleMode savedPlaylistMode = getEffectivePlaylistMode();
		    	Playlist newPlaylist = Audio622919_PlaylistManager.getCurrentPlaylist();
		    	if (newPlaylist != null) {
		        	playlist = newPlaylist;
		    		playlist.repeatMode = savedMode;
		    		playlist.shuffleMode = savedPlaylistMode;
		    		syncServicePlaylist(playlist);
		    		refreshPlaylistView();
		    		updateModeIndicators();
		        	// A loaded playlist is saved back at once through the manager.
		        	savePlaylist();
		        	if (equivalent) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
		        	}
					updatePlayerUi();
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
		    	}
			}
			else if ("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean equivalent = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode savedMode = getEffectiveRepeatMode(); 
				Playlist.ShuffleMode savedPlaylistMode = getEffectivePlaylistMode();
		    	Playlist newPlaylist = Audio622919_PlaylistManager.getCurrentPlaylist();
		    	if (newPlaylist != null) {
		        	playlist = newPlaylist;
		    		playlist.repeatMode = savedMode;
		    		playlist.shuffleMode = savedPlaylistMode;
		    		syncServicePlaylist(playlist);
		    		refreshPlaylistView();
		    		updateModeIndicators();
		        	if (equivalent) {
		        		audioService.setPlaylist(playlist);
		        		audioService.startPosition = 0;
		        	}
		    	}
				stopRefreshProgress();
			}
			else if ("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on; the status string must name a PlaylistStatus
				// constant or valueOf throws.
				status = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	// Keeps the current track of a freshly loaded playlist in step with the service's playlist
	private void syncServicePlaylist(Playlist loadedPlaylist) {
		// If the service holds a playlist that does not match and is not the same as the loaded
		// one, the method returns and the service keeps it. Otherwise the service's current track
		// is found in the loaded playlist, first by item and then by URL, and becomes its current
		// index when valid; the service's player state is copied over and the loaded playlist is
		// handed to the service.
		if (audioService != null && loadedPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.checkConsistency();
				if (!svcPlaylist.matches(playlist)) {
					if (!svcPlaylist.isSameAs(loadedPlaylist))
						return;
					int index = svcPlaylist.getCurrentIndex();
					// The service's own index is used only when it points at the item the service
					// reports as current; otherwise the search below runs.
					if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = loadedPlaylist.indexOf(item);
							if (index == -1)
								index = loadedPlaylist.indexOfUri(item.url);
						}
						else {
							index = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(index))
						loadedPlaylist.setCurrentIndex(index);
				}
				loadedPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectivePlaylistMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}
	
	/**
	 * Asks the manager to load the saved playlist JSON no older than maxAge; the LOADED and
	 * NOT_LOADED results are handled in PlaylistManagerReceiver.
	 */
	private void loadPlaylistWithMaxAge(long maxAge) {
		String playlistFilename = "Audio622919_playlist.json";
		Intent loadIntent = new Intent("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.LOAD", null, this, Audio622919_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", playlistFilename);
		loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Hands the manager a playlist built with folder, modes and id but without addTracks, then
	 * asks it to expand the four resource arrays into it and save the result to the JSON file, and
	 * shows the refresh progress meanwhile.
	 */
	private void startPlaylistExpand() {
		String playlistFilename = "Audio622919_playlist.json";
		Intent expandIntent = new Intent("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622919_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.folder = "Audio622919/playlist_38";
		expander.loadMode = Playlist.LoadMode.AUTOMATIC;
		expander.shuffleMode = getEffectivePlaylistMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.id = getClass().getName();
		Audio622919_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622919_track_files);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622919_track_titles);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622919_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622919_track_types);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", playlistFilename);
		expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		startRefreshProgress();
	}

	/**
	 * Expands the refresh action view when the menu item exists; otherwise the request is kept in
	 * progressStartPending for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressStartPending = false;
		}
		else
			progressStartPending = true;
	}
	
	private void stopRefreshProgress() {
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		progressStartPending = false;
	}
	
	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
	 * back to the saved row and runs any pending auto-play under the same
	 * stopped-or-paused-elsewhere rule as onServiceConnected. The request is only consumed when
	 * both playlist and service are present, so whichever of them arrives last starts playback.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622919));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean equivalent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equivalent))
					playTrackAt(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else {
				if (!autoPlayPending)
					return;
				boolean equivalent = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !equivalent))
					playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * A named preferences file for the modes, separate from the activity's own getPreferences file
	 * that holds the list position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved mode comes first; the playlist, the service and OFF are used only when
	 * getSavedRepeatMode returns null, which happens only when there are no preferences, since a
	 * missing key reads as OFF.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode mode = getSavedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	/**
	 * Same order as for repeat: saved value, then playlist, then service, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectivePlaylistMode() {
		Playlist.ShuffleMode shuffleMode = getSavedPlaylistMode();
		if (shuffleMode == null) {
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
					shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}
	
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String rm = prefs.getString("REPEAT_MODE", defaultValue);
			// The stored string must be a RepeatMode name; valueOf throws on anything else.
			mode = Playlist.RepeatMode.valueOf(rm);
		}
		return mode; 
	}

	private Playlist.ShuffleMode getSavedPlaylistMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String sm = prefs.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(sm);
		}
		return shuffleMode; 
	}
	
	/**
	 * Scrolls to the saved first row; 0 when nothing was saved.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(pos);
		}
	}
	
	/**
	 * Stores the first fully visible row (-1, none fully visible, becomes 0), plus the playlist's
	 * player state and current index, with a synchronous commit.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == -1)
				pos = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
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
	 * Sets the mode on the activity's playlist and shuffles it, then on the service's playlist;
	 * the service's one is shuffled only when its order differs from the activity's, so a playlist
	 * shared by both is not shuffled twice. The mode is saved and the optional text shown.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String callerText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		} 
		Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null; 
		if (svcPlaylist != null) {
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean equivalent = (playlist != null ?
					svcPlaylist.hasSameOrder(playlist) : false);
				if (!equivalent)
					svcPlaylist.shuffle();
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
		if (callerText != null && callerText.length() > 0)
			showToast(callerText);
	}

	/**
	 * The new mode goes to the service, the playlist, the indicator and the preferences, in that
	 * order, then the optional text is shown.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String callerText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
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
		if (callerText != null && callerText.length() > 0)
			showToast(callerText);
	}

	/**
	 * OFF shows the plain repeat icon in the dim tint; ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the full icon color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView imgview = findViewById(R.id.indicator_repeat);
		if (imgview != null) {
			int repeatColor;
			switch (repeatMode) {
				case OFF:
					imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatColor = tintColor;
					break;
				case ONE_TRACK:
					imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatColor = iconColor;
					break;
				case ALL_TRACKS:
					imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgview.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatColor = iconColor;
					break;
				default:
					imgview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imgview.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imgview.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the dim tint; SHUFFLE keeps the current icon and only
	 * switches to the full icon color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton imgbutton = findViewById(R.id.indicator_shuffle);
		if (imgbutton != null) {
			int shuffleColor;
			switch (shuffleMode) {
				case SEQUENTIAL:
					imgbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleColor = tintColor;
					break;
				case SHUFFLE:
					shuffleColor = iconColor;
					break;
				default:
					imgbutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imgbutton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imgbutton.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The save intent carries only the file name; the playlist itself is handed over through
	 * setCurrentPlaylist just before it.
	 */
	private void savePlaylist() {
		String playlistFilename = "Audio622919_playlist.json";
		Intent saveIntent = new Intent("com.mivorio.dev731714.app796862.Audio622919.PlaylistManager.action.SAVE", null, Audio622919.this, Audio622919_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", playlistFilename);
		Audio622919_PlaylistManager.setCurrentPlaylist(playlist);
		Audio622919.this.startService(saveIntent);
	}

	/**
	 * Makes the index current, then sends a play intent for it; the item is taken from the
	 * adapter, and without an adapter item or a service nothing is sent. When the service is not
	 * bound the same intent is used to bind it.
	 */
	private void playTrackAt(int id) {
		if (playlist != null)
			playlist.setCurrentIndex(id);
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = adapter != null ? (AudioItem) adapter.getItem(id) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", id);
			startService(playerIntent);
			titleView = null;
			if (!serviceBound) {
				serviceBindPending = true;
				bindService(playerIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updatePlayerUi();
			}
		}
	}

	/**
	 * Only the three RingtoneManager types have names; any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int rstring;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				rstring = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				rstring = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				rstring = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(rstring);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
	 * a phone radio unless the type is not TYPE_RINGTONE; each failed check shows its own toast,
	 * and when all pass the item, folder and type go to SetRingtoneService.
	 */
	private void setAsRingtone(int id, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
				if (item != null) {
					if (!item.trackType.isLiveStream()) {
						if (isPhoneCallCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * A missing TelephonyManager counts as capable; only a phone type of NONE gives false.
	 */
	private boolean isPhoneCallCapable() {
    	TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Before Android M no runtime grant exists for writing system settings, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

	/**
	 * False when the cache service is not bound or the name is empty; otherwise the file at the
	 * service's path must exist.
	 */
	private boolean isCachedFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * The same listener serves OK and Cancel and tells them apart by the button it receives.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}
	
	/**
	 * Records the pending request, then either asks for the storage permission (after a rationale
	 * dialog when the system wants one) or, when it is already granted, sets the sound at once and
	 * clears the pending pair. The request code doubles as the permission request code, so
	 * onRequestPermissionsResult can tell which sound kind to set.
	 */
	private void requestPermissionThenSet(int requestCode, int id) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = id;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String text = getString(R.string.file_save_permission_request);
				showPermissionDialog(text, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
					                    int which) {
						switch (which) {
							case Dialog.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio622919.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
								break;
							case Dialog.BUTTON_NEGATIVE:
							default:
								pendingPermissionRequest = -1;
								pendingPermissionTrack = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingPermissionTrack = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		}
		else {
			switch (requestCode) {
				case 1:
					setAsRingtone(id, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(id, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingPermissionTrack = -1;
		}
	}
	
	/**
	 * Explains the need, then opens the system write-settings page for this package with request
	 * code 50; onActivityResult continues the flow, and cancel or the negative button clears the
	 * pending pair.
	 */
	private void requestWriteSettingsThenSet(int requestCode, int id) {
		pendingPermissionRequest = requestCode;
		pendingPermissionTrack = id;
		String text = getString(R.string.write_settings_permission_request);
		showPermissionDialog(text, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
				                    int which) {
					switch (which) {
						case Dialog.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
							startActivityForResult(intent, 50);
							break;
						case Dialog.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingPermissionTrack = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingPermissionTrack = -1;
				}
			});
	}
	
	/**
	 * Handles the control-bar buttons; play, pause and stop act only when the service is
	 * connected.
	 */
	@Override
	public void onClick(View v) {
		final Intent intent;
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					intent = new Intent(audioService.getPlayAction(), null, Audio622919.this, audioService.getClass());
					// Plays the playlist's current index, or index 0 without a playlist.
					intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, Audio622919.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, Audio622919.this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// While the service plays this playlist, prev and next go to the service;
				// otherwise only the local current index moves and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, Audio622919.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(Audio622919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, Audio622919.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(Audio622919.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				Playlist.ShuffleMode effectiveMode = getEffectivePlaylistMode();
				if (effectiveMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// each step.
				Playlist.RepeatMode effectiveMode = getEffectiveRepeatMode();
				switch (effectiveMode) {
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityChecker.isReachable(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	/**
	 * The view is found on first use and cached; the text is dropped when it cannot be found.
	 */
	private void setCurrentTimeText(final String text) {
		if (currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}
	
	private void setTotalTimeText(final String text) {
		if (totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}
	
	/**
	 * Stops the blink and makes the time visible again, since a tick may have left it hidden;
	 * nothing happens until the time view is known.
	 */
	private void hideTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * statusText is updated even when no title view exists, so a later view lookup or a save still
	 * has the text.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (titleView == null)
			titleView = findViewById(R.id.track_title);
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * The seek bar is looked up on every call because onStop nulls it. When the service is missing
	 * or plays another playlist, the bar is reset to the no-track state and rows are redrawn.
	 */
	private void updatePlayerUi() {
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitleText(getString(R.string.no_track));
				hideTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter(); 
				if (adapter != null)
					adapter.notifyDataSetChanged();
				return;
			}
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The service text replaces the title only when none is shown yet or it shows
				// no_track, so error text from the receivers is kept.
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					setTrackTitleText(audioService.getNowPlayingText());
				// A position or duration of -1 is shown as 0:00.
				int position = audioService.getPosition();
				String time;
				if (position != -1) {
					seekBar.setProgress(position);
					time = TimeFormatter.format(position);
				}
				else {
					seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTimeText(time);
				position = audioService.getDuration();
				if (position != -1) {
					time = TimeFormatter.format(position);
				}
				else {
					time = "0:00";
				}
				setTotalTimeText(time);
				// Starts the once-a-second progress updates while the service plays.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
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
		}
	}

	/**
	 * Exactly one of play and pause is visible; "playing" counts only when the service plays this
	 * activity's playlist.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean isServicePlaying = playing && isPlayingCurrentPlaylist();
		if (playButton == null)
			playButton = findViewById(R.id.play);
		if (playButton != null) {
			if (isServicePlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isServicePlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	// Brings the cache states of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Runs off the main thread over the activity's playlist. For each track the cache knows, a
		 * cached flag without a readable file is cleared, and a DOWNLOADED entry gets the flag
		 * when its file exists or goes back to NONE otherwise. With a service, queued tracks are
		 * downloaded when the network allows, a playing or streaming mark on another track becomes
		 * STOPPED, and the current track gets STREAMING, PLAYING or PAUSED. The result says
		 * whether any entry changed.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			Playlist currentPlaylist = playlist;
			boolean changed = false;
			if (currentPlaylist != null && audioCacheService != null) {
				boolean storageAvailable = NetworkState.isStorageAvailable();
				boolean networkAvailable = NetworkState.isDownloadAllowed();
				if (audioService != null) {
					boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
					AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked on every track, so the cancel in onStop ends the scan
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							boolean isCurrent = track.isSameAs(currentItem);
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
										audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										audioCacheService.setItemFlag(uri, true);
									else
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
									if (track.isDownloadable() && !track.trackType.isLiveStream())
										audioCacheService.downloadFile(track.url);
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (samePlaylist && isCurrent) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									else
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
								}
								else {
									// A current track that is neither playing nor paused keeps its
									// cache state and does not count as a change.
									if (!audioService.isPaused())
										continue;
									audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
								}
								changed = true;
							}
						}
					}
				}
				else {
					// Without a service only the cached flags and DOWNLOADED entries are
					// reconciled; no play states are touched.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem track = playlist.getItem(i);
						if (track != null) {
							String uri = track.url;
							if (audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										continue;
									audioCacheService.setItemFlag(uri, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (storageAvailable && isCachedFileAvailable(cacheItem.fileName))
										audioCacheService.setItemFlag(uri, true);
									else
										audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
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
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Boolean changed) {
			// Rows are redrawn only for a finished, uncancelled scan that changed something.
			if (!isCancelled() && changed && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}
	
}
