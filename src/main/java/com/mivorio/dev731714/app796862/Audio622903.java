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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the PlaylistAdapter rows, so every user action funnels into the
 * methods below.
 */
@SuppressWarnings("ConstantConditions")
public class Audio622903 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids: the progress dialog's onPrepareDialog starts the info fetch, and
     * showTrackInfo later swaps it for the result dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound-type request.
     */
    private static final int REQUEST_PERMISSION_TO_WRITE_SETTINGS = 50;
    /**
     * Request types double as the requestCode for requestPermissions, so
     * onRequestPermissionsResult can tell which sound type the storage grant was for; they are
     * also stored in pendingRequestType.
     */
    private static final int PERMISSION_FOR_RINGTONE = 1;
    private static final int PERMISSION_FOR_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_FOR_ALARM_SOUND = 3;
    /**
     * Context menu group ids select the action, while the menu item id carries the playlist
     * position of the row.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ALARM_SOUND = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    /**
     * These cache groups are handled in onContextItemSelected. onCreateItemContextMenu here adds only
     * groups 1 to 6.
     */
    private static final int GROUP_CACHE_QUEUE_URLS = 11;
    /**
     * Groups 12 to 19 follow the same scheme as group 11: the item id is the row position and
     * onContextItemSelected dispatches on the group.
     */
    private static final int GROUP_CACHE_DOWNLOAD_FILE = 12;
    private static final int GROUP_CACHE_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_CACHE_START_PLAYER = 14;
    private static final int GROUP_CACHE_NEW_LOCATION = 15;
    private static final int GROUP_CACHE_PAUSE_PLAYER = 16;
    private static final int GROUP_CACHE_STOP_PLAYER = 17;
    private static final int GROUP_CACHE_RESET_PLAYER = 18;
    private static final int GROUP_CACHE_DELETE_FILE_REFERENCE = 19;
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms; the maximum age passed to the playlist manager when
     * loading the saved playlist file.
     */
    private static final long MILLIS_IN_DAY = 86400000L;

    private static boolean enabledByDefault = true;
    /**
     * One shared checker for all instances, used by isParentReachable.
     */
    private static MivorioActivity.ActivityChecker helper = new MivorioActivity.ActivityChecker();

    private int toolbarColor;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name; it is -1 unless
     * changed elsewhere.
     */
    int themeIndex = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; it is saved across
     * recreation and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;

    /**
     * View references are looked up lazily; onStop drops trackTitleView and seekBar so they are
     * looked up again after the activity comes back.
     */
    private TextView trackTitleView;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Which sound type and which row a permission flow is for, held across the rationale dialog,
     * the settings screen and the permission prompt; -1 in both means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    /**
     * Assumed non-null after onCreate: several methods call recyclerView.getAdapter() without a
     * check.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Default tints until applyThemeColors replaces them; primaryColor marks active controls and
     * secondaryColor inactive indicators.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * The activity's list; onServiceConnected may swap in the service's equal instance, and
     * PlaylistManagerReceiver replaces it with the manager's loaded or expanded list.
     */
    private Playlist playlist;
    /**
     * Obtained from the binder in onServiceConnected and nulled in onDestroy; most methods treat
     * null as no playback.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connection; serviceBinding is set as soon as bindService is called,
     * so onStart does not bind twice and onStop unbinds even before the connection callback
     * arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Feature switches checked both when the context menu is built and again when an item is
     * chosen.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    private boolean showShareItem = true;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession loadTask;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Toggled on every blink tick; its value decides the visibility set on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on its thread; used to move dialog work
     * out of async-task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * One Toast is reused so a new message replaces the one showing instead of queuing behind it.
     */
    private Toast toast = null;

    /**
     * The refresh menu item whose action view is expanded to show progress; null when the menu has
     * no refresh item or is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * progressActive records that refresh progress must be shown once the menu exists;
     * needRefreshAction keeps the refresh item in the menu; playlistExpandable says the list comes
     * from the playlist manager rather than straight from resources.
     */
    private boolean progressActive;
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Item whose info is being fetched, set before the progress dialog opens and cleared when the
     * fetch ends or is cancelled; saved across recreation.
     */
    AudioItem gettingTrackInfo;
    TrackInfoTask trackInfoTask;

    /**
     * Row to play once list and service are ready, read from the launching intent on a fresh start
     * only; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Asks to play the first row once list and service are ready; set only on a fresh launch that
     * did not come from a notification.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Set when the activity is being recreated for a configuration change and cleared in onPause.
     */
    private boolean configurationChanging;

    /**
     * True while the track info result dialog is open; cleared by its OK button or by cancelling
     * it.
     */
    boolean showingTrackInfo;
    /**
     * Written by the stream info fetch's error callback off the main thread, hence volatile;
     * isDifferentFromLastHtml compares against it.
     */
    volatile String lastBadHtml;

    /**
     * Values shown by the track info dialog, kept in fields so onSaveInstanceState can carry them
     * across recreation and onPrepareDialog can refill a rebuilt dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored after the dialog's layout runs.
     */
    int trackInfoScrollY;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * On connection, takes the service, refreshes the transport bar, reconciles the activity's
     * list with the service's, runs any pending autoplay and repaints the mode icons.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder) {
            // The binder carries a reference to the service; the null checks below allow for get()
            // returning null.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if(audioService != null) {
                // A paused session on this same list resumes the blinking current time.
                if(isPlayingThisPlaylist()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if(playlist != null) {
                if(audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // The service already holds a non-empty list, which may belong to another
                    // screen.
                    boolean externalListInPlace = pl != null && pl.size() != 0;
                    if(externalListInPlace) {
                        // For an equal list, the activity adopts the service's instance so both
                        // share one current index and state, and the adapter is switched to it; a
                        // different list in the service is left alone.
                        if(playlist.isSameAs(pl)) {
                            playlist = pl;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.setPlaylist(pl);
                            }
                        }
                    } else {
                        // With no list in the service, this one is handed over without starting
                        // playback.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }
                    // Autoplay never restarts a session that is paused on this same list. Example:
                    // service paused on another list gives true; service paused on an equal list
                    // gives false; a stopped service always gives true.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit row wins over the first-row request. Both requests are used up
                    // whether or not playback starts, so a later reconnect does not replay them.
                    if(autoPlayTrack >= 0) {
                        if(canAutoPlay) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        if(canAutoPlay) {
                            playTrackAt(0);
                        }
                        autoPlayPending = false;
                    }
                }
            }
            // Repainted here because getShuffleMode and getRepeatMode may now read from the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Runs on every connection, including reconnects: the shared cache file name is passed
            // first, then the activity-named file is passed to mergeAndDelete.
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622903_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // loadTask is dropped with the connection.
            cacheBound = false;
            loadTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the pending visibility, then flips it, so the first tick after
            // start hides the time. stopBlinking forces it visible again but leaves blinkVisible
            // as it was.
            if(currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reschedules itself through the seek bar;
     * the chain ends on its own once playback stops or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    // The service reports -1 when it has no position; the label then reads 0:00.
                    if(currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduling only while playing means a pause or stop ends polling;
                    // refreshPlaybackUi starts a new chain.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for a row. Example: title "Song", artist "A", year "1999", no album gives
     * "Song (A, 1999)", plus " " and the URL if the item has a shareable URL. With no title only
     * the URL is used and no details are added; a null item gives "".
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if(item != null) {
            String trackTitle = item.title;
            if(trackTitle == null || trackTitle.length() <= 0) {
                if(item.url != null && item.url.length() > 0) {
                    title = item.url;
                }
            } else {
                title = trackTitle;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if(hasArtist) {
                        title += artist;
                        if(hasAlbum) {
                            title += ", " + album;
                        }
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasAlbum) {
                        title += album;
                        if(hasYear) {
                            title += ", " + year;
                        }
                    } else if(hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The shareable URL is appended only in the titled branch; an untitled item
                // already uses its URL as the whole text.
                if(item.hasShareableUrl()) {
                    if(title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            }
        }
        // Non-empty text is wrapped in listening_to; a null item gives an empty title.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Stores the pending request, then makes sure WRITE_EXTERNAL_STORAGE is granted before
     * setAsSoundType runs. If missing, the request is either explained first or requested
     * directly, with the request type as requestCode so onRequestPermissionsResult resumes it; if
     * granted, the sound is set now.
     */
    private void applyWhenStorageAllowed(int requestType, int requestItem) {
        pendingRequestType = requestType;
        pendingRequestItem = requestItem;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing never ask
            // again; the request then waits for the user to agree in the dialog.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int btn) {
                        switch(btn) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still holds requestType here, set at the top
                                // of the method.
                                ActivityCompat.requestPermissions(Audio622903.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            default:
                                // Cancel, or closing the dialog by back or outside touch, drops
                                // the pending request.
                                pendingRequestType = -1;
                                pendingRequestItem = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // An unknown request type sets nothing but still clears the pending fields.
            switch (requestType) {
                case PERMISSION_FOR_RINGTONE:
                    setAsSoundType(requestItem, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_FOR_NOTIFICATION_SOUND:
                    setAsSoundType(requestItem, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_FOR_ALARM_SOUND:
                    setAsSoundType(requestItem, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering expandPlaylist. onCreate
     * passes 0 instead of one day while track info is open or being fetched.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.action.LOAD", null, this, Audio622903_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622903_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Called from the async tasks' callbacks, so the fields are cleared at once but the dialog
     * work is posted to handler: it removes the progress dialog, fills the trackInfo fields and
     * opens the result dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        trackInfoTask = null;
        gettingTrackInfo = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String shoutCast;
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    // TrackInfo2.empty() is compared by reference, the same instance passed in
                    // when there is no stream data.
                    if(info != null && info != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");
                        String trackTitle;
                        // The stream's song title follows a blank line. Example: item "Radio X",
                        // song "Tune" gives "Radio X", an empty line, then "Tune".
                        if(info.getSongTitle().length() > 0) {
                            trackTitle = item.title + nl + nl + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        trackInfoTitle = trackTitle;
                        // A non-zero status selects the online label. The listener counts
                        // and bitrate follow, one per line.
                        int strId = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        shoutCast = getString(strId)
                                + nl + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + nl + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + nl + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + nl + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutCast = "";
                    }
                    trackInfoShoutcast = shoutCast;
                    // Artist, album and year come from the tags of an asset or a file; without
                    // tags onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastHtml(item.url);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the current drawable with primaryColor; SEQUENTIAL and any other mode
     * restore the shuffle drawable in secondaryColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            switch(shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, saves it as
     * PLAYLIST_MODE, repaints the icon and shows the toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if(audioService != null) {
            pl = audioService.getPlaylist();
        }
        if(pl != null) {
            pl.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the activity's
                // list, so when both lists already share one order, as after onServiceConnected
                // adopts the service's instance, the new order is not overwritten by a second
                // shuffle.
                boolean differentPlaylists = true;
                if(playlist != null) {
                    differentPlaylists = !pl.hasSameOrder(playlist);
                }
                if(differentPlaylists) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            switch(repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int accentFrom = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentFrom);
                    repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * The service gets the mode through its setter and the activity's list through its field, then
     * the mode is saved as REPEAT_MODE, so getRepeatMode returns it from preferences afterwards.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which switches on the button constant; back or an outside
     * touch goes to cancelListener instead.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener btnListener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, btnListener).setNegativeButton(android.R.string.cancel, btnListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says active and the
     * service holds this list, play otherwise.
     */
    private void updatePlayPauseButtons(boolean active) {
        boolean playing = active && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null always gives false.
     * onPrepareDialog passes a stream URL and skips the fetch when this returns false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean different = false;
        if(html != null && !html.equals(lastBadHtml)) {
            different = true;
        }
        return different;
    }

    /**
     * Stores the pending request and, if the user agrees, opens the system write-settings screen
     * for this package; onActivityResult continues with the storage step once the permission is
     * granted.
     */
    private void requestWriteSettingsThen(int requestType, int itemPos) {
        pendingRequestType = requestType;
        pendingRequestItem = itemPos;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, REQUEST_PERMISSION_TO_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingRequestItem = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while carrying over the service's current track and state.
     * If the service holds a list other than the activity's and newPlaylist is not the same list
     * either, the method returns and the service keeps its list. With no list in the service,
     * newPlaylist is just handed over.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.checkConsistency();
                if(!current.matches((Object) playlist)) {
                    if(!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // keep the track the service is playing selected in the new playlist
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if(item != null) {
                            index = newPlaylist.indexOf(item);
                            if(index == -1) {
                                index = newPlaylist.indexOfUri(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 leaves newPlaylist's own current index unchanged.
                    if(newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied so rows show whether the service is playing, paused or
                // stopped.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the shared Toast is created on first use and then only
     * retexted.
     */
    private void showToast(String msg) {
        if(msg != null && msg.length() > 0) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * With themeColor -1 the primary tint is the toolbar theme's text color, and stays at its
     * default if the theme attribute resolves to 0. The secondary tint is derived from the primary
     * through the toolbar theme, or equals it. Buttons and time labels get the primary tint;
     * shuffle and repeat indicators get the secondary one.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(tid != 0) {
                Context tc = ThemeUtils.createThemedContext(this, tid);
                themeColor = ThemeUtils.getTextColor(tc);
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }
        secondaryColor = primaryColor;
        int tid = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(tid != 0) {
            Context tc = ThemeUtils.createThemedContext(this, tid);
            int blendedColor = ThemeUtils.getSecondaryTextColor(tc, primaryColor);
            secondaryColor = blendedColor;
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if(textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for ringtones a phone radio; each failure shows a long toast. Otherwise
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSoundType(int itemPos, int rType) {
        if(isStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemPos)) {
                    item = playlist.getItem(itemPos);
                }
                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(rType)), Toast.LENGTH_LONG).show();
                    } else if(!hasPhoneService() && rType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", rType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(rType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes itemPos current, then, if both the adapter item and the service exist, gives the
     * service this list and sends a play intent with TRACK_INDEX through startService. The title
     * view is dropped so it is looked up again; the service is bound if needed, otherwise the
     * transport bar is refreshed.
     */
    private void playTrackAt(int itemPos) {
        if(playlist != null) {
            playlist.setCurrentIndex(itemPos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = (AudioItem) adapter.getItem(itemPos);
        }
        if(item != null) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", itemPos);
                // startService keeps playback running on its own, independent of the binding that
                // onStop releases.
                startService(intent);
                trackTitleView = null;
                if(!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Gives "audio_event": "Audio" lowercased plus "_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int rType) {
        int rLabel;
        switch(rType) {
            case RingtoneManager.TYPE_RINGTONE:
                rLabel = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                rLabel = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                rLabel = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + rType);
        }
        return getString(rLabel);
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons see the new text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
           trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Registers a playlist built with the current modes and this class's name as id (the same id
     * onCreate uses) as the manager's current list, then asks the manager to fill it from the four
     * resource arrays and save it to the JSON file. Refresh progress shows until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622903_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622903/playlist_24";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio622903_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622903_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622903_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622903_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622903_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622903_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Binds the playlist to the list and then decides on pending autoplay. Autoplay runs only if
     * the service is stopped, or is paused on a different playlist. Either way the request is used
     * up. If the playlist or the service is still missing, the request is kept for
     * onServiceConnected.
     */
    private void refreshList() {
        // Without a list view nothing happens, not even autoplay.
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            // The adapter is created once; later calls only swap its playlist so the list keeps
            // its view state.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622903));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls back to the row saved by saveListPosition, or row 0.
        restoreListPosition();
        if(playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                // Using the explicit row also clears autoPlayPending at the end, so the first row
                // is not played later.
                autoPlayTrack = -1;
            } else if(autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences named after the activity type; they hold PLAYLIST_MODE and REPEAT_MODE, apart
     * from the per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The saved value wins. Since loadSavedRepeatMode defaults to OFF, the playlist and service
     * fallbacks run only if no preferences object is returned, so a user who never chose a mode
     * gets OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if(repeatMode == null) {
            if(playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if(audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, with SEQUENTIAL when nothing was saved, then the
     * playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if(shuffleMode == null) {
            if(playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode constant
     * name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPrefs();
        if(prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Reads listIndex from the activity's own preferences file, 0 when never saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int lastIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(lastIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION (-1, no such row) stored as 0, plus the
     * player state and current track of the list; commit writes synchronously.
     */
    private void saveListPosition() {
        if(layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Looks up the seek bar if needed, then shows position 0 and "0:00".
     */
    private void resetProgress() {
        if(seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Only compares lists: true whether the service is playing, paused or stopped, as long as its
     * list is the same as the activity's.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Below API 23 (M) writing system settings needs no runtime grant, so true; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean allows = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allows = Settings.System.canWrite(this);
        }
        return allows;
    }

    /**
     * False only when TelephonyManager reports PHONE_TYPE_NONE; a missing manager counts as having
     * a phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null) {
            hasService = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    private void startBlinking() {
        if(blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Only the fully mounted state counts; a read-only mount gives false.
     */
    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Expands the refresh item's action view to show progress. With no menu yet, progressActive is
     * set so onCreateOptionsMenu shows it later; once shown, progressActive is false again.
     */
    private void showRefreshItem() {
        boolean pending;
        if(refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // the refresh item is not created yet; show progress once it is
            pending = true;
        }
        progressActive = pending;
    }

    /**
     * Collapses the progress view if there is one and drops any deferred request.
     */
    private void hideRefreshItem() {
        if(refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressActive = false;
    }

    /**
     * The seek bar is looked up on every call because onStop drops it. When the service holds this
     * list the bar is enabled and, if prepared, filled from the service; otherwise everything is
     * reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null) {
            if(audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet, no text was set, or
                    // the placeholder is showing, so error messages and other set titles stay.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPos = audioService.getPosition();
                    if(currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(TimeFormatter.format(currentPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if(audioService.isPlaying()) {
                        // Starts a new progressUpdater chain, which ends when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Not prepared yet: the bar stays enabled at 0 until a later refresh sets max
                    // and position.
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser filters out the setProgress calls made by the poller and
                        // broadcasts; the list check runs again at drag time because the service
                        // may have switched lists since the listener was set.
                        if(fromUser && audioService != null) {
                            if(isPlayingThisPlaylist()) {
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
                // A prepared but paused service reports not playing, so the play button shows.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the activity's list as the manager's current list before asking it to write the
     * JSON file; the PLAYLIST_SAVED broadcast needs no handling.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.action.SAVE", null, this, Audio622903_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622903_playlist.json");
        Audio622903_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the timer and leaves the time visible; nothing happens until currentTimeView has been
     * looked up.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The path is relative to the cache and resolved by the cache service; null, empty, or no
     * bound service gives false.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other row starts
     * playing.
     */
    @Override
    public final void onItemClick(int itemPos) {
        if(itemPos < 0) {
            return;
        }
        playTrackAt(itemPos);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: item id is the row position and the group picks the action. Invalid
     * rows give no items; the track info entry needs a real item and the ringtone entry needs a
     * phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemPos) {
        if(playlist == null) {
            return;
        }
        if(!playlist.isValidIndex(itemPos)) {
            return;
        }
        AudioItem item = playlist.getItem(itemPos);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_TRACK_INFO, itemPos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if(allowRingtone && hasPhoneService()) {
            menu.add(GROUP_RINGTONE, itemPos, 0, R.string.audio_context_menu_ringtone);
        }
        if(allowNotificationSound) {
            menu.add(GROUP_NOTIFICATION_SOUND, itemPos, 0, R.string.audio_context_menu_notification_sound);
        }
        if(allowAlarmSound) {
            menu.add(GROUP_ALARM_SOUND, itemPos, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(allowShare) {
            menu.add(GROUP_SHARE, itemPos, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622903_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen: if the grant is now present and a request is pending,
     * the storage step follows; otherwise the request is dropped. The permission request codes
     * never reach this method, so only REQUEST_PERMISSION_TO_WRITE_SETTINGS is handled.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(requestCode) {
            case REQUEST_PERMISSION_TO_WRITE_SETTINGS:
                if(canWriteSettings()) {
                    if(pendingRequestType != -1 && pendingRequestItem != -1) {
                        applyWhenStorageAllowed(pendingRequestType, pendingRequestItem);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            switch(view.getId()) {
                case R.id.play:
                    if(audioService != null) {
                        // Play hands this list to the service and starts its current row, or row 0
                        // without a list, with player type 0.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if(audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // While the service plays this list, previous and next are sent to it;
                    // otherwise only the list's current row moves and the rows are redrawn,
                    // without starting playback.
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if(playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between the two modes based on the saved mode, not on the playlist's
                    // field.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for
                    // each.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch(repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        // The item id is the playlist position set in onCreateItemContextMenu. -1 and unknown groups go
        // to the superclass.
        int itemPos = menuItem.getItemId();
        if(itemPos != -1) {
            int groupId = menuItem.getGroupId();
            switch(groupId) {
                // Each sound type first needs the write-settings grant, then the storage
                // permission, before setAsSoundType runs; either step may leave the request
                // pending for a later callback.
                case GROUP_RINGTONE:
                    if(allowRingtone) {
                        if(canWriteSettings()) {
                            applyWhenStorageAllowed(PERMISSION_FOR_RINGTONE, itemPos);
                        } else {
                            requestWriteSettingsThen(PERMISSION_FOR_RINGTONE, itemPos);
                        }
                    }
                    break;
                case GROUP_NOTIFICATION_SOUND:
                    if(allowNotificationSound) {
                        if(canWriteSettings()) {
                            applyWhenStorageAllowed(PERMISSION_FOR_NOTIFICATION_SOUND, itemPos);
                        } else {
                            requestWriteSettingsThen(PERMISSION_FOR_NOTIFICATION_SOUND, itemPos);
                        }
                    }
                    break;
                case GROUP_ALARM_SOUND:
                    if(allowAlarmSound) {
                        if(canWriteSettings()) {
                            applyWhenStorageAllowed(PERMISSION_FOR_ALARM_SOUND, itemPos);
                        } else {
                            requestWriteSettingsThen(PERMISSION_FOR_ALARM_SOUND, itemPos);
                        }
                    }
                    break;
                // Shares describeTrack's text as plain text, or "listening to" the app name when
                // that text is empty; missing list or item shows a toast instead.
                case GROUP_SHARE:
                    if(allowShare) {
                        Intent shareIntent = null;
                        if(playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemPos);
                            if(audioItem != null) {
                                String text = describeTrack(audioItem);
                                if(text.length() == 0) {
                                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if(shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Records the item and opens the progress dialog, whose onPrepareDialog starts the
                // fetch matching the track type.
                case GROUP_TRACK_INFO:
                    if(playlist != null) {
                        item = playlist.getItem(itemPos);
                        if(item != null) {
                            gettingTrackInfo = item;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    break;
                // Queues a cacheable, non-live track for download with autoplay. The play intent
                // is wrapped in a PendingIntent for the cache service to fire later; it carries
                // the list id, the manager prefix, the title and a second PendingIntent that
                // reloads the saved playlist file.
                case GROUP_CACHE_QUEUE_URLS: {
                    if(playlist != null) {
                        item = playlist.getItem(itemPos);
                        if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            PendingIntent autoplayIntent;
                            // Separate request codes keep the two PendingIntents distinct;
                            // PendingIntents with equal intents and the same request code would be
                            // treated as one.
                            int requestCode = IdGenerator.next();
                            Playlist pl = playlist;
                            String title = item.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", itemPos);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                            if(pl != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", pl.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622903_PlaylistManager.getActionPrefix());
                            if(title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio622903_PlaylistManager.createLoadIntent(this, "Audio622903_playlist.json");
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if(autoplayIntent != null) {
                                // The bound cache service is called directly; when it is not
                                // bound, the same request goes out as a DOWNLOAD intent with the
                                // autoplay extras.
                                if(audioCacheService != null) {
                                    audioCacheService.queueDownload(item.url, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item.url);
                                    intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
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
                // Downloads a cacheable, non-live track without autoplay, directly when the cache
                // service is bound or through a DOWNLOAD intent otherwise.
                case GROUP_CACHE_DOWNLOAD_FILE: {
                    if(playlist != null) {
                        item = playlist.getItem(itemPos);
                        if(item != null && item.isDownloadable() && !item.trackType.isLiveStream()) {
                            if(audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item.url);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(item.url);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; otherwise nothing happens.
                case GROUP_CACHE_CANCEL_DOWNLOAD:
                    if(playlist != null && audioCacheService != null) {
                        item = playlist.getItem(itemPos);
                        if(item != null) {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                // Both groups just play the row.
                case GROUP_CACHE_START_PLAYER:
                case GROUP_CACHE_NEW_LOCATION:
                    playTrackAt(itemPos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pauses only when the row is the service's current track of this same list; other
                // rows are ignored.
                case GROUP_CACHE_PAUSE_PLAYER: {
                    if(audioService != null && playlist != null) {
                        boolean pausing = false;
                        if(playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPos)) {
                            pausing = true;
                        }
                        if(pausing) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stops only when the row is the service's current track of this same list,
                // matching the pause case.
                case GROUP_CACHE_STOP_PLAYER: {
                    if(audioService != null && playlist != null) {
                        boolean stopping = false;
                        if(playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPos)) {
                            stopping = true;
                        }
                        if(stopping) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // For the service's current track the player seeks to 0 and the stored cache
                // progress is zeroed; for any other row only the stored progress is zeroed, which
                // needs the cache service. Rows are redrawn when something changed.
                case GROUP_CACHE_RESET_PLAYER: {
                    if(audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        if(playlist.isSameAs(audioService.getPlaylist())
                                && playlist.isCurrentIndex(itemPos)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if(audioCacheService != null) {
                                audioCacheService.updateProgress(playlist.getUrl(itemPos), 0);
                            }
                            needsRefresh = true;
                        } else if(audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(itemPos), 0);
                            needsRefresh = true;
                        }
                        if(needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Deletes the cached copy, directly through the bound cache service or with a
                // DELETE intent otherwise.
                case GROUP_CACHE_DELETE_FILE_REFERENCE: {
                    if(playlist != null) {
                        item = playlist.getItem(itemPos);
                        if(item != null) {
                            if(audioCacheService == null) {
                                Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", item.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(item.url);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        ViewStub viewStub;
        View layout;
        // Local broadcasts from the services and the playlist manager reach the receivers
        // registered in onStart through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622903_activity_title);
        // Inflates the transport bar into its stub; with NO_ID (-1) the inflated view keeps the id
        // from its layout.
        viewStub = (ViewStub) findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            layout = viewStub.inflate();
            if(layout == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play, pause, previous, next, shuffle and repeat all route to onClick.
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageBtn = (ImageButton) findViewById(R.id.prev);
        if(imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.next);
        if(imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        imageBtn = (ImageButton) findViewById(R.id.indicator_repeat);
        if(imageBtn != null) {
            imageBtn.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoActive = false;
        // Restores the track info state; trackInfoActive is true when the dialog was open or a
        // fetch was still running, which later changes the playlist load age to 0.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoActive = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(gettingTrackInfo != null) {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        Intent incomingIntent = getIntent();
        if(incomingIntent != null) {
            // The autoplay row is read only on a fresh start, so a rotation does not replay it.
            autoPlayTrack = savedInstanceState == null ? incomingIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = incomingIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh launch from the notification does not auto play; the user returns to a running
        // session.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is idle: an expandable list is loaded from the saved file with a
        // one-day maximum age (0 while track info is active) and arrives by broadcast; otherwise
        // the list is built from the resource arrays now and shown at once.
        if(!Audio622903_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622903_track_types,
                    R.array.Audio622903_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                long maxCacheAgeMilli;
                if(!showingTrackInfo && !trackInfoActive) {
                    maxCacheAgeMilli = MILLIS_IN_DAY;
                } else {
                    maxCacheAgeMilli = 0;
                }
                loadPlaylistFile(maxCacheAgeMilli);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622903/playlist_24";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio622903_track_files,
                        R.array.Audio622903_track_titles,
                        R.array.Audio622903_track_descriptions,
                        R.array.Audio622903_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            // The manager is busy, so its result arrives by broadcast; the flags are recomputed
            // only on a fresh start, since otherwise they were restored above, and progress shows
            // while it is expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622903_track_types,
                        R.array.Audio622903_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio622903_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        // Volume keys then adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            lastRotation = display.getRotation();
        }
        // -1 means the tints come from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyThemeColors(-1);
    }

    /**
     * The result dialog is inflated once and its view kept in trackInfoView, so onPrepareDialog
     * can fill it each time it opens; OK or cancel clear showingTrackInfo. The progress dialog is
     * indeterminate and cancelling it stops the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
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
            case DIALOG_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // gettingTrackInfo is cleared too, so onSaveInstanceState does not carry a
                        // cancelled fetch into a new instance.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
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

    /**
     * Shows share as an always-visible action when allowed. The refresh item stays only when the
     * list needs expanding, and deferred progress is shown once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(showShareItem) {
            item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(progressActive) {
                showRefreshItem();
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
     * Cancels any fetch, drops the service reference, stops blinking and releases the cache
     * service bound in onCreate.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    /**
     * handled decides whether the item also goes to super; when it stays false, super's result is
     * returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;
        switch(menuItem.getItemId()) {
            // The shuffle items leave handled false, so after the mode changes the item also
            // reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // The repeat items do nothing without a list and then fall through to super.
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Saves the scroll position before expanding so refreshList restores it when the new
            // list arrives.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                String text = "";
                // Prefers the service's now-playing text (skipping the placeholder) plus a
                // shareable URL; without a prepared service the current list row is described; the
                // app name is the last fallback.
                if(audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if(trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null && item.hasShareableUrl()) {
                        if(text.length() > 0) {
                            text += " ";
                        }
                        text += item.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeTrack(playlist.getCurrentItem());
                }
                if(text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, themeIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                break;
            case R.id.stop:
                if(audioService != null) {
                    Intent iServiceStop = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(iServiceStop);
                }
                handled = true;
                break;
        }
        if(!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    /**
     * The list position is saved every time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        configurationChanging = false;
    }

    /**
     * Fills the result dialog from the trackInfo fields, and for the progress dialog starts the
     * fetch matching the track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // For each of artist, album, year, listener data and description, the heading,
                // rule and text are shown only when the value is non-empty and hidden otherwise; a
                // missing title shows track_has_no_title.
                if(showingTrackInfo) {
                    if(trackInfoView != null) {
                        TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if(tv != null) {
                            tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                    : getString(R.string.track_has_no_title));
                        }
                        View view;
                        TextView tvArtist;
                        view = trackInfoView.findViewById(R.id.artist_heading);
                        View view2 = trackInfoView.findViewById(R.id.artist_line);
                        tvArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if(tvArtist != null) {
                                tvArtist.setText(trackInfoArtist);
                                tvArtist.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if(tvArtist != null) {
                                tvArtist.setVisibility(View.GONE);
                            }
                        }
                        TextView tvAlbum;
                        view = trackInfoView.findViewById(R.id.album_heading);
                        view2 = trackInfoView.findViewById(R.id.album_line);
                        tvAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if(tvAlbum != null) {
                                tvAlbum.setText(trackInfoAlbum);
                                tvAlbum.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if(tvAlbum != null) {
                                tvAlbum.setVisibility(View.GONE);
                            }
                        }
                        TextView tvYear;
                        view = trackInfoView.findViewById(R.id.year_heading);
                        view2 = trackInfoView.findViewById(R.id.year_line);
                        tvYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if(trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if(tvYear != null) {
                                tvYear.setText(trackInfoYear);
                                tvYear.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if(tvYear != null) {
                                tvYear.setVisibility(View.GONE);
                            }
                        }
                        TextView tvShoutcast;
                        view = trackInfoView.findViewById(R.id.shoutcast_heading);
                        view2 = trackInfoView.findViewById(R.id.shoutcast_line);
                        tvShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if(tvShoutcast != null) {
                                tvShoutcast.setText(trackInfoShoutcast);
                                tvShoutcast.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if(view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if(tvShoutcast != null) {
                                tvShoutcast.setVisibility(View.GONE);
                            }
                        }
                        TextView tvDescription;
                        view = trackInfoView.findViewById(R.id.description_heading);
                        view2 = trackInfoView.findViewById(R.id.description_line);
                        tvDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(view != null) {
                                view.setVisibility(View.VISIBLE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.VISIBLE);
                            }
                            if(tvDescription != null) {
                                tvDescription.setText(trackInfoDescription);
                                tvDescription.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog lays out the
                                // new text; an earlier scroll would be clamped to the old content
                                // height.
                                final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if(scrollview != null) {
                                    scrollview.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollview.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if(view != null) {
                                view.setVisibility(View.GONE);
                            }
                            if(view2 != null) {
                                view2.setVisibility(View.GONE);
                            }
                            if(tvDescription != null) {
                                tvDescription.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            // Live streams use StreamInfoTask unless isDifferentFromLastHtml says the URL matches
            // the recorded error value, in which case empty info is shown; assets use
            // AssetInfoTask and other tracks UrlInfoTask. Every path ends in showTrackInfo or in
            // removing the progress dialog.
            case DIALOG_TRACK_INFO_PROGRESS: {
                final AudioItem item = gettingTrackInfo;
                if(item != null) {
                    if(item.trackType.isLiveStream()) {
                        // a stream whose info already failed is shown without querying it again
                        if(isDifferentFromLastHtml(item.url)) {
                            gettingTrackInfo = item;
                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info != null ? info : TrackInfo2.empty(), null);
                                }

                                // Called on the fetch's thread; onResult(null) follows and shows the empty info
                                @Override
                                public void onError(String html, int code) {
                                    lastBadHtml = html;
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        gettingTrackInfo = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                showTrackInfo(item, TrackInfo2.empty(), tags);
                            }
                        };
                        if(item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String filename = item.url;
                                // Example: folder "Audio622903/playlist_24" and url "a.mp3" give
                                // "Audio622903/playlist_24/a.mp3"; a null or empty folder leaves
                                // just "a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : "Audio622903/playlist_24";
                                String path = assetFolder != null && !"".equals(assetFolder) ? assetFolder + "/" + filename : filename;
                                // openFd throws IOException when the asset cannot be opened as a
                                // file descriptor.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                // On failure the fetch state is cleared and the progress dialog
                                // removed after this prepare call returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                if(handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed right after it is
                    // prepared.
                    if(handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem innerItem;
        MenuItem item;
        SubMenu submenu;
        item = menu.findItem(R.id.shuffle_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                innerItem = submenu.findItem(itemId);
                if(innerItem != null) {
                    innerItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if(item != null) {
            submenu = item.getSubMenu();
            if(submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                innerItem = submenu.findItem(itemId);
                if(innerItem != null) {
                    innerItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound type stored by applyWhenStorageAllowed; on a grant,
     * pendingRequestItem picks the row. The pending fields are cleared for every code, including
     * denials and codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case PERMISSION_FOR_RINGTONE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_FOR_NOTIFICATION_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_FOR_ALARM_SOUND: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    /**
     * When the list comes from the manager, repeats its last step: EXPANDED expands again, SAVED
     * reloads the file with a one-day maximum age, any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio622903_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFile(MILLIS_IN_DAY);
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

    /**
     * Marks that the activity is being recreated for a configuration change.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror those read in onCreate. The scroll offset is captured only while the result
     * dialog is open and its view exists.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(gettingTrackInfo != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressActive);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds AudioService unless already bound or binding, registers the
     * three local receivers once each, then refreshes the transport bar.
     */
    @Override
    public void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding) {
            // Set before bindService so onStop unbinds even if onServiceConnected has not arrived
            // yet.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if(setRingtoneReceiver == null) {
            IntentFilter filterRingtone = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filterRingtone.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filterRingtone.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filterRingtone);
            }
        }

        if(playlistReceiver == null) {
            IntentFilter filterPlaylist = new IntentFilter("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterPlaylist.addAction("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterPlaylist.addAction("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterPlaylist.addAction("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterPlaylist.addAction("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.ERROR");
            filterPlaylist.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filterPlaylist);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Saves the manager list unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds the service, unregisters the receivers, drops cached views and hides refresh
     * progress; onStart redoes the binding and registration.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(playlistExpandable && !Audio622903_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if(serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * A color of -1 leaves the transport bar's background unchanged; the tints are reapplied from
     * themeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int themeColor) {
        if(color != -1) {
            toolbarColor = color;
            LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(llMusicControls != null) {
                llMusicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives RINGTONE_SET and ERROR from SetRingtoneService; neither action changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current list, reapply the saved modes, hand it to
     * the service and refresh the rows and icons. LOADED also saves and refreshes playback, while
     * EXPANDED hides progress. NOT_LOADED starts an expansion; an ERROR_EXPANDING status hides
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service has no list or holds the previous version of this
                // list.
                boolean externalListInPlace = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio622903_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The list is written back to the file right after loading.
                    savePlaylistFile();
                    if(externalListInPlace) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    if(audioService != null) {
                        if(isPlayingThisPlaylist()) {
                            if(audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean externalListInPlace = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio622903_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(externalListInPlace) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshItem();
            } else if("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev731714.app796862.Audio622903.PlaylistManager.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if(msg != null) {
                    // valueOf throws IllegalArgumentException if the STATUS extra is not a
                    // PlaylistStatus name.
                    PlaylistStatus ps = PlaylistStatus.valueOf(msg);
                    switch(ps) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives nothing: onReceive has an empty body and this class is not registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast while the service holds another list. State changes set the buttons,
     * blinking and title and redraw rows; position changes move the seek bar; text changes set the
     * title; ERROR shows its message as the title; TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is null or not a PlaybackState name.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop a real title is cleared, while the no_track placeholder
                        // stays.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; a non-empty text that arrives while stopped
                // with a real title showing clears the title instead.
                if(text != null && text.length() != 0) {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // True only for ERROR.
            if(!"com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if(errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Outer activity whose list and services are read; it must be set before execute, since
         * the task has no constructor for it.
         */
        Audio622903 activity;

        /**
         * Walks every track of the activity's list and reconciles its cache entry with the files
         * on storage and, when the service is bound, with the player. Returns true when any entry
         * was changed; the loop stops early on cancel. Without a list or a bound cache service it
         * returns false.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list the comparison uses AudioItem.empty();
                    // every later use of isCurrent is combined with samePlaylist.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String url = track.url;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached flag is cleared when storage is unavailable or the file
                                // is gone.
                                if(cacheItem.cached) {
                                    if(!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads are started only when NetworkState allows
                                // downloading, and only for cacheable tracks that are not live
                                // streams.
                                if(downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.url);
                                    }
                                } else if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the player; a stopped player leaves it unchanged.
                            if(samePlaylist && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newStatus;
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if(!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemStatus(url, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only the file checks run: cached flags are verified and
                    // DOWNLOADED entries flagged or reset, with other entries skipped.
                    int size = activity.playlist.size();
                    for(int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null) {
                            String url = track.url;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached) {
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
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
            } else if(activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the task ran to completion and changed something; the Boolean
         * comes from autoboxing the value doInBackground returned.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
