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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

public class Audio622929 extends MivorioActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    // Settings
    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent screen can be reached, passing the key material.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
    /**
     * Both colors start at -536870913 until applyToolbarColors resolves them from the toolbar
     * theme or the toolbar swatch. accentColor tints play, pause, prev, next and the title and
     * time text, and also marks shuffle or repeat as on; secondaryColor marks them as off.
     * toolbarColor holds the last primary swatch color and backs the controls strip.
     */
    private int accentColor = -536870913, secondaryColor = -536870913, toolbarColor;

    /**
     * Read by onCreateOptionsMenu to keep or remove the refresh item; it is set only for
     * expandable playlists and is carried across recreation in the saved state.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be on screen. The dialog's OK and cancel handlers
     * clear it, and onSaveInstanceState stores it so onPrepareDialog can refill the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Passed to AppInfo.getAppName when a share message has no track text of its own; it stays -1
     * throughout this class.
     */
    private int fallbackNameId = -1;

    // Ringtone setting
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, this remembers which sound request (1 ringtone, 2
     * notification, 3 alarm) and which track are waiting on a permission dialog or the settings
     * screen. Both go back to -1 once the request is answered, refused or dismissed, so a later
     * result cannot act on a stale track.
     */
    private int pendingTrackIndex = -1;

    // Player state info
    private PlayerType playerMode = PlayerType.STREAM;

    // Views
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Looked up lazily by setTrackTitle. onStop and playTrackAt set it to null, so the next title
     * update looks it up again and refreshPlaybackUi treats the title as not yet set.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Reassigned on every refreshPlaybackUi call and set to null in onStop; progressUpdater and
     * the position handler skip their updates while it is null.
     */
    private SeekBar seekBar;
    /**
     * One Toast is reused by showToast, so quick mode changes replace the text of the showing
     * toast instead of queuing several toasts.
     */
    private Toast toast = null;

    // Playlists
    private Playlist playlist;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the live
     * view, onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for freshly fetched
     * info.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text the info dialog shows. showTrackInfo fills them,
     * onSaveInstanceState and onCreate carry them across recreation, and onPrepareDialog hides
     * each heading, line and text whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before the loading dialog is shown, cleared
     * when a result or failure arrives, and parceled across recreation so onCreate can tell that a
     * fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; it is cancelled in onDestroy and when the user cancels the loading
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream URL compared by isNewBadHtml: a live stream whose URL equals it skips the network
     * fetch and shows empty info at once. It is volatile and is saved across recreation.
     */
    volatile String lastBadHtml;

    // Audio player service
    private AudioService audioService;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * one bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null checks
     * stop a second onStart from registering the same receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Each use either falls back to starting
     * AudioCacheService with an intent, or skips the step, or (in isCachedFileAvailable) answers
     * false.
     */
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager service
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Fetched in onCreate, before onStart registers any receiver. All three receivers go through
     * this LocalBroadcastManager, so they only see broadcasts sent within this process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the resource arrays describe a list the manager must expand. Then the list is
     * loaded from and saved to the JSON file, the refresh item is offered, onRestart reloads it
     * and onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh start that was not opened from a notification. Whichever of
     * onServiceConnected and refreshList first finds both a playlist and the service starts track
     * 0, if the service is stopped or paused on another list, and clears the flag.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    // RecyclerView
    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Menu items
    private MenuItem refreshItem;

    // Refresh
    private boolean refreshSpinning;

    /**
     * Last text passed to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the title may be replaced or blanked.
     */
    private String statusText;

    /**
     * These private flags gate the context menu entries and their handlers; all start true and no
     * code in this class assigns them afterwards.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    // Blinker
    private boolean timeVisible = false;
    /**
     * Each tick flips currentTimeView between visible and invisible, so the elapsed time blinks
     * while playback is paused. startBlinker and onServiceConnected start it; resetBlinker stops
     * it and forces the label back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int visibility = View.INVISIBLE;
                if (timeVisible) {
                    visibility = View.VISIBLE;
                }
                currentTimeView.setVisibility(visibility);
                // The flag flips after each change, so the next tick applies the opposite
                // visibility; with timeVisible false the first tick hides the label.
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Created on the main thread with the activity, so runnables posted from task callbacks run
     * where they may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate; it stays ORIENTATION_UNKNOWN if no
     * display is returned.
     */
    private int displayRotation = android.view.OrientationEventListener.ORIENTATION_UNKNOWN;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 otherwise. It is consumed
     * under the same rule as autoPlayPending but takes priority, playing that index instead of
     * index 0.
     */
    private int autoPlayTrack = -1;

    /**
     * On connection the service reference is taken from the binder, the controls are refreshed,
     * the service's list and this screen's list are reconciled, and any pending autoplay request
     * is carried out once.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed before the lists are reconciled, so it first reflects whatever
            // list the service already holds.
            refreshPlaybackUi();

            // A service already paused on this list restarts the blinking time label, which a
            // newly created screen would otherwise show steady.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the lists. A service with no playlist or an empty one takes this screen's
            // list without playing. A service holding the same list keeps its own instance, which
            // then becomes the screen's and the adapter's, so all share the service's current
            // index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Autoplay runs only when it would not interrupt the user: the service must be
                // stopped, or paused on a different list. For example a service paused on this
                // same list keeps its pause, while one paused on another list switches to the
                // requested track. Each request is cleared either way, so it fires at most once.
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean mayAutoPlay = audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy sets it to
        // null.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * On each connection the shared cache file is selected first and then the older per-screen
     * cache file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className,
                                       IBinder service)
        {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622929_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // The cache session is dropped together with the connection.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Polls the service once a second while it plays: the bar and elapsed label follow
     * getPosition, and the runnable reposts itself on the seek bar only while isPlaying, so a
     * pause ends the loop. It also stops when seekBar or audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int seconds;
            if (audioService != null) {
                if (seekBar != null) {
                    seconds = audioService.getPosition();
                    // A position of -1 is passed to the bar as is while the label reads 0:00.
                    if (seconds != -1) {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText(TimeFormatter.format(seconds));
                    } else {
                        seekBar.setProgress(seconds);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event", built from the lowercased type name and a suffix.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    /**
     * A primary color of -1 means no swatch color; then only the text and icon colors are
     * reapplied. Otherwise the controls strip takes the toolbar color before the tints are
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        // A secondary color of -1 makes applyToolbarColors fall back to the toolbar theme's text
        // color.
        applyToolbarColors(secondaryColor);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The base class calls this when delayed ads may load; it reloads the content ad into the same
     * layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The layout must provide the recycler view that onCreate uses without a null check.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        Intent intent;
        boolean fromNotification = false;

        // Fetched here, before onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audio622929_activity_title);

        // The controls bar is a ViewStub inflated here with music_controls. Passing -1 as the
        // inflated id means the stub assigns no id of its own to the inflated root; if inflation
        // yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only while the fields are still null, matching the lazy lookups in
        // updatePlayPauseButtons, and every control sends its clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The recycler is used without a null check and has a fixed size, so item changes do not
        // resize the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The local flag also turns true when a fetch was in progress, so the list below is loaded
        // with maximum age 0; the field itself keeps only the saved dialog state.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // Keys match those written by onSaveInstanceState exactly, including LastBad7Html.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored status text is put back into the title view at once, before any playback
            // state arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A refresh that was spinning is resumed later by onCreateOptionsMenu once the refresh
            // item exists.
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack is honoured only on a fresh start; after recreation it is ignored, so
        // turning the screen cannot start the track again. autoPlayPending is false when opened
        // from a notification, so that path never starts track 0 by itself.
        boolean resumingFromStart = (savedInstanceState == null);
        intent = getIntent();
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = resumingFromStart && !fromNotification;

        // Get or load the playlist in the background
        if (!Audio622929_PlaylistManager.isLoading(this)) {
            // The manager is not loading. Expandable tracks load the saved copy and offer refresh;
            // otherwise the list is built here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622929_track_types, R.array.Audio622929_track_files);
            // maxAgeMillis goes to the manager's LOAD action; it is 86400000 ms, one day, unless
            // the info dialog is showing or loading, when 0 is passed.
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis = 0;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    maxAgeMillis = 86400000;
                }
                loadPlaylist(maxAgeMillis);

            } else {
                // A list that needs no expanding is built synchronously from the resource arrays,
                // with the stored modes and the class name as id, so refreshList can fill the
                // adapter at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622929/playlist_46";
                Playlist.PlaylistExpander withTracks = expander.addTracks(this, R.array.Audio622929_track_files, R.array.Audio622929_track_titles, R.array.Audio622929_track_descriptions, R.array.Audio622929_track_types);
                withTracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                withTracks.shuffleMode = getShuffleMode();
                withTracks.repeatMode = getRepeatMode();
                withTracks.id = getClass().getName();
                playlist = withTracks.build();
                refreshList();
            }
        } else {
            // The manager is still loading; its broadcast delivers the playlist. On a fresh start,
            // only recompute whether refresh is offered; resume the spinner if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622929_track_types, R.array.Audio622929_track_files);
                needRefresh = playlistExpandable;
            }
            if (Audio622929_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Make sure that the user can adjust the volume for multimedia
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the on-device content ad
        LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContentLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the accent from the toolbar theme; onToolbarSwatchReady
        // may replace it later.
        applyToolbarColors(-1);
    }

    /**
     * Resolves two colors and tints the controls. The accent is the given color or, for -1, the
     * toolbar theme's text color, left unchanged when the theme attribute is absent. The secondary
     * color starts equal to the accent and, when the theme exists, becomes its secondary text
     * color derived from the accent. Play, pause, prev, next, title and time text take the accent;
     * shuffle and repeat take the secondary color.
     */
    private void applyToolbarColors(int secondaryColor)
    {
        if (secondaryColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                this.accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId));
            }
        } else {
            accentColor = secondaryColor;
        }
        this.secondaryColor = accentColor;

        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeId), accentColor);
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
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView previous = (ImageView) findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }

    /**
     * True only when the service is bound and its playlist is this screen's list as judged by
     * Playlist.isSameAs. Most UI updates and all player events are gated on it, so another
     * screen's playback leaves these controls alone.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the player type, binds AudioService once, registers the three local receivers and
     * refreshes the controls; onStop reverses each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding is skipped while a bind is in flight, so repeated starts before
        // onServiceConnected do not stack connections.
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                // Start the media service
                Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
                // Player type 0 is sent with the start intent, as the play button and the cached
                // autoplay intent also do.
                intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            // Player events: state, now playing text, seek position, track change and error.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of SetRingtoneService: sound set, or error.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Manager results for load, failed load, save, expand and error; PlaylistManagerReceiver
        // applies new lists as they arrive.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Until the service connects this shows the idle controls; if audioService is still held
        // from before, it shows that service's state.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written out before the screen stops, unless the manager is
        // already saving or expanding it.
        if (playlistExpandable && !Audio622929_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Any cache sync in progress is cancelled and dropped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in flight; both flags are reset so the next onStart
        // binds again.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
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

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Lazily found views are dropped so the next start looks them up again, and a spinning
        // refresh is collapsed, which also clears refreshSpinning.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any info fetch and stops the blinker before unbinding the cache service bound in
     * onCreate; the player service is unbound in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    /**
     * Each pause stores the first fully visible row plus the playlist's current track and player
     * state in the activity's preferences.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returning to a stopped screen with an expandable list: if the manager's stored status is
     * EXPANDED the list is expanded again, if SAVED it is reloaded with a one-day maximum age, and
     * any other status keeps the current list.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus pmStatus = Audio622929_PlaylistManager.readStatus(this);
            if (pmStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (pmStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    /**
     * The share item is pinned as an action with its icon, or removed when sharing is disabled.
     * The refresh item stays only when needRefresh, and it is captured so a spinner requested
     * earlier can start now; otherwise refreshItem is cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Each time the menu opens, checks the submenu entry that matches the stored modes; SEQUENTIAL
     * maps to shuffle off and any other shuffle mode to on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem modeItem = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = submenu.findItem(repeatId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu actions return true when handled here; mode changes and unknown items also consult the
     * base class as noted per case.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;
        Intent intent;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumping to the current track only shows a toast here.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;


            // Share builds its message from a prepared service: listening_to with the now playing
            // text unless it is the no_track text, then the current item's URL if it is shareable.
            // Without a prepared service it uses buildNowPlayingText for the playlist's current
            // item, and an empty result falls back to listening_to with the app name.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0) {
                        if (!text.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, text);
                        }
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.hasShareableUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += item1.url;
                        }
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item1 = playlist.getCurrentItem();
                        message = buildNowPlayingText(item1);
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;

            // Shuffle changes are also passed to the base class, and their result is returned.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = super.onOptionsItemSelected(item);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = super.onOptionsItemSelected(item);
                break;

            // Repeat changes are applied when there is a playlist; without one the item goes to
            // the base class instead.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    rc = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    rc = super.onOptionsItemSelected(item);
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    rc = super.onOptionsItemSelected(item);
                }
                break;

            // Stop reaches the running service through startService with the service's own stop
            // action and class.
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // The scroll row is stored first, so refreshList can restore it when the expanded list
            // arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;

            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }
        return rc;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        Intent intent;
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this playlist to the service and asks it to play the playlist's
                // current index, or 0 when there is no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it plays this list; otherwise they
                // move the local current index and redraw the rows, or toast when there is no
                // playlist.
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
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
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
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
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // naming the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a
                // toast for the new mode.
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
                }
            }
        }
    }

    /**
     * Saves what onCreate reads back: a pending info item, the last stream URL, dialog state and
     * texts, refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the stored field is not written.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    trackInfoScrollY = view.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Marks that state is being retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager service to load the JSON file with the given maximum age. The answer
     * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second
     * falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.action.LOAD", null, this, Audio622929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622929_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from the resource arrays in the manager service. The template playlist is
     * handed over through setCurrentPlaylist before startService.
     */
    private void expandPlaylist() {
        // The intent targets the manager through the application context.
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622929_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622929/playlist_46";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio622929_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622929_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622929_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622929_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622929_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622929_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner starts now, or once the menu item exists; PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * Expanding the refresh item's action view shows the spinner. refreshSpinning records a
     * request made before the menu exists and is cleared once the request is honoured.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Start once the menu item is available
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and always clears the pending request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Creates the adapter on first use or swaps the playlist into it, restores the saved scroll
     * row, then runs a pending autoplay under the same rule as onServiceConnected. Autoplay needs
     * both a playlist and a bound service, so whichever of the two arrives last triggers it.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622929));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean serviceHasPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Modes live in their own private preferences file, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPlayerPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored name and maps it back with valueOf, giving OFF when nothing is stored; a
     * stored name that is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The fallbacks to the playlist, the service or OFF apply only when loadRepeatMode returns
     * null, which happens when getPlayerPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, stores the
     * name with commit, and shows the message only if it is not empty; the menu paths pass null
     * and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as loadRepeatMode under the PLAYLIST_MODE key, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Falls back to the playlist, the service or SEQUENTIAL only when loadShuffleMode returns
     * null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Sets the mode on both the local list and the service's list. Switching to SHUFFLE reshuffles
     * the local list first; the service's list is reshuffled only if there is no local list or its
     * order differs from the local one, so a list whose order already matches is not shuffled
     * again.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist servicePlaylist = null;

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null ? true : !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's player state name and current index, in the activity's own preferences; commit
     * writes them synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences pref = getPreferences(0);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * Scrolls to the stored row, or to row 0 if none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences pref = getPreferences(0);
        if (pref != null) {
            int itemIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(itemIndex);
            }
        }
    }

    /**
     * SEQUENTIAL and any other value reset the shuffle icon and use the secondary color; SHUFFLE
     * keeps the current icon and uses the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                default: {
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                    color = accentColor;
                    shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the single-track icon. Only OFF
     * uses the secondary color and the other two the accent, so the color tells off from on.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            switch (mode) {
                case OFF:
                default: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sends the SAVE action for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.action.SAVE", null, this, Audio622929_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622929_playlist.json");
        // The list to save is handed over through setCurrentPlaylist before the service starts.
        Audio622929_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the loaded playlist to the service, keeping the track the service is on
    private void showPlaylistWithCurrent(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When matches finds the service list equal to the activity's current playlist, the
                // index search is skipped and only the playback state is copied.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list unrelated to the new one is left alone and nothing is handed
                    // over.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is trusted only if its item is the one the service is
                    // playing; otherwise the playing item is searched in the new list, first by
                    // item and then by URL, leaving -1 when not found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // A service with no playlist gets the new list without any index or state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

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

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Assumes telephony unless TelephonyManager reports PHONE_TYPE_NONE; a null manager counts as
     * telephony. It hides the ringtone entry and refuses ringtones on devices without a phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * Before Android M there is no runtime check, and writing settings is treated as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * that the file at the cache service's path exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Request code for the system write-settings screen, handled in onActivityResult and distinct
     * from the codes 1 to 3 used for storage permission.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Remembers the request and the track, then asks the user to open the write-settings screen
     * for this package. OK launches it for REQUEST_WRITE_SETTINGS, while cancel, any other button
     * or dismissal drop the pending request.
     */
    private void requestSettingsPermission(
            int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, clickListener, cancelListener);
    }

    /**
     * OK and cancel share one click listener that switches on the button; back or an outside touch
     * goes to the cancel listener.
     */
    private void showChoiceDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second step of setting a sound. With storage permission already granted it maps request
     * codes 1, 2, 3 to types 1, 2, 4, calls setAsRingtone at once and clears the pending request.
     * Otherwise it requests the permission, first showing an explanation when the system suggests
     * one, and onRequestPermissionsResult finishes with the remembered track.
     */
    private void requestStoragePermissionAndSet(
            int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showChoiceDialog(
                        message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The pending code stored above becomes the permission
                                        // request code, so onRequestPermissionsResult can match
                                        // the answer.
                                        ActivityCompat.requestPermissions(
                                                Audio622929.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // For example request code 3, the alarm entry, becomes type 4; unknown codes do
            // nothing.
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, 1);
                    break;
                case 2:
                    setAsRingtone(trackIndex, 2);
                    break;
                case 3:
                    setAsRingtone(trackIndex, 4);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, the index is valid, the item is not a live
     * stream and, for type 1, the device has a phone; each failure shows a toast naming the
     * reason. Passing all checks starts SetRingtoneService with the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSettingTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSettingTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Types 1, 2 and 4 name the ringtone, notification and alarm sounds; any other type throws
     * IllegalArgumentException, so callers must pass one of these.
     */
    private String getSettingTypeLabel(int type) {
        String typeLabel = "";
        switch (type) {
            case 1:
                typeLabel = getString(R.string.ringtone);
                break;
            case 2:
                typeLabel = getString(R.string.notification_sound);
                break;
            case 4:
                typeLabel = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeLabel;
    }

    /**
     * Codes 1 to 3 are the storage requests; when the first result is granted they map to types 1,
     * 2 and 4 and use the remembered track. A denial or an empty result does nothing, other codes
     * go to the base class, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int type = -1;
                    switch (requestCode) {
                        case 1:
                            type = 1;
                            break;
                        case 2:
                            type = 2;
                            break;
                        case 3:
                            type = 4;
                            break;
                    }
                    setAsRingtone(pendingTrackIndex, type);
                }

                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * After the write-settings screen, the storage step is retried with the remembered request and
     * track if writing is now allowed; otherwise the pending request is dropped. Every result also
     * reaches the base class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                boolean canWrite = canWriteSettings();
                if (canWrite) {
                    if (pendingRequestCode != -1) {
                        if (pendingTrackIndex != -1) {
                            requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ids for the managed dialogs: the info dialog and the progress dialog shown while info is
     * fetched.
     */
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_LOADING_TRACK_INFO_DIALOG = 3;

    /**
     * Each creation of the info dialog inflates a fresh trackInfoView that onPrepareDialog fills.
     * The progress dialog's cancel stops the fetch and removes the dialog, so it is rebuilt for
     * the next track.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;

        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dlg = builder.create();
                break;
            case ID_LOADING_TRACK_INFO_DIALOG:
                ProgressDialog pd = new ProgressDialog(this);
                dlg = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(ID_LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    /**
     * The info dialog is filled from the trackInfo strings only while showingTrackInfo, and each
     * section shows its heading, line and text only when its string is not empty. The loading
     * dialog starts the fetch for trackInfoItem, so a fetch begins each time that dialog is shown.
     */
    @Override
    protected void onPrepareDialog(
            int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (titleText != null) {
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                titleText.setText(trackInfoTitle);
                            } else {
                                // An empty title shows the no-title text rather than hiding the
                                // section.
                                titleText.setText(getString(R.string.track_has_no_title));
                            }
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

                                // Posting waits until the text has been laid out before restoring
                                // the saved scroll offset.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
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
                }
                break;
            case ID_LOADING_TRACK_INFO_DIALOG: {
                // Live streams fetch stream info unless their URL equals lastBadHtml, in which
                // case empty info is shown at once. Other items read tags from the packaged asset
                // or from the URL.
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.url)) {
                            trackInfoItem = item;
                            StreamInfoTask.Callback listener =
                                    new StreamInfoTask.Callback() {
                                        @Override
                                        public void onResult(TrackInfo2 trackInfo) {
                                            showTrackInfo(item, trackInfo, null);
                                        }

                                        @Override
                                        public void onError(String html, int code) {
                                        }
                                    };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        trackInfoItem = item;
                        TrackInfoCallback listener =
                                new TrackInfoCallback() {
                                    @Override
                                    public void onTrackInfo(TrackInfo trackInfo) {
                                        showTrackInfo(item, TrackInfo2.empty(), trackInfo);
                                    }
                                };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String assetPath = item.url;
                                // Asset paths are relative to the playlist's folder, or the
                                // default folder when there is no playlist; an empty folder leaves
                                // the path as is. For example folder F and url a.mp3 open F/a.mp3.
                                String audioFolder = playlist != null ? playlist.folder : "Audio622929/playlist_46";
                                boolean hasFolder = (audioFolder != null) && !"".equals(audioFolder);
                                if (hasFolder) {
                                    assetPath = audioFolder + "/" + assetPath;
                                }
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item there is nothing to fetch; the loading dialog is removed by a
                    // posted runnable after this preparation finishes.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_LOADING_TRACK_INFO_DIALOG);
                            }
                        });
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * True for a non-null URL that differs from lastBadHtml; it only compares and never updates
     * the field.
     */
    private boolean isNewBadHtml(String url) {
        boolean isNew = false;
        if (url != null && !url.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Clears the fetch, then on the main thread removes the loading dialog, fills the trackInfo
     * strings and shows the info dialog. Tags supply artist, album and year, or empty strings when
     * there are none, and the item's description fills the description section.
     */
    private void showTrackInfo(
            final AudioItem item,
            final TrackInfo2 trackInfo,
            final TrackInfo tags)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(ID_LOADING_TRACK_INFO_DIALOG);
                    String shoutcastStatus = "";
                    // Shoutcast lines come only from non-empty info. TrackInfo2.empty() yields
                    // just the item title.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        // With stream info, the title gets two line breaks and the song title
                        // appended when there is one; the status text lists online or offline
                        // (status 0 is offline), current and unique listeners, peak, maximum and
                        // bitrate, one per line.
                        String separator = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator + separator + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int statusId = R.string.metadata_status_offline;
                        if (trackInfo.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }

                        shoutcastStatus = getString(statusId) + separator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastStatus;
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO_DIALOG);

                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The item id carries the track index and the group id the action; an id of -1 and unknown
     * groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        int index = item.getItemId();
        if (index != -1) {
            boolean allow;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm need write-settings first; if it is not allowed
                // the settings step runs and onActivityResult continues with the storage step.
                case 1: { // RINGTONE
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(1, index);
                        } else {
                            requestSettingsPermission(1, index);
                        }
                    }
                    break;
                }
                case 2: { //NOTIFICATION
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(2, index);
                        } else {
                            requestSettingsPermission(2, index);
                        }
                    }
                    break;
                }
                case 3: { //ALARM
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(3, index);
                        } else {
                            requestSettingsPermission(3, index);
                        }
                    }
                    break;
                }
                // Share without a playlist or an item shows a toast and starts nothing; an empty
                // text falls back to listening_to with the app name.
                case 4: { //SHARE
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String line = buildNowPlayingText(audioItem);
                                if (line.length() == 0) {
                                    line = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, line);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Track info stores the item and opens the loading dialog, whose preparation
                // starts the fetch.
                case 6: { //Track Info
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            trackInfoItem = item1;
                            showDialog(ID_LOADING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                }
                // Download then play: builds a PendingIntent that tells AudioService to play this
                // index of this playlist, carrying a second PendingIntent that reloads the
                // playlist file, and queues the download with it through the bound cache service
                // or a DOWNLOAD intent. Live streams and items that are not downloadable are
                // skipped.
                case 11: { //START CACHE AUTOPLAY
                    if (playlist != null) {
                        final AudioItem item1 = playlist.getItem(index);
                        // Disallow streams
                        if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist itemPlaylist = playlist;
                            final String itemTitle = item1.title;
                            Intent autoPlayIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                            autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                            if (itemPlaylist != null) {
                                autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622929_PlaylistManager.getPrefix());

                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio622929_PlaylistManager.createLoadIntent(this, "Audio622929_playlist.json");
                            autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pending != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(item1.url, false, true, pending);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item1.url);
                                    intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", pending);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Plain download with autoplay off; live streams and items that are not
                // downloadable are skipped silently.
                case 12: { //DOWNLOAD FILE
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        // Disallow streams
                        if (item1 != null && item1.isDownloadable() && !item1.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item1.url);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(item1.url);
                            }
                        }
                    }
                    break;
                }
                case 13: { // CANCEL DOWNLOAD
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            audioCacheService.cancelDownload(item1.url);
                        }
                    }
                    break;
                }
                // Groups 14 and 15 both play the track at the index.
                case 14:
                case 15:
                {
                    playTrackAt(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the service plays this list and the index is its
                // current track; they also reset the start position and turn autoplay off.
                case 16: { //PAUSE
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        allow = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (allow) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: { //STOP
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        allow = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index);
                        if (allow) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Clearing resets the stored progress for the track's URL to 0, and if it is the
                // service's current track the player also seeks to 0. Rows are redrawn only when
                // something changed, which for a track that is not current needs the cache
                // service.
                case 18: { // CLEAR POSITION
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean listChanged = false;
                        if (playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            }
                            listChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(index), 0);
                                listChanged = true;
                            }
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Delete goes through the bound cache service, or a DELETE intent when it is not
                // bound.
                case 19: { // DELETE FILE
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(index);
                        if (item1 != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item1.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(item1.url);
                            }
                        }
                    }
                    break;
                }
                default: {
                    handled = super.onContextItemSelected(item);
                    break;
                }
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds "title (artist, album, year)" with absent parts left out and the shareable URL
     * appended, wrapped in listening_to when not empty. For example, title "Song", artist "X", no
     * album and year "Y" give "Song (X, Y)". Without a title the URL alone is used. A null item
     * yields an empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                if (artist != null && artist.length() > 0) {
                    haveArtist = true;
                }
                if (album != null && album.length() > 0) {
                    haveAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    haveYear = true;
                }
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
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
                nowPlaying = title;
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.url;
                }
            }
        }
        String line = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return line;
    }

    /**
     * The status is recorded even when the title view cannot be found, so onSaveInstanceState
     * still saves it.
     */
    private void setTrackTitle(String newStatus) {
        statusText = newStatus;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newStatus);
        }
    }

    private void setCurrentTimeText(String newTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(newTime);
        }
    }

    private void setTotalTimeText(String newTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(newTime);
        }
    }

    /**
     * Stops blinking and leaves the time label visible; does nothing until currentTimeView has
     * been looked up.
     */
    private void resetBlinker() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Puts the bar at 0 and the elapsed label at 0:00, as used when playback stops.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Shows pause instead of play only when playing is true and the service plays this list, so
     * playback of another list keeps the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = false;
        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                isPlaying = true;
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            int playVisibility = View.VISIBLE;
            if (isPlaying) {
                playVisibility = View.GONE;
            }
            playButton.setVisibility(playVisibility);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            int pauseVisibility = View.GONE;
            if (isPlaying) {
                pauseVisibility = View.VISIBLE;
            }
            pauseButton.setVisibility(pauseVisibility);
        }
    }

    /**
     * Negative positions are ignored; any other row starts playing at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds entries only for a valid index. Each entry uses its action as group id and the row
     * position as item id, which onContextItemSelected reads back; the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            boolean allowed = this.playlist.isValidIndex(position);
            if (allowed) {
                AudioItem focusedItem = playlist.getItem(position);
                if (focusedItem != null) {
                    menu.setHeaderTitle(focusedItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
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
    }

    /**
     * Moves the playlist to the index and, if the adapter has an item there and the service
     * reference is set, hands the list to the service and sends a play intent for that index. With
     * the bound flag down the service is bound again with the same intent; otherwise the controls
     * refresh at once.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                startService(intent);

                // The title view is dropped so refreshPlaybackUi treats the title as unset and
                // takes the service's now playing text.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Re-reads the seek bar, then mirrors the service or resets to idle. For a prepared service
     * playing this list the bar's max is the duration, the title takes the now playing text if
     * unset or no_track, and -1 times show 0:00; a playing service restarts progressUpdater one
     * second later. Otherwise the bar is disabled, labels read 0:00, the title becomes no_track
     * and blinking stops.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        setCurrentTimeText(TimeFormatter.format(currentTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service only when it plays this list; the label follows the
                // thumb whenever the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinker();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Events are ignored unless the service plays this list. State changes drive the buttons,
     * blinker and bar and then redraw the rows; position and text events update the bar and title,
     * and an ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                // Ignore events produced by another stream.
                return;
            }
            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // A missing state extra makes valueOf throw NullPointerException, and a name that
                // is not a PlaybackState throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing already shows pause and resets the bar and time before the
                    // duration is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    // Stopped resets the bar and blanks the title unless it shows no_track.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        resetBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int update = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(update);
                    setCurrentTimeText(TimeFormatter.format(update));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newStatus = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // blanks the title instead, unless no_track is showing.
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else {
                    // Clear the title while the service is stopped
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newStatus = "";
                                }
                            }
                        }
                    }
                }
                setTrackTitle(newStatus);
            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String oops = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (oops != null) {
                    setTrackTitle(oops);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's current playlist, keep the stored modes, carry the
     * service's current track into it, refresh rows and indicators, and hand it to the service if
     * the service held the previous list or none. NOT_LOADED falls back to expanding, and an ERROR
     * with status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, since afterwards the comparison would
                // be made against the new list.
                boolean serviceHasPlaylist = true;
                if (audioService == null) {
                    serviceHasPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            serviceHasPlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshed = Audio622929_PlaylistManager.getCurrentPlaylist();
                if (refreshed != null) {
                    playlist = refreshed;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showPlaylistWithCurrent(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The freshly loaded list is written back through the manager. onStop checks
                    // isSavingOrExpanding before saving again.
                    savePlaylist();
                    // After the list is handed over, the controls are refreshed and a service
                    // paused on this list restarts the blinker.
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A list that could not be loaded is rebuilt from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasPlaylist = true;
                if (audioService == null) {
                    serviceHasPlaylist = false;
                } else {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null) {
                        if (!servicePlaylist.isSameAs(playlist)) {
                            serviceHasPlaylist = false;
                        }
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist refreshed = Audio622929_PlaylistManager.getCurrentPlaylist();
                if (refreshed != null) {
                    playlist = refreshed;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    showPlaylistWithCurrent(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceHasPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager has no current playlist to offer.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.Audio622929.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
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
     * Walks the playlist off the main thread and reconciles cache records: cached flags are
     * cleared when the file is gone or the network is down, DOWNLOADED items gain the flag or fall
     * back to NONE, queued items start downloading when downloads are allowed, and stale PLAYING
     * or STREAMING marks become STOPPED. The service's current item is marked STREAMING, PLAYING
     * or PAUSED, and onPostExecute redraws the rows if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622929 activity;

        @Override
        final protected void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object ob) {
            boolean anyItemUpdated = (Boolean) ob;
            if (!isCancelled()) {
                if (anyItemUpdated) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] obs) {
            boolean anyItemUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean networkAvailable = NetworkState.isAvailable();
                boolean usingWifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean serviceHasPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled for each item lets the cancel from onStop end the walk
                    // early.
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUrl = item.url;
                            boolean serviceHasItem = item.isSameAs(currentAudioItem);

                            if (activity.audioCacheService.hasItem(cacheUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);
                                if (cacheItem.cached) {
                                    // A cached file counts as available only with the network up
                                    // and the file present; for example a present file while
                                    // offline still loses the flag.
                                    boolean isAvailable = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, false);
                                        anyItemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isAvailable) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
                                    }
                                    anyItemUpdated = true;
                                }
                                // Now cancel any autoplay no longer required.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are started only when downloads are allowed, and
                                // never for live streams.
                                if (usingWifi && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!serviceHasPlaylist || !serviceHasItem) {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STOPPED);
                                        anyItemUpdated = true;
                                    }
                                }
                            }
                            // For service item, ensure correct 'playing' state (STREAMING, PLAYING, PAUSED)
                            if (serviceHasPlaylist && serviceHasItem) {
                                // The service's own item is marked from its live state, overriding
                                // any mark set above in the same pass.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.STREAMING);
                                        anyItemUpdated = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PLAYING);
                                        anyItemUpdated = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.PAUSED);
                                    anyItemUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and no playing state is touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String cacheUrl = item.url;

                            if (activity.audioCacheService.hasItem(cacheUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheUrl);
                                if (cacheItem.cached) {
                                    boolean isAvailable = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isAvailable) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, false);
                                        anyItemUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isAvailable = networkAvailable && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isAvailable) {
                                        activity.audioCacheService.setItemFlag(cacheUrl, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(cacheUrl, CacheItem.CacheState.NONE);
                                    }
                                    anyItemUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return anyItemUpdated;
        }
    }
}
