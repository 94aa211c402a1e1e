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

public class Audio622908 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * URL that isNewTrackInfoUrl compares against: a live stream whose URL equals it skips the
     * stream-info fetch and gets an empty info dialog. It is saved and restored with the instance
     * state; being volatile, a write on one thread is visible to reads on any other.
     */
    private volatile String lastBadHtml;
    /**
     * True when the track resource arrays say the playlist has to be produced by the playlist
     * manager; it decides whether onRestart reloads, onStop saves, and the refresh action is
     * shown.
     */
    private boolean playlistExpandable;
    /**
     * Passed unchanged to AppInfo.getAppName when a share text has to fall back to the "listening
     * to" app-name message; nothing in this class assigns it.
     */
    private int defaultShareResId = -1;
    /**
     * Holds the PERMISSION_REQUEST_* code (1 to 3) of a sound request waiting for a grant, not a
     * RINGTONE_TYPE_* value; only the RINGTONE_TYPE_INVALID sentinel is borrowed from that set.
     * onActivityResult and the rationale dialog reuse it as the request code.
     */
    private int pendingPermissionType = RINGTONE_TYPE_INVALID;
    /**
     * Playlist position of the track waiting for a permission grant; onRequestPermissionsResult
     * passes it to setRingtoneOrSound, and every outcome resets it to TRACK_INDEX_INVALID.
     */
    private int pendingPermissionIndex = TRACK_INDEX_INVALID;
    /**
     * Set in onCreate only on a fresh launch that did not come from the notification; whichever
     * runs first of onServiceConnected and refreshPlaylistAdapter (with both a playlist and a
     * service) may start track 0 and clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Local broadcast hub used to register the service, ringtone and playlist-manager receivers in
     * onStart and unregister them in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu; null until onCreateOptionsMenu runs or when the action
     * is removed, in which case startRefreshAnimation only records the request in
     * progressRefreshing.
     */
    private MenuItem refreshMenuItem;

    /**
     * Last text written to the title line through setTrackTitleText, kept even when the view is
     * missing; it is saved with the instance state and compared with the "no track" string before
     * overwriting.
     */
    private String statusText;
    /**
     * True while the track info dialog should be on screen; OK or cancel clear it, and a restored
     * true value keeps onCreate from using the 24-hour load age.
     */
    boolean showingTrackInfo;
    /**
     * Remembers that a refresh spinner was requested before the refresh menu item existed, so
     * onCreateOptionsMenu can start it later; it is also saved across recreation.
     */
    private boolean progressRefreshing;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance when the two are the same playlist, and the manager receiver replaces it after a
     * load or expansion.
     */
    private Playlist playlist;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private CacheSession serviceConnectionHolder;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrackAtIndex binds
     * again when it is false.
     */
    private boolean audioServiceBound = false;
    /**
     * Reacts to the binding of AudioService by reconciling its playlist with the activity's,
     * refreshing the controls and starting any auto-play the launch asked for.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder whose serviceRef holds the service; get() can
            // yield null, which is why the later steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            updateSeekBarAndTimes();
            // If audio service is paused, keep track title flashing
            if (audioService != null && o() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null)
                    blinkHelper.start();
            }
            // Reconciliation: when the service already holds a non-empty playlist that isSameAs
            // ours, the activity adopts the service's instance so its current index and state show
            // in the list; when the service holds a non-empty but different playlist, neither side
            // is changed here.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopting the service's object rather than keeping ours means both share one
                    // current index, so row highlights follow the service without extra syncing.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives ours, starting
                    // from position 0 with auto-play off.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Auto-play may only interrupt a stopped service or one paused on a different
                // playlist. Example: service paused on this same playlist gives false, so the
                // paused track is left alone; service stopped gives true.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit AutoPlayTrack index from the launch intent wins over
                // autoPlayOnStart; both are cleared whether or not playback started, so a later
                // rebind does not replay.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAtIndex(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAtIndex(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Indicators are redrawn last so they reflect any playlist swap above; the modes
            // themselves come from preferences first.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Service instance taken from the binder; null before the first connection and after
     * onDestroy, so every use checks it first.
     */
    private AudioService audioService;
    /**
     * True from a bindService call until onStop unbinds; together with audioServiceBound it keeps
     * onStart from binding a second time.
     */
    private boolean audioServiceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Cleared on disconnect; onDestroy unbinds the cache connection made in onCreate.
     */
    private boolean cacheServiceBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Same binder pattern as the audio service: the ServiceBinder's serviceRef supplies
            // the instance used by the cache and download menu actions.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Set both persistent and cache locations
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622908_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            serviceConnectionHolder = null;
        }
    };
    private AudioCacheService audioCacheService;

    /**
     * Cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * One Toast reused by showToast, so quick shuffle or repeat changes replace the text of the
     * visible message instead of creating a new Toast each time.
     */
    private Toast toast = null;

    /**
     * Re-found by updateSeekBarAndTimes on every call and set to null in onStop, which also ends
     * progressUpdater's one-second chain.
     */
    private SeekBar seekBar;
    private ImageButton playButton;

    private ImageButton pauseButton;

    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Cached title view; playTrackAtIndex and onStop null it so the next setTrackTitleText looks
     * it up again.
     */
    private TextView trackTitleView;

    /**
     * Phase of the blink: each BlinkTimer tick shows the time view when true and hides it when
     * false, then flips the flag.
     */
    private boolean trackInfoBlinkOn = false;

    /**
     * Tint for enabled controls and text; applyThemeColors overwrites it from the toolbar theme or
     * the swatch colour.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Primary swatch colour most recently applied to the music controls background.
     */
    private int toolbarColor;

    /**
     * Handler created with the activity on the main thread; task callbacks post their dialog work
     * through it so views are touched on that thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType podcastPreference = PlayerType.STREAM;

    /**
     * These flags gate which entries the row context menu offers and whether the chosen sound or
     * share action still runs.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false the share item is removed from the options menu instead of being shown as an
     * action.
     */
    private boolean shareActionVisible = true;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index passed in the launch intent's AutoPlayTrack extra; -1 means none and it is reset
     * to -1 once consumed.
     */
    private int autoPlayTrack = TRACK_INDEX_INVALID;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, making the time blink
     * while playback is paused; hideTrackTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(trackInfoBlinkOn ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });
    /**
     * One checker shared by every instance, asked by isParentReachable whether the parent activity
     * can be opened.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();

    /**
     * Scroll offset of the track info dialog, read in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Texts shown in the track info dialog; null or empty values hide their section, and all of
     * them are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null while the progress dialog is up, parcelled on
     * save so that a recreated activity fetches again when the dialog is re-prepared.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared once a result is shown.
     */
    TrackInfoTask trackInfoTask;

    private static boolean debugMode = true;

    /**
     * Sound targets passed to setRingtoneOrSound and SetRingtoneService; -1 also serves as the
     * empty value of pendingPermissionType.
     */
    final static protected int RINGTONE_TYPE_INVALID = -1;
    final static protected int RINGTONE_TYPE_RINGTONE = 1;
    final static protected int RINGTONE_TYPE_NOTIFICATION = 2;
    final static protected int RINGTONE_TYPE_ALARM = 4;
    final static private int TRACK_INDEX_INVALID = -1;
    /**
     * The first three codes are both the storage permission request codes and the values kept in
     * pendingPermissionType; onRequestPermissionsResult maps them back to ringtone, notification
     * and alarm.
     */
    final static int PERMISSION_REQUEST_RINGTONE = 1;
    final static int PERMISSION_REQUEST_NOTIFICATION = 2;
    final static int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Request code for the system write-settings screen, answered in onActivityResult.
     */
    final static int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids: the first shows the collected info, the second is the progress dialog
     * whose preparation starts the fetch.
     */
    final static private int DIALOG_TRACK_INFO = 2;
    final static private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu groups select the action while the item id carries the row position;
     * onCreateItemContextMenu adds only the track info, ringtone, notification, alarm and share
     * groups, and the rest are still dispatched by onContextItemSelected.
     */
    final static private int MENU_GROUP_RINGTONE = 1;
    final static private int MENU_GROUP_NOTIFICATION = 2;
    final static private int MENU_GROUP_ALARM = 3;
    final static private int MENU_GROUP_SHARE = 4;
    final static private int MENU_GROUP_TRACK_INFO = 6;
    final static private int MENU_GROUP_DOWNLOAD_THEN_PLAY = 11;
    final static private int MENU_GROUP_CACHE = 12;
    final static private int MENU_GROUP_REMOVE_FROM_CACHE = 13;
    final static private int MENU_GROUP_PLAY = 14;
    final static private int MENU_GROUP_PLAY_DEFERRED = 15;
    final static private int MENU_GROUP_PAUSE = 16;
    final static private int MENU_GROUP_STOP = 17;
    final static private int MENU_GROUP_PLAY_FROM_BEGINNING = 18;
    final static private int MENU_GROUP_DELETE_FROM_DEVICE = 19;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        int resId = R.string.Audio622908_activity_title;

        String title = getString(resId);
        return title;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Fetch the hierarchical parent activities from resources and return as an array
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Check to see if the next parent activity is likely to be available or not
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case PERMISSION_REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                // Both halves must be set; a request reset by a cancel in the meantime is not
                // resumed.
                if (pendingPermissionType != RINGTONE_TYPE_INVALID && pendingPermissionIndex != TRACK_INDEX_INVALID)
                    requestPermissionForType(pendingPermissionType, pendingPermissionIndex);
            } else {
                pendingPermissionType = RINGTONE_TYPE_INVALID;
                pendingPermissionIndex = TRACK_INDEX_INVALID;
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

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the activity's playlist to the service and starts at position 0
                // before sending the play intent.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The current index of the local playlist picks the track, or 0 when there is no
                // playlist.
                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                logMediaPlay();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service plays this playlist the service steps back itself; otherwise only
            // the local current index moves and the list is redrawn so the highlight follows.
            if (o()) {
                Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (o()) {
                Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes and shows a toast naming the new
            // state.
            Playlist.ShuffleMode curMode = getShuffleModeOrDefault();
            if (curMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step
            // per press.
            Playlist.RepeatMode curMode = getRepeatModeOrDefault();
            switch (curMode) {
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

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAtIndex(position);
        logMediaPlay();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {

        // An invalid position gives an empty menu, so onContextItemSelected is not reached for it.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            // The row position becomes the item id of every entry, which is how
            // onContextItemSelected finds the track again.
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio, as judged by hasPhone.
        if (ringtoneEnabled && hasPhone())
            menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(MENU_GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(MENU_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id holds the row position set in onCreateItemContextMenu.
        int position = item.getItemId();

        // An id of -1 cannot be a row position, so such items go to the superclass unchanged.
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
        // Each sound action first needs the write-settings permission: with it the storage
        // permission step starts at once, without it a dialog leads to the system settings screen;
        // both paths record the request code and position.
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled) {
                if (canWriteSettings())
                    requestPermissionForType(PERMISSION_REQUEST_RINGTONE, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, position);
            }
            break;
        case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled) {
                if (canWriteSettings())
                    requestPermissionForType(PERMISSION_REQUEST_NOTIFICATION, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, position);
            }
            break;
        case MENU_GROUP_ALARM:
            if (alarmEnabled) {
                if (canWriteSettings())
                    requestPermissionForType(PERMISSION_REQUEST_ALARM, position);
                else
                    requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, position);
            }
            break;
        case MENU_GROUP_SHARE:
            // Sharing sends plain text through ACTION_SEND; the text comes from describeItem, or
            // the app-name message when that is empty.
            if (shareEnabled) {
                Intent intent = null;
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        String sharedItem = describeItem(trackItem);
                        // describeItem returns an empty string for an item with neither title nor
                        // URL.
                        if (sharedItem.length() == 0)
                            sharedItem = getString(R.string.listening_to, AppInfo.getAppName(this, defaultShareResId));

                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedItem);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                    startActivity(intent);
            }
            break;
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    // The item is stored before showDialog because onPrepareDialog reads it to
                    // start the fetch.
                    pendingTrackInfoItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;
        case MENU_GROUP_PLAY:
        case MENU_GROUP_PLAY_DEFERRED:
            playTrackAtIndex(position);
            logMediaPlay();
            break;
        case MENU_GROUP_CACHE:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                // The nested if/else runs only for downloadable items that are not live streams;
                // with no bound cache service a DOWNLOAD intent with AUTOPLAY false starts it,
                // otherwise the service downloads directly.
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream())
                    if (audioCacheService == null) {
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", trackItem.url);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                        startService(playIntent);
                    } else {
                        audioCacheService.downloadFile(trackItem.url);
                    }
            }
            break;
        case MENU_GROUP_REMOVE_FROM_CACHE:
            // Cancelling a download needs a bound cache service; without one the action does
            // nothing.
            if (playlist != null && audioCacheService != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null)
                    audioCacheService.cancelDownload(trackItem.url);
            }
            break;
        case MENU_GROUP_DELETE_FROM_DEVICE:
            // Deleting uses a DELETE intent when the cache service is not bound and a direct call
            // when it is.
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null) {
                    if (audioCacheService == null) {
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", trackItem.url);
                        startService(playIntent);
                    } else {
                        audioCacheService.deleteCached(trackItem.url);
                    }
                }
            }
            break;
        case MENU_GROUP_PAUSE:
            // Pause and stop act only when the row is the current track of the playlist the
            // service is playing; any other row is ignored.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            break;
        case MENU_GROUP_STOP:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playIntent);
            }
            break;
        case MENU_GROUP_PLAY_FROM_BEGINNING:
            // Play-from-beginning seeks the service to 0 when the row is the current track there,
            // and resets the cached progress of the URL to 0 whenever the cache service is bound;
            // the list is redrawn if either happened.
            if (audioService != null && playlist != null) {
                boolean cacheIt = audioCacheService != null;
                boolean playIt = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (playIt) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheIt)
                        audioCacheService.updateProgress(playlist.getUrl(position), 0);
                } else if (cacheIt) {
                    audioCacheService.updateProgress(playlist.getUrl(position), 0);
                }
                if (playIt || cacheIt) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case MENU_GROUP_DOWNLOAD_THEN_PLAY:
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);
                if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                    // Download-then-play builds a PLAY intent that is wrapped in a PendingIntent
                    // and handed to the cache download, carrying track index, playlist id, manager
                    // prefix, title and a nested PendingIntent that loads the playlist JSON.
                    int downloadThenPlayId = IdGenerator.next();
                    Playlist nowPlaying = this.playlist;
                    String trackTitle = trackItem.title;

                    // The play intent targets AudioService directly, so it does not depend on the
                    // bound service instance.
                    Intent autoPlayIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                    autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
                    autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                    if (nowPlaying != null) {
                        autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", nowPlaying.id);
                    }
                    autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622908_PlaylistManager.getPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                        autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", trackTitle);
                    // Two different IdGenerator values serve as request codes; PendingIntents with
                    // equal intents and request codes would otherwise be shared, and with flags 0
                    // an existing one keeps its old extras.
                    Intent loadPlaylistIntent = Audio622908_PlaylistManager.createLoadIntent(this, "Audio622908_playlist.json");
                    autoPlayIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                    PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, downloadThenPlayId, autoPlayIntent, 0);

                    if (autoPlayPendingIntent != null) {
                        // A bound cache service queues the download with the play PendingIntent;
                        // otherwise a DOWNLOAD intent carries AUTOPLAY true and the same
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackItem.url, false, true, autoPlayPendingIntent);
                        } else {
                            Intent dlIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", trackItem.url);
                            dlIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                            dlIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(dlIntent);
                        }
                        logMediaPlay();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        // Every group handled above reports the selection as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cache service binding made here is released in onDestroy, so cache actions work for
        // the whole life of the activity.
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Fetched once here because onStart and onStop use it on every start and stop.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622908_activity_title);

        // Inflate the music controls (if they are in a view stub)
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflate the control view layout, replacing the view stub
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                // Couldn't inflate control layout, hide the whole
                // view stub
                stub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already cached, and each missing one is skipped, so
        // layouts without some controls still work.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Row content changes do not change the RecyclerView's own size, so it can skip relayout
        // of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the recreated activity had the info dialog open or an info fetch under way; it
        // switches the playlist load to a max age of 0.
        boolean trackInfoRequested = false;

        // Restore activity state
        if (savedInstanceState != null) {
            // Restores everything onSaveInstanceState wrote, using the same keys.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoRequested = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoRequested = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is written back at once so the control bar shows it before the
            // service reconnects.
            if (statusText != null)
                setTrackTitleText(statusText);

            progressRefreshing = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The launch intent's track index is honoured only on a fresh start, so a rotation
            // does not replay the track.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = startIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a launch from the notification, or
        // any recreation, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // Try to get playlist
        if (!Audio622908_PlaylistManager.isLoading(this)) {
            // Are we storing our own tracks, or expanding a remote one?
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622908_track_types, R.array.Audio622908_track_files);

            // An expandable playlist is loaded through the manager service and arrives later via
            // PlaylistManagerReceiver; until then the list has no adapter.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is the 24 hours that onRestart also uses; with the info dialog open
                // or requested the age is 0.
                loadPlaylistWithMaxAge(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                // Try resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same folder as set in loadPlaylistFromManager; keep the two identical.
                expander.folder = "Audio622908/playlist_29";
                expander = expander.addTracks(this,
                        R.array.Audio622908_track_files,
                        R.array.Audio622908_track_titles,
                        R.array.Audio622908_track_descriptions,
                        R.array.Audio622908_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleModeOrDefault();
                expander.repeatMode = getRepeatModeOrDefault();
                // The class name is the playlist id, matching the id set in
                // loadPlaylistFromManager.
                expander.id = getClass().getName();
                // A resource-built playlist is complete here, so the adapter is made at once
                // without waiting for the manager.
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // The manager is already loading; on a fresh start the expandable flag is recomputed,
            // while a recreation keeps the values restored from saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622908_track_types, R.array.Audio622908_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Is the playlist manager already running?
            if (Audio622908_PlaylistManager.isExpanding(this)) {
                // The spinner is started only while the manager is expanding; the expanded or
                // error broadcast stops it.
                startRefreshAnimation();
            }
        }

        // Make volume change affect music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // Ads are loaded into the content layout now and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, adLayout);

        // Remember display rotation
        Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // getDefaultDisplay can be null, in which case lastRotation stays -1.
        if (d != null)
            lastRotation = d.getRotation();

        // -1 asks applyThemeColors to resolve the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the two managed dialogs; the info dialog's view is kept in trackInfoView so
        // onPrepareDialog and onSaveInstanceState can reach its fields.
        Dialog dialog;
        switch (id) {
        case DIALOG_TRACK_INFO:
            LayoutInflater inflater = LayoutInflater.from(this);
            // Inflated without a parent because the AlertDialog supplies the container.
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear showingTrackInfo, so a recreated activity does
                        // not reopen a dismissed dialog.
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
        case DIALOG_GETTING_TRACK_INFO:
            dialog = new ProgressDialog(this);
            ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog) dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog stops the running fetch; with no task set the
                    // cancel changes nothing here.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        // removeDialog drops the managed dialog, so the next showDialog runs
                        // onCreateDialog again with a fresh progress dialog.
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the options menu, then adjusts the share and refresh items to the current
        // flags.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        // The refresh item is kept only for expandable playlists; a spinner requested earlier is
        // started now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRefreshing) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout used in onCreate.
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        // A fetch still running is cancelled so its callback does not open dialogs for a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        if (blinkHelper != null)
            blinkHelper.stop();

        // Pairs with the bindService in onCreate; the audio service was already unbound in onStop.
        unbindService(cacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items this method does not claim fall through to the superclass.
        boolean handled = false;

        Playlist.RepeatMode changedRepeatMode;
        Playlist.ShuffleMode changedShuffleMode;

        switch (item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.repeat_mode_off:
            // Repeat items need a playlist; without one they are left for the superclass.
            if (playlist != null) {
                changedRepeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(changedRepeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                changedRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(changedRepeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                changedRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(changedRepeatMode, null);
                handled = true;
            }
            break;
        case R.id.shuffle_mode_off:
            changedShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(changedShuffleMode, null);
            // Shuffle items apply the mode but leave handled false, so the superclass also
            // receives them.
            handled = false;
            break;
        case R.id.shuffle_mode_on:
            changedShuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(changedShuffleMode, null);
            handled = false;
            break;
        case R.id.refresh:
            // The scroll position is stored before the reload so the refreshed list can return to
            // it.
            saveListScrollPosition();
            loadPlaylistFromManager();
            logMediaPlay();
            handled = true;
            break;
        case R.id.share:
            String sharedItem = "";
            // A prepared service gives "listening to <now playing>" plus the current item's
            // shareable URL. Example: now playing "Song A" with a shareable URL u gives the
            // listening_to text for "Song A" followed by a space and u.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)))
                    sharedItem = getString(R.string.listening_to, nowPlayingText);
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasShareableUrl()) {
                    if (sharedItem.length() > 0)
                        sharedItem += " ";
                    sharedItem += audioItem.url;
                }
            } else if (playlist != null) {
                // Without a prepared service the current track of the local playlist is described;
                // index -1 leaves the text empty.
                int trackIndex = playlist.getCurrentIndex();
                if (trackIndex != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    sharedItem = describeItem(audioItem);
                }
            }
            // Any empty result falls back to the app-name message, so the share intent always
            // carries text.
            if (sharedItem.length() == 0)
                sharedItem = getString(R.string.listening_to, AppInfo.getAppName(this, defaultShareResId));

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, sharedItem);
            startActivity(intent);
            handled = true;
            break;
        case R.id.stop:
            // Stop needs a bound service but the item counts as handled either way.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        default:
            break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause, which restoreListScrollPosition reads when
        // the adapter is next set.
        super.onPause();

        // Remember our position in the list for next time
        saveListScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Fills the managed dialogs each time they are shown: the info dialog from the trackInfo*
        // fields, and the progress dialog by starting the fetch for pendingTrackInfoItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            // Fields are filled only when the dialog is meant to be visible and its view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                // An empty or missing title is replaced by the "no title" string; every other
                // section is hidden instead.
                if (trackTitle != null)
                    trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistItem = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections each show heading, divider
                // and text together, or hide all three with GONE so no empty space remains.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistItem != null) {
                        artistItem.setText(trackInfoArtist);
                        artistItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistItem != null)
                        artistItem.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumItem = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumItem != null) {
                        albumItem.setText(trackInfoAlbum);
                        albumItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumItem != null)
                        albumItem.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearItem = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearItem != null) {
                        yearItem.setText(trackInfoYear);
                        yearItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearItem != null)
                        yearItem.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastItem = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastItem != null) {
                        shoutcastItem.setText(trackInfoShoutcast);
                        shoutcastItem.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastItem != null)
                        shoutcastItem.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionItem = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionItem != null) {
                        descriptionItem.setText(trackInfoDescription);
                        descriptionItem.setVisibility(View.VISIBLE);

                        // The scroll offset is applied through post so it runs after the dialog is
                        // laid out; scrolling earlier would have no content height to scroll
                        // within.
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
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionItem != null)
                        descriptionItem.setVisibility(View.GONE);
                }
            }
            break;
        case DIALOG_GETTING_TRACK_INFO:
            // A missing item means nothing to fetch; the removal is posted so it runs after
            // showDialog finishes preparing the dialog.
            final AudioItem requestedItem = pendingTrackInfoItem;
            if (requestedItem == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            // Live streams get stream status info instead of file tags.
            if (requestedItem.trackType.isLiveStream()) {
                // A stream whose URL equals lastBadHtml is not fetched again and shows only the
                // item's own details.
                if (isNewTrackInfoUrl(requestedItem.url)) {
                    pendingTrackInfoItem = requestedItem;

                    StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                        @Override
                        public void onResult(TrackInfo2 trackInfo) {
                            // showTrackInfo posts its work to uiHandler, so this callback may run
                            // on any thread.
                            showTrackInfo(requestedItem, trackInfo, null);
                        }

                        // Called on the fetch's thread; onResult(null) follows and shows the
                        // item's own details
                        @Override
                        public void onError(String html, int code) {
                        }
                    };
                    // The task is stored before it starts so a cancel of the progress dialog can
                    // reach it.
                    StreamInfoTask streamTask = new StreamInfoTask(callback);
                    trackInfoTask = streamTask;
                    streamTask.execute(requestedItem.url);
                } else {
                    // TrackInfo2.empty() is the no-data marker, so the dialog shows only the
                    // item's title and description.
                    showTrackInfo(requestedItem, TrackInfo2.empty(), null);
                }
            } else {
                pendingTrackInfoItem = requestedItem;

                // Non-stream items read file tags; a null result opens the dialog with the title
                // and a "not available" note in the stream section.
                TrackInfoCallback callback = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo tags) {
                        if (tags == null) {
                            trackInfoNotAvailable();
                            return;
                        }
                        showTrackInfo(requestedItem, TrackInfo2.empty(), tags);
                    }

                    // The tags could not be read
                    private void trackInfoNotAvailable() {
                        // State is cleared on the callback's thread; the dialog swap is posted to
                        // the main thread.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = requestedItem.title;
                                    trackInfoAlbum = null;
                                    trackInfoArtist = null;
                                    trackInfoYear = null;
                                    trackInfoShoutcast = getString(R.string.track_info_not_available);
                                    trackInfoDescription = null;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened as file descriptors; other items are fetched by URL.
                if (requestedItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String trackPath = null;
                        // Without a playlist the folder from onCreate and loadPlaylistFromManager
                        // is used. Example: folder "Audio622908/playlist_29" and url "a.mp3" give
                        // "Audio622908/playlist_29/a.mp3"; an empty folder leaves just "a.mp3".
                        String audioFolder = playlist != null ? playlist.folder : "Audio622908/playlist_29";
                        if (audioFolder != null && !"".equals(audioFolder)) {
                            trackPath = audioFolder + "/" + requestedItem.url;
                        } else {
                            trackPath = requestedItem.url;
                        }
                        // openFd throws IOException when the asset is missing or compressed; the
                        // catch then shows the same "not available" dialog as a null tag result.
                        AssetFileDescriptor fd = getAssets().openFd(trackPath);
                        assetTask.execute(fd);
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = requestedItem.title;
                                    trackInfoAlbum = null;
                                    trackInfoArtist = null;
                                    trackInfoYear = null;
                                    trackInfoShoutcast = getString(R.string.track_info_not_available);
                                    trackInfoDescription = null;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                } else {
                    // Remote items have their tags read from the URL by UrlInfoTask with the same
                    // callback.
                    UrlInfoTask urlTask = new UrlInfoTask(callback);
                    trackInfoTask = urlTask;
                    urlTask.execute(requestedItem.url);
                }
            }
            break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat submenu entries matching the current modes, which come from
        // preferences before the playlist.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleModeOrDefault() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatModeOrDefault()) {
                case ONE_TRACK:
                    checkedId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    checkedId = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        // Cleared at once on the caller's thread; the dialog changes are posted so views are
        // touched on the main thread.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // TrackInfo2.empty() is compared by identity and means no data.
                    if (info != null && info != TrackInfo2.empty()) {
                        // The platform line separator joins the lines of the stream section.
                        String newline = System.getProperty("line.separator");
                        // Example: item title "Radio X" and stream song "Tune" give "Radio X", a
                        // blank line, then "Tune"; an empty song title leaves just "Radio X".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                        // Non-zero status reads as online; the next lines give current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + newline
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // No stream data: the stream section is set empty and so is hidden.
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year come from the tags of an asset or a file; empty
                    // strings hide those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    // Null tags, as for live streams, leave artist, album and year empty so their
                    // sections are hidden.
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog so onPrepareDialog fills the fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewTrackInfoUrl(item.url);
                }
            });
        }
    }

    private void requestPermissionForType(int type, int position) {
        // Writes the chosen sound through a service after ensuring external storage permission;
        // the request code passed in selects ringtone, notification or alarm.
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Recorded first so the permission callbacks know which track and target to act on.
        pendingPermissionType = type;
        pendingPermissionIndex = position;
        int checkPermission = ContextCompat.checkSelfPermission(this, permission);

        // Without the permission the system dialog is shown at once, unless a rationale is due, in
        // which case an explanation comes first.
        if (checkPermission != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                ActivityCompat.requestPermissions(this, new String[]{permission}, type);
            } else {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        // -1 and -2 are DialogInterface.BUTTON_POSITIVE and BUTTON_NEGATIVE;
                        // positive asks the system for the permission with the saved request code.
                        case -1:
                            int requestCode = pendingPermissionType;
                            String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                            ActivityCompat.requestPermissions(Audio622908.this, new String[]{permission}, requestCode);
                            break;
                        // Default shares the negative branch, so any other button clears the
                        // pending request.
                        default:
                        case -2:
                            pendingPermissionType = RINGTONE_TYPE_INVALID;
                            pendingPermissionIndex = TRACK_INDEX_INVALID;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Dismissing the explanation by back or outside touch also forgets the
                        // request.
                        pendingPermissionType = RINGTONE_TYPE_INVALID;
                        pendingPermissionIndex = TRACK_INDEX_INVALID;
                    }
                });
            }
        } else {
            // Permission already granted: the request code maps straight to its sound type and the
            // pending pair is cleared.
            switch (type) {
            case PERMISSION_REQUEST_RINGTONE:
                setRingtoneOrSound(position, RINGTONE_TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setRingtoneOrSound(position, RINGTONE_TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setRingtoneOrSound(position, RINGTONE_TYPE_ALARM);
                break;
            }
            pendingPermissionType = RINGTONE_TYPE_INVALID;
            pendingPermissionIndex = TRACK_INDEX_INVALID;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument.
        new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean hasPhone() {
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
        boolean hasPhone = true;

        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telMgr != null && telMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }

        return hasPhone;
    }

    private void requestWriteSettingsPermission(int type, int position) {
        // Recorded before the dialog so onActivityResult can continue the request after the
        // settings screen.
        pendingPermissionType = type;
        pendingPermissionIndex = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case -1:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the write-settings page for this app directly.
                    intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                    // The answer returns to onActivityResult under
                    // PERMISSION_REQUEST_WRITE_SETTINGS.
                    startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                    break;
                default:
                case -2:
                    pendingPermissionType = RINGTONE_TYPE_INVALID;
                    pendingPermissionIndex = TRACK_INDEX_INVALID;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = RINGTONE_TYPE_INVALID;
                pendingPermissionIndex = TRACK_INDEX_INVALID;
            }
        });
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffle, String promptIfSet) {
        // The local playlist takes the mode first and reshuffles when shuffle is turned on.
        if (playlist != null) {
            playlist.shuffleMode = newShuffle;
            if (newShuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        // The service's playlist gets the same mode; it is reshuffled only when its order differs
        // from the local one, so a shared or identical order is not shuffled twice.
        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = newShuffle;
            if (newShuffle == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !p.hasSameOrder(playlist))
                    p.shuffle();
            }
        }

        updateShuffleIndicator(newShuffle);

        // The mode is stored by enum name under PLAYLIST_MODE and read back by
        // loadShuffleModePref.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", newShuffle.name());
                edit.commit();
            }
        }

        // Menu choices pass null and so change the mode without a toast.
        if (promptIfSet != null && promptIfSet.length() > 0)
            showToast(promptIfSet);
    }

    private void applyThemeColors(int overrideColor) {
        // -1 means no colour given, so the toolbar theme's text colour is used; if no theme is
        // found activeColor keeps its previous value.
        int color = overrideColor;
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }

        // Inactive starts equal to active and becomes the theme's secondary text colour when a
        // toolbar theme resolves.
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), activeColor);
        }

        ImageView playImg = (ImageView) findViewById(R.id.play);
        if (playImg != null)
            playImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImg = (ImageView) findViewById(R.id.pause);
        if (pauseImg != null)
            pauseImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
            trackTime.setTextColor(activeColor);

        ImageView prevImg = (ImageView) findViewById(R.id.prev);
        if (prevImg != null)
            prevImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImg = (ImageView) findViewById(R.id.next);
        if (nextImg != null)
            nextImg.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffImg = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start dimmed; updateShuffleIndicator and updateRepeatIndicator
        // brighten them when their mode is on.
        if (shuffImg != null)
            shuffImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImg = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImg != null)
            repeatImg.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeColor);
    }

    private void setRingtoneOrSound(int position, int type) {
        // Checks run in order: mounted storage, a playlist, a valid row, not a live stream, and a
        // phone for ringtones; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.trackType.isLiveStream())
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    else if (!hasPhone() && type == RINGTONE_TYPE_RINGTONE)
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    else {
                        // SetRingtoneService receives the item, the playlist folder for asset
                        // paths and the target type; its result arrives through
                        // SetRingtoneReceiver.
                        Intent playIntent = new Intent(this, SetRingtoneService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(playIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newRepeat, String promptIfSet) {
        // The service, the local playlist, the indicator and the preference all receive the new
        // mode.
        if (audioService != null)
            audioService.setRepeatMode(newRepeat);
        if (playlist != null)
            playlist.repeatMode = newRepeat;

        updateRepeatIndicator(newRepeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                // Stored by enum name under REPEAT_MODE for loadRepeatModePref.
                edit.putString("REPEAT_MODE", newRepeat.name());
                edit.commit();
            }
        }

        if (promptIfSet != null && promptIfSet.length() > 0)
            showToast(promptIfSet);

    }

    private void setCurrentTimeText(String s) {
        // Both time setters find their view lazily and skip the write if the layout lacks it.
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(s);
    }

    private void notificationFilePermissionGranted(int position) {
        setRingtoneOrSound(position, RINGTONE_TYPE_NOTIFICATION);
    }

    private void ringtoneFilePermissionGranted(int position) {
        setRingtoneOrSound(position, RINGTONE_TYPE_RINGTONE);
    }

    private void alarmFilePermissionGranted(int position) {
        setRingtoneOrSound(position, RINGTONE_TYPE_ALARM);
    }

    private void hideTrackTitleBlink() {
        // The time view is forced visible so a blink stopped during its hidden phase does not
        // leave it hidden.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrackAtIndex(final int index) {

        // The local selection moves even when no service is bound, so the row highlight follows
        // the tap.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter or item nothing is played.
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(index) : null;

        if (item != null) {
            // Without a bound service the tap only moves the selection.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Cleared so the next title update looks the view up again.
                trackTitleView = null;

                // If the service is not bound yet the play intent is also used to bind it; when
                // already bound the seek bar is refreshed at once.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBarAndTimes();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reload or re-expand an expandable playlist depending on its saved status
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio622908_PlaylistManager.readStatus(this);
            // EXPANDED reruns the full expansion; SAVED reloads the stored playlist accepting an
            // age up to 24 hours; any other status does nothing here.
            if (status == PlaylistStatus.EXPANDED) {
                loadPlaylistFromManager();
            } else if (status == PlaylistStatus.SAVED) {
                final long MAX_AGE_MS = 24 * 60 * 60 * 1000;
                loadPlaylistWithMaxAge(MAX_AGE_MS);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 come from requestPermissionForType; a grant applies the sound to the
        // remembered row, a denial does nothing more.
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ringtoneFilePermissionGranted(pendingPermissionIndex);
            }
            break;
        }
        case PERMISSION_REQUEST_NOTIFICATION: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                notificationFilePermissionGranted(pendingPermissionIndex);
            }
            break;
        }
        case PERMISSION_REQUEST_ALARM: {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                alarmFilePermissionGranted(pendingPermissionIndex);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Reset after every result, including codes handled by the superclass.
        pendingPermissionType = RINGTONE_TYPE_INVALID;
        pendingPermissionIndex = TRACK_INDEX_INVALID;
    }

    private void loadPlaylistWithMaxAge(long max_age_milliseconds) {
        // The LOADED and NOT_LOADED broadcasts that follow are handled by PlaylistManagerReceiver;
        // NOT_LOADED falls back to a full expansion.
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.LOAD", null, this, Audio622908_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622908_playlist.json");
        // Age limit in milliseconds; onCreate passes 0 when the track info dialog is involved.
        loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", max_age_milliseconds);
        startService(loadIntent);
    }

    private void showToast(String msg) {
        // Empty or null messages are ignored; otherwise the single shared Toast is created once
        // and its text replaced.
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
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
    protected void onUserLeaveHint() {

    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a non-configuration instance is being retained; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved so the progress dialog, restored by the activity, finds something to
        // fetch again.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read only while the dialog is showing; otherwise the last stored
        // value is kept but not saved.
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
        // These keys match the reads in onCreate; a renamed key would silently lose that state.
        outState.putBoolean("StartProgressWhenActionReady", progressRefreshing);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        // -1 means no primary colour, leaving the controls background unchanged.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        // The secondary colour may also be -1, which makes applyThemeColors fall back to the
        // toolbar theme.
        applyThemeColors(secondaryColor);
    }

    @Override
    public void onStart() {
        // Starts binding and registers the receivers; onStop undoes each step.
        super.onStart();

        Intent startIntent;
        IntentFilter filter;

        // Player type preference is read again on each start so changes made elsewhere apply.
        podcastPreference = PodcastPreferences.getPlayerType(this);
        // Binding only when neither bound nor binding, so repeated starts do not create a second
        // binding.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            startIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null; onStop unregisters it and nulls
        // the field, keeping registrations one per start.
        if (audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new Audio622908.AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new Audio622908.SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Playlist manager broadcasts deliver loaded, not-loaded, saved, expanded and error
        // results.
        if (playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new Audio622908.PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Sets the controls from the service if it is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBarAndTimes();
    }

    @Override
    public void onStop() {
        // Releases what onStart acquired, after saving an expandable playlist.
        super.onStop();

        // Save the playlist on exit so that it can be expanded next time
        if (playlistExpandable && !Audio622908_PlaylistManager.isSaving(this))
            savePlaylistToManager();

        // The cache task is cancelled so it stops at its next loop check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds also when the bind is still pending, so a connection that completes later is not
        // left behind.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // Cached views are dropped; nulling seekBar also ends progressUpdater's repeat.
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh spinner and clears any pending request for it.
        stopRefreshAnimation();
    }

    /**
     * True when the bound service is playing from a playlist that isSameAs this activity's; it
     * gates every service-driven UI update and most control actions.
     */
    private boolean o() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }


    /**
     * Name used in the failure toasts of setRingtoneOrSound.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
        case RINGTONE_TYPE_NOTIFICATION:
            typeName = getString(R.string.notification_sound);
            break;
        case RINGTONE_TYPE_RINGTONE:
            typeName = getString(R.string.ringtone);
            break;
        case RINGTONE_TYPE_ALARM:
            typeName = getString(R.string.alarm_sound);
            break;
        default:
            // Only the three RINGTONE_TYPE_* values are valid; any other throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    private void loadPlaylistFromManager() {
        Intent playlistManagerIntent;
        // EXPAND intent built on the application context; the manager builds the playlist from the
        // resource arrays named in the extras.
        playlistManagerIntent = new Intent("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622908_PlaylistManager.class);

        // The expander sets the folder, modes and id without calling addTracks; its build result
        // is handed over through the manager's static slot before the intent is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622908/playlist_29";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.id = getClass().getName();
        Audio622908_PlaylistManager.setLoadedPlaylist(expander.build());

        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622908_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622908_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622908_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622908_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622908_playlist.json");
        // Asks the manager to save the expanded playlist, so onRestart can load it later instead
        // of expanding again.
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);

        // The spinner runs until the expanded or error broadcast stops it.
        startRefreshAnimation();
    }

    private void refreshPlaylistAdapter() {
        // The list view is created in onCreate; without it there is nothing to refresh.
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        // The adapter is created once; later calls only swap its playlist so the list view keeps
        // its adapter.
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622908);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The saved scroll position is reapplied after each swap.
        restoreListScrollPosition();
        // Same auto-play rule as onServiceConnected: only a stopped service, or one paused on a
        // different playlist, is interrupted.
        if (playlist != null && audioService != null) {
            boolean play = false;
            if (autoPlayTrack >= 0) {
                play = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !play)) {
                    playTrackAtIndex(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                play = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !play)) {
                    playTrackAtIndex(0);
                }
            }
            // autoPlayOnStart is cleared whenever a playlist and service exist, also after the
            // explicit-track branch.
            autoPlayOnStart = false;
        }
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        // Missing preference gives SEQUENTIAL; a stored name that is not a ShuffleMode constant
        // makes valueOf throw IllegalArgumentException.
        if (prefs != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    /**
     * Same pattern as the shuffle preference, defaulting to OFF.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private SharedPreferences getPrefs() {
        // Named preference file holding both modes, separate from the activity's own
        // getPreferences file used for the list position.
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        // loadRepeatModePref returns a value whenever prefs exist, so the playlist, service and
        // OFF fallbacks run only if getPrefs returns null.
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same order as repeat: preference first, then playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeOrDefault() {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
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

    private void restoreListScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Index 0, the top, is used when no position was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void saveListScrollPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; RecyclerView.NO_POSITION, for example with an
            // empty list, is saved as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current track are stored together with the list
                        // position.
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    private void setTrackTitleText(String s) {
        // The text is recorded before the view lookup, so it is kept for saving even if the view
        // is missing.
        statusText = s;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(s);
    }


    /**
     * Builds the "listening to" share text. Example: title "Song", no album, year "1999", artist
     * "Band" gives "Song (1999, Band)", plus " " and the URL if it is shareable, wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            String title = item.title;
            String album = item.album;
            String releaseYear = item.year;
            String subtitle = item.artist;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = releaseYear != null && releaseYear.length() > 0;
            boolean haveSubtitle = subtitle != null && subtitle.length() > 0;

            // The parentheses appear only when at least one of album, year or artist is non-empty;
            // the parts keep that order, separated by ", ".
            if (haveAlbum || haveYear || haveSubtitle) {
                desc = title + " (";
                if (haveAlbum) {
                    desc += album;
                    if (haveYear)
                        desc += ", " + releaseYear;
                    if (haveSubtitle)
                        desc += ", " + subtitle;
                } else {
                    if (haveYear) {
                        desc += releaseYear;
                        if (haveSubtitle)
                            desc += ", " + subtitle;
                    } else if (haveSubtitle)
                        desc += subtitle;
                }
                desc += ")";
            } else {
                desc = title;
            }
            // The URL is appended only for items that report a shareable URL.
            if (item.hasShareableUrl()) {
                if (desc.length() > 0)
                    desc += " ";
                desc += item.url;
            }
        } else if (item != null && item.url != null && item.url.length() > 0) {
            // An item without a title falls back to its URL, still wrapped as "listening to".
            desc = item.url;
        }

        // An empty description stays empty so callers can detect it and use the app-name message.
        desc = desc.length() > 0 ? getString(R.string.listening_to, desc) : desc;

        return desc;
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
            mounted = true;

        return mounted;
    }

    private static String getAnalyticsEventName() {
        // Gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * OFF and unknown modes show the plain icon dimmed; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
            case OFF:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * SEQUENTIAL and unknown modes reset the icon and dim it; SHUFFLE only changes the tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
            default:
            case SEQUENTIAL:
                img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                img.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                img.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Both indicators use the preference-first mode lookups, so they match the options menu
     * checks.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleModeOrDefault());
        updateRepeatIndicator(getRepeatModeOrDefault());
    }

    // Hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // A service without a playlist simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist ap = audioService.getPlaylist();
            if (ap != null) {
                Playlist.checkConsistency();
                // When the service's playlist does not match, the new list is handed over only if
                // it isSameAs the service's; otherwise the method returns and the service keeps
                // its own.
                if (!ap.matches(playlist)) {
                    if (!ap.isSameAs(newPlaylist))
                        return;
                    // The service's current index is trusted only if its item equals the service's
                    // current item; otherwise the current item is looked up in the new playlist by
                    // item, then by URL.
                    int trackIndex = ap.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(ap.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem tempItem = audioService.getCurrentItem();
                        if (tempItem != null) {
                            trackIndex = newPlaylist.indexOf(tempItem);
                            if (trackIndex == TRACK_INDEX_INVALID)
                                trackIndex = newPlaylist.indexOfUri(tempItem.url);
                        } else {
                            trackIndex = TRACK_INDEX_INVALID;
                        }
                    }
                    // Example: the service plays an item found at index 3 of the new list, so
                    // index 3 becomes current there; a lookup result of -1 leaves the new list's
                    // index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The playback state is copied so row indicators in the new list show the right
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean visible) {
        // The pause button shows only when playing is reported and the service plays this
        // playlist; exactly one of the two buttons is visible.
        boolean showPause = visible && o();
        ImageButton img = null;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        img = playButton;
        if (img != null) {
            if (showPause) {
                img.setVisibility(View.GONE);
            } else {
                img.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        img = pauseButton;
        if (img != null) {
            if (showPause) {
                img.setVisibility(View.VISIBLE);
            } else {
                img.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the current playlist to the JSON file through the manager service.
     */
    private void savePlaylistToManager() {
        Intent playlistManagerIntent;
        playlistManagerIntent = new Intent("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.action.SAVE", null, this, Audio622908_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622908_playlist.json");
        // The playlist goes into the manager's static slot before the SAVE intent is sent, so the
        // service finds it there.
        Audio622908_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistManagerIntent);
    }

    /**
     * The info dialog's content view; null until onCreateDialog first builds DIALOG_TRACK_INFO.
     */
    private View trackInfoView;

    private boolean isNewTrackInfoUrl(String newUrl) {
        // A null URL counts as not new, and so is not fetched.
        return newUrl != null && !newUrl.equals(lastBadHtml);
    }

    private void logMediaPlay() {
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    private void updateSeekBarAndTimes() {
        // The seek bar is looked up again on each call because onStop drops it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist; otherwise everything
            // resets to "no track".
            if (audioService != null && o()) {
                seekBar.setEnabled(true);

                // Before the service is prepared, only the progress is reset; duration and times
                // are not touched.
                if (audioService.isPrepared()) {
                    int total = audioService.getDuration();
                    int max = total;
                    seekBar.setMax(max);
                    // The service's now-playing text replaces the title only when no title is
                    // shown yet or it reads "no track", so an error message set by a broadcast
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    int current = audioService.getPosition();
                    // A position of -1 shows as 0 and "0:00".
                    if (current != -1) {
                        seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    total = audioService.getDuration();
                    // A duration of -1 shows "0:00".
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");
                    // While playing, progressUpdater takes over and repeats itself every second.
                    if (audioService.isPlaying()) {
                        // Call updater in 1 second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the drag either way.
                        if (fromTouch && audioService != null) {
                            if (o())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Buttons follow the service's playing flag.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Reset path: disabled bar, zero times, "no track", no blink, and a redraw so rows
                // drop their playing state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                hideTrackTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void startRefreshAnimation() {
        // With the menu item present the spinner starts now; otherwise the request waits in
        // progressRefreshing for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressRefreshing = false;
        } else {
            progressRefreshing = true;
        }
    }

    /**
     * The pending flag is cleared even when no menu item exists.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null){
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRefreshing = false;
    }

    //region Audio Service Receiver
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Updates the seek bar and elapsed time once per second and re-posts itself only while
            // the service is playing and seekBar is set.
            if (audioService == null)
                return;

            if (seekBar != null) {
                int current = audioService.getPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTimeText(TimeFormatter.format(current));
                } else {
                    // A -1 position is passed to setProgress, which clamps it to the bar's range,
                    // and the label shows "0:00".
                    seekBar.setProgress(current);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    // Call updater in 1 second
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };


    /**
     * Applies AudioService broadcasts to the controls; every broadcast is ignored unless the
     * service plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This check also blocks error and text updates that refer to another playlist.
            if (!o())
                return;
            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                // Stopped resets progress and buttons, ends the blink, and clears the title unless
                // it already reads "no track".
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    hideTrackTitleBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText("");

                    break;
                // Paused shows the play button and starts the blinking elapsed time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkHelper != null)
                        blinkHelper.start();
                    break;
                // Playing refreshes the whole seek bar, which also restarts the one-second
                // updater.
                case Playing:
                    updateSeekBarAndTimes();

                    updatePlayPauseButtons(true);
                    hideTrackTitleBlink();

                    break;
                // Preparing shows the new track's title and the pause button with progress at
                // zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    hideTrackTitleBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so their playing markers match.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // Empty text shows "no track"; while stopped, non-empty text is replaced by ""
                // unless the title already reads "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                setTrackTitleText(nowPlayingText);
            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update for a track change
            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                // Error messages are shown in the title line.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitleText(errorMessage);
            }
        }
    }
    //endregion

    //region Audio Cache Service Receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }
    //endregion

    //region Set Ringtone Service Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone was set; nothing to update
            } else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed; nothing to update
            }
        }
    }
    //endregion

    //region Playlist Manager Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Playlist.RepeatMode newRepeat;
            Playlist.ShuffleMode newShuffle;

            // Applies playlist manager results: loaded and expanded playlists replace the list, a
            // failed load starts an expansion, and expansion errors stop the spinner.
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is reassigned, so it compares the service's playlist
                // with the old one; afterwards the comparison would use the new list.
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                newRepeat = getRepeatModeOrDefault();
                newShuffle = getShuffleModeOrDefault();
                // The manager hands the result over through its static slot; without a playlist
                // nothing changes.
                Playlist p = Audio622908_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;

                    // The current preference modes are applied before the sync, so the service
                    // receives the playlist with them.
                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved back through the manager.
                    savePlaylistToManager();

                    // The service also takes the new list when it had none, or played the previous
                    // version of it.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Controls are refreshed and the blink restarted if the service is paused on
                    // this list.
                    updateSeekBarAndTimes();

                    // If audio service is paused, keep track title flashing
                    if (audioService != null && o() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkHelper != null)
                            blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by a full expansion.
                loadPlaylistFromManager();
            } else if ("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as the loaded case but without saving, which the expansion request
                // already asked for.
                boolean replacePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                newRepeat = getRepeatModeOrDefault();
                newShuffle = getShuffleModeOrDefault();
                Playlist p = Audio622908_PlaylistManager.getLoadedPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = newRepeat;
                    playlist.shuffleMode = newShuffle;

                    syncPlaylistWithService(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update once the playlist is saved
            } else if ("com.mivorio.dev731714.app796862.Audio622908.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner; a missing STATUS extra is ignored, and
                // any name not in PlaylistStatus makes valueOf throw.
                String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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
    //endregion

    //region Cache Sync Task
    final static class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be assigned before execute; doInBackground reads its playlist and services without
         * a null check.
         */
        Audio622908 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // True when any cache record changed, so onPostExecute knows to redraw the list.
            Boolean updated = false;
            // Works only with both a playlist and a bound cache service.
            if (activity.playlist != null && activity.audioCacheService != null) {
                AudioCacheService cacheService = activity.audioCacheService;
                boolean currentTrack, working;
                AudioItem nowPlaying;
                // The first flag gates the file-existence checks, the second gates starting queued
                // downloads.
                boolean haveNetwork = NetworkState.isStorageAvailable();
                boolean haveWifi = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, AudioItem.empty() is used as
                    // nowPlaying.
                    nowPlaying = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on each pass so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.url;
                            // Marks the row the service is playing, later used for its status.
                            currentTrack = trackItem.isSameAs(nowPlaying);

                            if (cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackUrl);
                                // A record flagged as cached whose file cannot be confirmed loses
                                // the flag; without the first flag no file counts as present.
                                if (cacheItem.cached) {
                                    boolean filesExist = false;
                                    if (haveNetwork && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        filesExist = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!filesExist) {
                                        cacheService.setItemFlag(trackUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED record not yet flagged gets the flag if its
                                    // file exists, otherwise it goes back to NONE. Example: file
                                    // present, flag set; file missing, state NONE.
                                    boolean filesExist = false;
                                    if (haveNetwork && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        filesExist = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (filesExist)
                                        cacheService.setItemFlag(trackUrl, true);
                                    else
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);

                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading when downloads are allowed, if
                                // downloadable and not a live stream.
                                if (haveWifi && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                                        cacheService.downloadFile(trackItem.url);
                                    }
                                } else {
                                    // A PLAYING or STREAMING record that is not the current track
                                    // of the service's playlist is set to STOPPED.
                                    working = state == CacheItem.CacheState.PLAYING ||
                                            state == CacheItem.CacheState.STREAMING;
                                    if (working && (!playlistIsCurrent || !currentTrack)) {
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track's record follows the service: streaming, playing
                            // or paused.
                            if (playlistIsCurrent && currentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                    else
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                                    updated = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; no playback states
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUrl = trackItem.url;

                            if (cacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = cacheService.getCacheItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean filesExist = false;
                                    if (haveNetwork && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        filesExist = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!filesExist) {
                                        cacheService.setItemFlag(trackUrl, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean filesExist = false;
                                    if (haveNetwork && cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                        filesExist = new File(cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (filesExist)
                                        cacheService.setItemFlag(trackUrl, true);
                                    else
                                        cacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                // We have a playlist but no CacheService...
            }
            // Returned to onPostExecute on the main thread.
            return updated;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled run or one with no changes leaves the list as it is.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    //endregion
}
