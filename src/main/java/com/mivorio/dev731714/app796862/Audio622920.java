/*
 * Runs a playlist screen for audio tracks: it builds or loads a Playlist, shows it in a
 * RecyclerView, and drives playback through a bound AudioService and downloads through a bound
 * AudioCacheService. The cache service is bound in onCreate and released in onDestroy, while the
 * player service and three local broadcast receivers are bound and registered in onStart and
 * released in onStop. Buttons, row taps and context menu choices mostly send intents to the
 * services, and the services report back through broadcasts that update the seek bar, the title
 * and the rows. Expandable playlists are loaded, expanded and saved by a separate playlist manager
 * service, whose broadcasts replace this screen's playlist and sync it into the player service.
 * Repeat and shuffle modes are stored in shared preferences and copied onto both the shown
 * playlist and the service's playlist.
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
 * Acts as its own click listener for the control buttons and as the item click and context menu
 * listener for the PlaylistAdapter rows. All three kinds of user input therefore arrive in methods
 * of this class.
 */
public class Audio622920 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sEnabled = true;
    private int toolbarColor;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ActivityChecker sActivityHelper
            = new MivorioActivity.ActivityChecker();
    /**
     * Passed to AppInfo.getAppName to build the fallback share message, used when neither the
     * service nor the chosen track yields any text.
     */
    int stationIndex = -1; // Used for Share text
    /**
     * Last text written by setTrackTitle. It is saved in onSaveInstanceState and compared against
     * the no_track string to decide whether a title should be refreshed or blanked.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected. Until binding finishes it is null, so callers
     * check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Remember which set-as-sound request (ringtone, notification or alarm) and which list row
     * wait for a permission answer. pendingSoundType holds the row position passed from the
     * context menu. Both are -1 when nothing is pending, and each permission path resets them once
     * it finishes or is declined.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the toast already on screen
     * instead of creating another toast.
     */
    private Toast toast = null;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These values serve both as runtime permission request codes and as pendingRequestCode
     * values. onRequestPermissionsResult and handleStoragePermission map them back to
     * RingtoneManager sound types.
     */
    private static final int REQUEST_SOUND_RINGTONE = 1;
    private static final int REQUEST_SOUND_NOTIFICATION = 2;
    private static final int REQUEST_SOUND_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks for it to resume
     * a pending set-as-sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_FOR_METADATA = 3;

    /**
     * applyToolbarColors may replace both colors, from the toolbar theme or from the swatch. Until
     * then, indicators and controls use these initial values.
     */
    private int colorPrimary = -536870913;
    private int accentColor = -536870913;

    /**
     * serviceBinding is set as soon as bindService is requested, and serviceBound once the
     * connection arrives. onStart checks both so it never binds twice, and onStop unbinds if
     * either is set and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate which context menu entries appear and which choices onContextItemSelected acts on. All
     * start as true here.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Flipped on every blink tick, so the current time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created during construction on the main thread, so it posts to that thread's looper. Task
     * callbacks use it to do UI work in showTrackInfo.
     */
    private final Handler handler = new Handler();

    private int lastRotation = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a running refresh pass does not continue after the
     * screen stops.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Inflated once when the info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * State of the track info dialog. showTrackInfo fills these fields, they are saved and
     * restored with the instance state, and onPrepareDialog turns them into shown or hidden
     * sections. The dialog's OK button and cancel clear showingTrackInfo.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the wait dialog shows. It is saved across recreation
     * so onCreate knows a fetch was under way. It is cleared when the result is shown or the wait
     * is cancelled with a running task.
     */
    AudioItem pendingInfoItem;
    /**
     * Kept so that cancelling the wait dialog can cancel the running lookup.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared in isNewMetadata: a live stream whose url equals this value skips the network
     * lookup, and its info is shown without stream details. Saved and restored under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that the manager must expand. It decides
     * whether onCreate loads through the manager, whether onStop saves the list and whether
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Launch-time playback requests. autoPlayTrack comes from the AutoPlayTrack intent extra on a
     * fresh start. autoPlayOnStart is true for a fresh start that was not opened from a
     * notification. Whichever of onServiceConnected and refreshList first runs with both a
     * playlist and a service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayOnStart;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshMenuItem exists only after onCreateOptionsMenu keeps the refresh item. If
     * showRefreshAction runs before that, refreshProgressShowing records the request and the menu
     * creation replays it. needRefreshAction decides whether the refresh item stays in the menu at
     * all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressShowing;
    private boolean needRefreshAction;

    /**
     * List shown on screen. It may be a different object from the service's playlist: isSameAs
     * decides whether they count as the same list, and several paths either adopt the service's
     * object or push this one to the service.
     */
    private Playlist playlist;
    private CacheSession playlistLoader;
    /**
     * Views are looked up lazily and cached. onStop clears titleView and seekBar, so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Takes the service object from the reference held in the binder; the checks below
            // allow for it being null.
            audioService =
                    (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons as soon as the service is
            // reachable.
            updatePlayerUi();

            // A service that is paused on this same list restarts the blinking time display that
            // onStop had stopped.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // Reconciles the two playlists. If the service already holds a non-empty copy of this
            // list, the screen adopts the service's object, so both share one current index and
            // order. If the service has no list or an empty one, it is given this list. A
            // different non-empty list in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcList = audioService.getPlaylist();

                if (svcList != null && svcList.size() != 0) {
                    if (playlist.isSameAs(svcList)) {
                        playlist = svcList;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(svcList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack from the launch intent wins over autoplaying the first
                // track. Both flags are cleared so a later reconnect does not start playback
                // again. As in refreshList, the track is played only if the service is stopped or
                // paused on another playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // Example: a launch with AutoPlayTrack 3 while the service is stopped plays row 3.
                // If the service is already playing this same list, nothing starts, but the
                // request is still dropped.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    // Autoplay the first track
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            // Both indicators are redrawn from the current modes after the playlist may have been
            // swapped above.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is left as it was.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Each connection first selects the audio_cache.dat file on the cache service and then
            // calls mergeAndDelete with the file named after this activity. Both run on the main
            // thread in this callback, before any later download request from this screen reaches
            // audioCacheService.
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622920_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService is not cleared here; onDestroy clears it after unbinding.
            cacheBound = false;
            playlistLoader = null;
        }
    };


    /**
     * The runnable flips the current time view on each call. The timer is started when the service
     * reports Paused and stopped by resetBlinker and onStop.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            // Does nothing until setCurrentTimeText or another path has looked up the view.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();

                // getPosition returns -1 when no position is known. The bar is then given that
                // value, and the label falls back to 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(
                            TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Reposts itself only while playing, so the loop ends by itself on pause or stop.
                // updatePlayerUi starts it again when playback resumes.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Share text. A title with metadata gives, for example, "Song (Artist, Album, Genre)", and any
     * missing parts are dropped with their commas. Remote items add a space and the uri. Without a
     * title, the uri alone is used. A non-empty result goes into R.string.listening_to.
     */
    private String buildTitle(AudioItem track) {
        // Text for the share intent
        String title = "";

        if (track != null) {
            String trackTitle = track.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                // The third part in parentheses is taken from the item's year field.
                String genre = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                String albumTitle = trackTitle;
                if (hasArtist || hasAlbum || hasGenre) {
                    albumTitle += " (";

                    if (hasArtist) {
                        albumTitle += artist;
                        if (hasAlbum) {
                            albumTitle += ", " + album;
                        }

                        if (hasGenre) {
                            albumTitle += ", " + genre;
                        }
                    } else if (hasAlbum) {
                        albumTitle += album;
                        if (hasGenre) {
                            albumTitle += ", " + genre;
                        }
                    } else if (hasGenre) {
                        albumTitle += genre;
                    }

                    albumTitle += ")";
                }

                // For a remote item with title Song, artist A and url u, the text is Song (A) u.
                // albumTitle always starts with the non-empty title here, so the space before the
                // url is always added.
                if (track.isRemote()) {
                    title = albumTitle;
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.url;
                } else {
                    title = albumTitle;
                }
            } else {
                String uri = track.url;
                if (uri != null && uri.length() > 0) {
                    title = track.url;
                }
            }
        }

        // An empty result is returned unchanged, so callers can detect it and fall back to a
        // message built from the app name.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Stores the request before branching, because the rationale dialog and the permission
     * callback finish the job later and read these fields rather than the parameters. With storage
     * permission already granted, the sound is set at once.
     */
    private void handleStoragePermission(int requestCode, final int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // No storage permission, so ask for it

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Positive requests the permission with the stored code. Negative, or any
                        // other button, abandons the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio622920.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                                break;
                        }
                    }
                };

                // Cancelling the rationale by back or an outside touch also abandons the request.
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                };
                // Show an explanation to the user asynchronously; the
                // permission is requested once the user has seen it.
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        onClick, onCancel);
            } else {
                // No explanation needed, so request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have permission
            switch (pendingRequestCode) {
                // The request code picks the RingtoneManager sound type; type is the list row to
                // use.
                case REQUEST_SOUND_RINGTONE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SOUND_NOTIFICATION:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SOUND_ALARM:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because the work already ran synchronously in this branch.
            pendingRequestCode = -1;
            pendingSoundType = -1;
        }
    }

    /**
     * Applies a repeat mode everywhere it is kept: on the service, on the shown playlist, on the
     * indicator and in the stored preference. It then toasts the message if one is given; menu
     * choices pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_REPEAT_MODE, mode.name());
                // commit writes synchronously, so getRepeatMode already reads the new mode on its
                // next call.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the accent color. ONE_TRACK shows the repeat-one icon,
     * and ALL_TRACKS the plain icon, both in colorPrimary. The default label sits with OFF, so any
     * other value gets the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;

            switch (mode) {
                default:
                case OFF:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = colorPrimary;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(
                            ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = colorPrimary;
                    break;
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon and the accent color. SHUFFLE keeps whatever icon the
     * button already has and switches to colorPrimary.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;

            switch (mode) {
                default:
                case SEQUENTIAL:
                    imageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = colorPrimary;
                    break;
            }

            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the shown playlist and on the service's playlist, and reshuffles each when
     * shuffle is turned on. The service list is reshuffled only when its order differs from the
     * shown list. If both are the same object, the list is shuffled once, not twice. Turning
     * shuffle off leaves the current order in place.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcList = null;

        if (audioService != null) {
            svcList = audioService.getPlaylist();
        }

        if (svcList != null) {
            svcList.shuffleMode = mode;

            // With no shown playlist, the service list is shuffled unconditionally.
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null
                    ? !svcList.hasSameOrder(playlist) : true)) {
                svcList.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(KEY_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows an explanation, then on OK opens the system screen for this package's write-settings
     * permission under REQUEST_WRITE_SETTINGS. onActivityResult resumes the request from the
     * stored fields if the permission was granted. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingSoundType = type;
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Explanation has been shown, request the settings.
                        Intent intent =
                                new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                onClick, onCancel);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once with empty text. Later calls only swap the text and show it
            // again, so a quick second message replaces the first instead of showing a second
            // toast.
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The pause button shows, and play hides, only when the service is playing and holds this
     * screen's list. In every other case, for example when the service plays a different list,
     * play shows and pause hides. The flag named showPlay is true exactly when pause is the
     * visible button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPlay;

        if (playing && isPlayingPlaylist()) {
            showPlay = true;
        } else {
            showPlay = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file present at the path the
     * service gives for that name.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Loads the content ad again into the container also filled in onCreate, after the superclass
     * call.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);
    }

    /**
     * False for null and for the value stored in lastBadHtml; any other string counts as new.
     */
    private boolean isNewMetadata(String metadata) {
        return metadata != null && !metadata.equals(lastBadHtml);
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and later
     * comparisons still see the latest title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(trackTitle);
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument. Back or
     * an outside touch goes to the separate cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick,
                                      DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int type) {
        int resid;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resid);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, then the kind of
     * item. The first failing check shows a long toast naming the problem. Live streams cannot be
     * used for any sound type, and ringtones are refused on devices without a phone radio.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the sound type;
     * SetRingtoneReceiver listens for its RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean externalStorageMounted = isStorageMounted();

        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(trackIndex)) {
                    item =
                            playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        android.widget.Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(soundType)),
                                android.widget.Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        android.widget.Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent =
                                new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra(
                                "com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    android.widget.Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            android.widget.Toast.LENGTH_LONG).show();
                }
            } else {
                android.widget.Toast.makeText(this,
                        R.string.error_no_playlist,
                        android.widget.Toast.LENGTH_LONG).show();
            }
        } else {
            android.widget.Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)),
                    android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Background pass that brings the cache service's records for this playlist in line with the
     * files on disk and with the player's state, and then redraws the list if anything changed. It
     * reads the activity's fields through its activity field from the worker thread, and each loop
     * stops early once the task is cancelled.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio622920 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Returns true if any record was changed. Without storage available, every cached file
         * counts as missing.
         */
        @Override protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null
                    && activity.audioCacheService != null) {
                boolean havePermission = NetworkState.isStorageAvailable();
                boolean allowDownloads = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // When the service plays another list, playing is false. That alone marks each
                    // PLAYING or STREAMING row as STOPPED below and skips the live status update
                    // at the end of the loop, whatever currentItem holds.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;
                            boolean itemIsPlaying = item.isSameAs(currentItem);

                            if (activity.audioCacheService.hasItem(key)) {
                                // Cache exists
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);

                                // A record flagged as cached whose file is gone loses the flag. A
                                // DOWNLOADED record that is not flagged gains the flag when its
                                // file exists, or drops back to NONE when it does not. Both cases
                                // count as a change.
                                if (cacheItem.cached) {
                                    boolean fileExists = havePermission
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (!fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state
                                        == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = havePermission
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(key,
                                                        CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState
                                        state = cacheItem.state;

                                // Queued downloads start only when downloads are allowed and the
                                // item is downloadable and not a live stream. Rows left in PLAYING
                                // or STREAMING that are not the service's current item on this
                                // list are set to STOPPED.
                                if (allowDownloads
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable()
                                            && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService
                                                .downloadFile(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !itemIsPlaying) {
                                        activity.audioCacheService.setItemStatus(
                                                key,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The row the service is on gets its live status: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state, continue
                            // skips the change mark here, though earlier steps in this iteration
                            // may already have set it.
                            if (playing && itemIsPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    activity.audioCacheService
                                            .setItemStatus(key,
                                                    activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING
                                                            : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setItemStatus(key,
                                                    CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                } else { // audioService == null
                    // Without a player service, only the file checks run, with the same outcomes
                    // as the branch above. continue skips rows that need no change, so changed
                    // stays as it was for them.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String key = item.url;

                            if (activity.audioCacheService.hasItem(key)) {
                                // Cache exists
                                CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(key);

                                if (cacheItem.cached) {
                                    boolean fileExists = havePermission
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.audioCacheService
                                            .setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state
                                            != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileExists = havePermission
                                            && activity.cachedFileExists(cacheItem.fileName);

                                    if (fileExists) {
                                        activity.audioCacheService
                                                .setItemFlag(key, true);
                                    } else {
                                        activity.audioCacheService
                                                .setItemStatus(key,
                                                        CacheItem.CacheState.NONE);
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

            return changed;
        }

        /**
         * Notifies the adapter only for a pass that was not cancelled and changed something.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds a playlist from an expander with no tracks added, using the current modes and this
     * class name as id, and hands it to the manager through setCurrentPlaylist. It then starts
     * EXPAND with the resource ids of the track arrays and the file to save to. The result arrives
     * as PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, and the refresh spinner shows
     * until then.
     */
    private void expandPlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio622920_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio622920/playlist_39";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.id = getClass().getName();
        Playlist source = playlistExpander.build();
        // The playlist travels through a static setter of the manager class, not through the
        // intent extras.
        Audio622920_PlaylistManager.setCurrentPlaylist(source);

        intent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622920_track_files);
        intent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622920_track_titles);
        intent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622920_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622920_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
                "Audio622920_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call or swaps the playlist into the existing one, restores
     * the saved scroll position, and may then start launch-time playback. Without a RecyclerView
     * it does nothing.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    Audio622920.this,
                    Audio622920.this,
                    playlist,
                    R.layout.audio_list_row_audio622920);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pla = (PlaylistAdapter) adapter;
            if (pla != null) {
                pla.setPlaylist(playlist);
            }
        }

        mRestoreListScroll();

        // autoPlayTrack wins over autoPlayOnStart, and playback starts only when the service is
        // stopped or paused on a different list. Example: the service is paused on this list and
        // autoPlayOnStart is true; nothing plays, and the flag is still cleared at the end.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayOnStart) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !sameList)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so there is nothing to clear.
                return;
            }

            autoPlayOnStart = false;
        }
    }

    /**
     * Keys in the activity's own preferences, written by saveListState and read by
     * mRestoreListScroll.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_PLAYER_STATE = "playerState";
    /**
     * Stores the shuffle mode name in the named preferences file returned by getPrefs.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * A named preferences file that any screen asking for this name shares. In contrast,
     * saveListState and mRestoreListScroll use getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences(
                "com.mivorio.dev731714.app796862."
                        + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored mode wins. The playlist's mode, then the service's, then OFF are used only when
     * getStoredRepeatMode returns null, which happens only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = getStoredRepeatMode();

        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }
        return rm;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = getStoredShuffleMode();

        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return sm;
    }

    /**
     * With no stored value the default OFF name is read, so this returns OFF rather than null.
     * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString(KEY_REPEAT_MODE,
                        Playlist.RepeatMode.OFF.name())): null;
    }

    /**
     * Same as for repeat: SEQUENTIAL when nothing is stored, and an exception for a stored name
     * that is not a ShuffleMode.
     */
    private Playlist.ShuffleMode getStoredShuffleMode() {
        SharedPreferences prefs = getPrefs();

        return prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString(KEY_PLAYLIST_MODE,
                        Playlist.ShuffleMode.SEQUENTIAL.name())): null;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListState, or to row 0 when nothing was
     * saved.
     */
    private void mRestoreListScroll() {
        SharedPreferences prefs = getPreferences(
                Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex =
                    prefs.getInt(KEY_LIST_INDEX, 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and, when a playlist
     * exists, its player state and current index. Runs in onPause and before a manual refresh, so
     * the list can return to the same place.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(
                    Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(KEY_LIST_INDEX, listIndex);

                    if (playlist != null) {
                        ed.putString(KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        ed.putInt(KEY_CURRENT_TRACK,
                                playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and isSameAs says it holds this screen's list, whether or not
     * it is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Play hands this list to the service and starts it at the list's current index, or at 0 with
     * no playlist. Pause and stop only send their actions. Prev and next go through the service
     * when it holds this list. Otherwise they move this list's current index and redraw the rows,
     * or toast when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE",
                            0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this,
                            R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    android.widget.Toast.makeText(this,
                            R.string.error_no_playlist,
                            android.widget.Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes, and each change toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * Clears the pending fetch at once. Then, on the main thread, it closes the wait dialog, fills
     * the info fields and shows the info dialog. trackInfo carries live stream details and tags
     * carries file tags; callers pass one of them, or neither when the lookup failed.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 trackInfo, final TrackInfo tags) {
        trackInfoTask = null;
        pendingInfoItem =
                null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override public void run() {
                    removeDialog(DIALOG_WAIT_FOR_METADATA);

                    // TrackInfo2.empty() is compared by reference, so only the instance it returns
                    // counts as empty. Both the null and the empty case show the title
                    // without server status.
                    if (trackInfo != null && trackInfo != TrackInfo2.empty()) {
                        String nl = System.getProperty("line.separator");

                        // We have a TrackInfo
                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: title Radio and song Tune give Radio, a blank line, then
                            // Tune.
                            trackInfoTitle = track.title + nl + nl
                                    + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }

                        // A status of 0 reads as offline and any other value as online. The
                        // listener, peak, max and bitrate lines follow, each on its own line.
                        trackInfoShoutcast = getString(trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + nl
                                + getString(R.string.metadata_current_listeners,
                                trackInfo.currentListeners, trackInfo.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners,
                                trackInfo.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners,
                                trackInfo.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year come from the tags; without tags they are cleared, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = tags != null ? tags.artist : "";
                    trackInfoAlbum = tags != null ? tags.album : "";
                    trackInfoYear = tags != null ? tags.year : "";
                    trackInfoDescription = track.description;

                    // A new dialog starts at the top; a restored offset comes only from the saved
                    // instance state.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the dialog already created for this id, and
                    // onPrepareDialog refills it from the fields just set.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewMetadata(track.url);
                }
            });
        }
    }

    /**
     * Makes the freshly loaded playlist the service's playlist while keeping the service's place
     * in it. If the service's list neither matches the shown list nor is the same list as loaded,
     * nothing changes and the method returns. Otherwise the loaded list takes over the service's
     * current track, found by index, by item or by url, and the service's player state.
     */
    private void syncServicePlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist svcList = audioService.getPlaylist();

            if (svcList != null) {
                Playlist.checkConsistency();

                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(loaded)) {
                        return;
                    }

                    int svcTrackIndex = svcList.getCurrentIndex();

                    // The service's index is trusted only if the item at that index is the one the
                    // service reports as current. Otherwise the current item is searched in the
                    // loaded list, first as an item and then by url. Example: index 4 holds a
                    // different item after a reload, the item is found at 6, and 6 is used.
                    if (svcTrackIndex == -1
                            || !AudioItem.areSame(
                            svcList.getItem(svcTrackIndex), audioService.getCurrentItem())) {
                        AudioItem svcTrack = audioService.getCurrentItem();

                        if (svcTrack != null) {
                            svcTrackIndex =
                                    loaded.indexOf(svcTrack);
                            if (svcTrackIndex == -1) {
                                // Track not found, try by URI
                                svcTrackIndex =
                                        loaded.indexOfUri(svcTrack.url);
                            }
                        } else {
                            svcTrackIndex = -1;
                        }
                    }

                    if (loaded.isValidIndex(svcTrackIndex)) {
                        // GOTO currently playing track if it's in list
                        loaded.setCurrentIndex(svcTrackIndex);
                    }
                }

                // The player state is copied whenever the service has a playlist, including when
                // the lists already match.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Each entry uses its group to name the action and the row position as item id;
     * onContextItemSelected reads both back. A null item still gets the sound and share entries,
     * but no track info entry. The ringtone entry also needs a phone radio.
     */
    @Override public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(GROUP_SET_AS_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_SET_AS_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_SET_AS_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays that row.
     */
    @Override public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group values that onContextItemSelected switches on. Each one identifies a single action for
     * the row carried in the item id.
     */
    static final int GROUP_SET_AS_RINGTONE = 1;
    static final int GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    static final int GROUP_SET_AS_ALARM_SOUND = 3;
    static final int GROUP_SHARE = 4;
    static final int GROUP_TRACK_INFO = 6;
    static final int GROUP_DOWNLOAD_AND_PLAY_TRACK = 11;
    static final int GROUP_DOWNLOAD_TRACK = 12;
    static final int GROUP_CANCEL_DOWNLOAD = 13;
    static final int GROUP_PLAY_TRACK = 14;
    static final int GROUP_QUEUE_TRACK = 15;
    static final int GROUP_PAUSE = 16;
    static final int GROUP_STOP = 17;
    static final int GROUP_RESET = 18;
    static final int GROUP_DELETE_DOWNLOAD = 19;

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622920_activity_title);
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
        return sActivityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id carries the row position, and the group identifies the action, as set up in
     * onCreateItemContextMenu. Id -1 and unknown groups go to super.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();

        switch (group) {
            // Track info only records the item and opens the wait dialog. onPrepareDialog for that
            // dialog starts the lookup.
            case GROUP_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem track = playlist.getItem(id);

                    if (track != null) {
                        pendingInfoItem = track;
                        showDialog(DIALOG_WAIT_FOR_METADATA);
                    }
                }
                break;
            // Each set-as-sound choice needs the write-settings permission first. With it, the
            // storage check follows. Without it, the settings request comes first and
            // onActivityResult continues the chain.
            case GROUP_SET_AS_RINGTONE:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                REQUEST_SOUND_RINGTONE, id);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_SOUND_RINGTONE, id);
                    }
                }
                break;
            case GROUP_SET_AS_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                REQUEST_SOUND_NOTIFICATION, id);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_SOUND_NOTIFICATION, id);
                    }
                }
                break;
            case GROUP_SET_AS_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(
                                REQUEST_SOUND_ALARM, id);
                    } else {
                        requestWriteSettingsPermission(
                                REQUEST_SOUND_ALARM, id);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem track = playlist.getItem(id);

                        if (track != null) {
                            // Falls back to a listening-to message with the app name when
                            // buildTitle returns empty text.
                            String shareMessage = buildTitle(track);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            android.widget.Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    } else {
                        android.widget.Toast.makeText(this,
                                R.string.error_no_playlist,
                                android.widget.Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // When the cache service is not bound, the download is requested by starting that
            // service with ACTION_DOWNLOAD, the item url and auto play off.
            case GROUP_DOWNLOAD_TRACK:
                if (this.playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null && item2.isDownloadable() && !item2.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent(ACTION_DOWNLOAD,
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    item2.url);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(item2.url);
                        }
                    }
                }
                break;

            case GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.url);
                    }
                }
                break;

            // As with downloads, an unbound cache service is reached by starting it with the
            // DELETE action and the url.
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);

                    if (item2 != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    item2.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(item2.url);
                        }
                    }
                }
                break;

            case GROUP_DOWNLOAD_AND_PLAY_TRACK:
                if (playlist != null) {
                    AudioItem item3 = playlist.getItem(id);

                    // Builds a play intent for this row, tagged with the playlist id, the manager
                    // prefix, the title and a pending intent that reloads the saved playlist file.
                    // It is wrapped in a pending intent with a fresh request code, so it does not
                    // replace an earlier one. The cache service receives it with the download,
                    // directly when bound or through ACTION_DOWNLOAD extras when not.
                    if (item3 != null && item3.isDownloadable() && !item3.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = item3.title;
                        Intent playIntent
                                = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE",
                                0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", list.id);
                        }

                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622920_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        }

                        Intent loadIntent =
                                Audio622920_PlaylistManager.createLoadIntent(this,
                                        "Audio622920_playlist.json");

                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        PendingIntent onLoaded = PendingIntent.getService(this,
                                requestCode, playIntent, 0);

                        if (onLoaded != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(item3.url,
                                        false, true, onLoaded);
                            } else {
                                Intent intent = new Intent(ACTION_DOWNLOAD,
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                        item3.url);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT",
                                        onLoaded);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            android.widget.Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    android.widget.Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_PLAY_TRACK:
            case GROUP_QUEUE_TRACK:
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE:
                // Pause and stop act only when the service holds this list and this row is its
                // current one; otherwise the choice is ignored.
                if (audioService != null && playlist != null) {
                    Playlist svcList = audioService.getPlaylist();
                    boolean playing =
                            playlist.isSameAs(svcList)
                                    && playlist.isCurrentIndex(id);

                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // PAUSE the service
                        Intent i = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null) {
                    Playlist svcList = audioService.getPlaylist();
                    boolean playing =
                            playlist.isSameAs(svcList)
                                    && playlist.isCurrentIndex(id);

                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // STOP the service
                        Intent i = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(i);
                    }
                }
                break;
            // Reset seeks the playing row to 0 and, in both cases, sets that row's saved progress
            // in the cache service to 0. Rows are redrawn only when something was reset. Example:
            // for a row that is not playing, with no cache service bound, nothing changes.
            case GROUP_RESET:
                if (audioService != null && playlist != null) {
                    Playlist svcList = audioService.getPlaylist();
                    boolean playing =
                            playlist.isSameAs(svcList)
                                    && playlist.isCurrentIndex(id);
                    boolean dirty = false;

                    if (playing) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(id),
                                    0);
                        }
                        dirty = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(id),
                                0);
                        dirty = true;
                    }

                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group consumes the choice, even when its checks skipped the work.
        return true;
    }

    /**
     * Runs once per id until removeDialog discards the dialog. The info dialog keeps its inflated
     * view in trackInfoView, and both its OK button and cancel clear showingTrackInfo. The wait
     * dialog is an indeterminate spinner whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(
                                R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, onClick)
                        .setOnCancelListener(onCancel)
                        .create();
            }
            break;
            case DIALOG_WAIT_FOR_METADATA: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                String message = getString(R.string.getting_track_info);
                dlg.setMessage(message);
                dlg.setIndeterminate(true);
                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is removed only when a task was running; cancelling with no
                        // task leaves the dialog object for reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_WAIT_FOR_METADATA);
                        }
                    }
                };
                dlg.setOnCancelListener(onCancel);
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, it fills the fields from the
     * stored strings. For the wait dialog, it starts the lookup that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Returns without filling when the dialog is not meant to be showing or the view is
            // missing.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            // Populate the dialog
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                String text;
                if (trackInfoTitle != null
                        && trackInfoTitle.length() > 0) {
                    text = trackInfoTitle;
                } else {
                    text = getString(R.string.track_has_no_title);
                }

                titleText.setText(text);
            }

            View artistHeading = trackInfoView.findViewById(
                    R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            // Each optional section shows its heading, divider and text only for a non-empty value
            // and hides all three otherwise. The same pattern repeats for album, year, stream
            // status and description.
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

            View albumHeading = trackInfoView.findViewById(
                    R.id.album_heading);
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

            View yearHeading = trackInfoView.findViewById(
                    R.id.year_heading);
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

            View shoutcastHeading = trackInfoView.findViewById(
                    R.id.shoutcast_heading);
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

            View descriptionHeading = trackInfoView.findViewById(
                    R.id.description_heading);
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

                    // The saved scroll offset is posted, so it is applied after the new text has
                    // been laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                            R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override public void run() {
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
        } else if (id == DIALOG_WAIT_FOR_METADATA) {
            // Three kinds of lookup exist. Live streams use StreamInfoTask unless their url equals
            // lastBadHtml. Assets read tags through a file descriptor from the app's assets. Other
            // items use UrlInfoTask. Each result goes to showTrackInfo.
            final AudioItem item = pendingInfoItem;

            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Live stream
                    if (isNewMetadata(item.url)) {
                        pendingInfoItem = item;

                        StreamInfoTask.Callback callback =
                                new StreamInfoTask.Callback() {
                                    @Override public void onResult(
                                            final TrackInfo2 trackInfo) {
                                        showTrackInfo(item, trackInfo, null);
                                    }

                                    @Override public void onError(String html, int code) {
                                        // The track is then shown without stream info: onResult gets null
                                    }
                                };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    } else {
                        showTrackInfo(item, TrackInfo2.empty(), null);
                    }
                } else {
                    pendingInfoItem =
                            item;

                    TrackInfoCallback callback =
                            new TrackInfoCallback() {
                                @Override public void onTrackInfo(
                                        final TrackInfo trackInfo) {
                                    showTrackInfo(item, TrackInfo2.empty(), trackInfo);
                                }
                            };

                    if (item.isAsset()) {
                        // Local asset

                        AssetInfoTask task =
                                new AssetInfoTask(callback);
                        trackInfoTask = task;

                        try {
                            String url = item.url;
                            // The asset path is the playlist folder joined with the item url, or
                            // the url alone for an empty folder; with no playlist the default
                            // folder is used. Example: folder Audio622920/playlist_39 and url
                            // a.mp3 give Audio622920/playlist_39/a.mp3.
                            String folder = playlist != null
                                    ? playlist.folder : "Audio622920/playlist_39";
                            String filename = folder == null
                                    || "".equals(folder) ? url : folder + "/" + url;

                            AssetFileDescriptor afd =
                                    getAssets().openFd(filename);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem =
                                    null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        showTrackInfo(item, null, null);
                                    }
                                });
                            }
                        }
                    } else {
                        // Remote URL

                        UrlInfoTask task =
                                new UrlInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.url});
                    }
                }
            } else {
                // With no pending item, the wait dialog is removed in a posted step, after this
                // prepare call has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(DIALOG_WAIT_FOR_METADATA);
                        }
                    });
                }
            }
        }
    }

    /**
     * Binds the cache service, inflates the controls, wires the buttons and restores dialog and
     * refresh state from a saved bundle. It then either asks the playlist manager to load the
     * expandable playlist or builds the playlist directly from the track resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622920_activity_title);

        // The controls come from a ViewStub; if inflating yields nothing, the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id declared in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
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

        ImageButton imageButton = (ImageButton) findViewById(
                R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean hasPendingMetadata = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString(
                    "LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            hasPendingMetadata = pendingInfoItem != null;
            trackInfoTitle = savedInstanceState.getString(
                    "TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString(
                    "TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString(
                    "TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString(
                    "TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt(
                    "TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(
                    "StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressShowing = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh start, so recreating the
            // activity does not replay it. A launch from a notification never autoplays the first
            // track.
            autoPlayTrack
                    = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file, accepting a copy up to 86400000 ms, 24 hours, old. When track info was showing or
        // pending, 0 is passed instead. A playlist that is not expandable is built at once from
        // the resource arrays.
        if (!Audio622920_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio622920_track_types,
                            R.array.Audio622920_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo
                        || hasPendingMetadata
                        ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistExpander =
                        new Playlist.PlaylistExpander(this);
                playlistExpander.folder = "Audio622920/playlist_39";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Audio622920_track_files,
                        R.array.Audio622920_track_titles,
                        R.array.Audio622920_track_descriptions,
                        R.array.Audio622920_track_types);
                playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.id = getClass().getName();
                playlist = playlistExpander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the menu state is set up only on a fresh start, and the
            // spinner shows if an expansion is running. The manager's broadcast delivers the
            // playlist later.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio622920_track_types,
                                R.array.Audio622920_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio622920_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout) findViewById(
                R.id.contentAdLayout);
        AdHelper.loadContentAd(this, container);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no toolbar accent is known yet, so the colors come from the toolbar theme.
        applyToolbarColors(-1);
    }

    static final String ACTION_DOWNLOAD = "com.mivorio.dev731714.app796862.AudioCache"
            + ".action.DOWNLOAD";

    /**
     * The share item is forced into the action bar when sharing is on and removed otherwise. The
     * refresh item is kept only when needRefreshAction is set, and a spinner request made before
     * the menu existed is replayed here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressShowing) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * consumed false passes the item on to super. Repeat items need a playlist. The shuffle items
     * change the mode but still report that they were not consumed.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                android.widget.Toast.makeText(this,
                        R.string.no_current_track,
                        android.widget.Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF, null);
                } else {
                    consumed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    consumed = false;
                }
                break;
            // Share prefers the service's now-playing text plus the url of a remote current item.
            // Without a prepared service, it builds the text from this list's current item. If
            // both give nothing, the app-name message is used. The no_track text never counts as a
            // title.
            case R.id.share: {
                String message = "";
                if (audioService != null
                        && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to,
                                nowPlaying);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        message += item2.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildTitle(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                            AppInfo.getAppName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(intent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                consumed = false;
                break;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu menu2 = item.getSubMenu();

            if (menu2 != null) {
                MenuItem item2 = menu2.findItem(getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu menu2 = item.getSubMenu();

            if (menu2 != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item2 = menu2.findItem(id);

                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With -1, the primary color becomes the text color of the toolbar theme, if one is set;
     * otherwise the given accent becomes primary. The accent is the theme's secondary text color
     * derived from primary, or primary itself without a theme. Playback controls and times use
     * primary, and the shuffle and repeat indicators use the accent.
     */
    private void applyToolbarColors(int toolbarAccent) {
        if (toolbarAccent == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                int colorPrimary = ThemeUtils.getTextColor(
                        ThemeUtils.createThemedContext(this, themeId));
                this.colorPrimary = colorPrimary;
            }
        } else {
            this.colorPrimary = toolbarAccent;
        }

        this.accentColor = this.colorPrimary;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.createThemedContext(this, themeId), colorPrimary);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorPrimary);
        }
    }

    /**
     * A primary of -1 leaves the control background alone. The accent is always applied, and -1
     * there falls back to the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            this.toolbarColor = primary;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accent);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * For an expandable list, coming back to the screen reruns the expansion when the manager
     * reports EXPANDED, or reloads the saved file when it reports SAVED. Other statuses leave the
     * list as it is.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status =
                    Audio622920_PlaylistManager.getStatus(this);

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

    /**
     * Marks a configuration change in progress; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player service unless it is already bound or binding, and registers three local
     * receivers: for player state and position, for set-ringtone results and for playlist manager
     * events. Each receiver is registered only while its field is null, and onStop unregisters and
     * clears it, so repeated start and stop pairs do not register twice.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service if not already bound
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.mivorio.dev731714.app796862.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE",
                    0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter(
                            "com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            stateFilter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver =
                    new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(
                        audioServiceReceiver, stateFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter(
                            "com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver =
                    new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        setRingtoneReceiver, stateFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter stateFilter =
                    new IntentFilter(
                            "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_LOADED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_SAVED");
            stateFilter.addAction(
                    "com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            stateFilter.addAction("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver =
                    new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, stateFilter);
            }
        }

        // With audioService still null, this shows the no-track state until onServiceConnected
        // updates the controls again.
        updatePlayerUi();
    }

    /**
     * The cache service stays bound for the whole life of the activity and is released only here.
     */
    @Override
    public void onDestroy() {
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache task and stops blinking. It then unbinds the player and unregisters every receiver,
     * forgets cached views and collapses the refresh spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Audio622920_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A paused list's blinking starts again when onStart rebinds.
        if (blinker != null) {
            blinker.stop();
        }

        // Unbinding when only a bind request is pending also drops a connection that has not
        // arrived yet.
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

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Hands the shown playlist to the manager through its static setter and starts SAVE with the
     * json file name. PLAYLIST_SAVED is received but needs no action here.
     */
    private void savePlaylist() {
        Intent intent =
                new Intent("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.SAVE", null, this,
                        Audio622920_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
                "Audio622920_playlist.json");
        Audio622920_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the time visible, provided both the blinker and the view exist.
     */
    private void resetBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service holds this list, it enables the bar. If the service is prepared, it sets
     * the bar's maximum to the duration, shows position, duration and title, and starts the
     * once-a-second progress loop while playing. It then installs the seek listener. Otherwise it
     * resets to a disabled bar, 0:00 times and the no_track title.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet, no title is stored, or it still reads no_track.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    String progressText;

                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        progressText = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        progressText = "0:00";
                    }

                    setCurrentTimeText(progressText);

                    int duration = audioService.getDuration();
                    String durationText;

                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    } else {
                        durationText = "0:00";
                    }

                    setTotalTimeText(durationText);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service holds this list.
                        // setProgress calls from the progress loop do not feed back into seekTo.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(
                                        TimeFormatter.format(progress));
                            }
                        }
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

                // The rows are redrawn to match the reset player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the scroll position each time the screen leaves the foreground, so mRestoreListScroll
     * can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configurationChanging = false;
    }

    /**
     * Only the write-settings screen is handled here. If the permission now exists, the stored
     * request continues with the storage check; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSoundType != -1) {
                    handleStoragePermission(pendingRequestCode, pendingSoundType);
                }
            } else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 there is no separate write-settings permission, so the check passes.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it records the
     * request, so onCreateOptionsMenu can show it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressShowing = false;
        } else {
            refreshProgressShowing = true;
        }
    }

    /**
     * The pending spinner request is cleared whether or not the menu item exists.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressShowing = false;
    }

    /**
     * Writes everything onCreate reads back. The info dialog's scroll offset is read from its view
     * only while the dialog is showing.
     */
    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingInfoItem != null) {
            state.putParcelable("GettingTrackInfo",
                    pendingInfoItem);
        }

        state.putString("LastBad7Html",
                lastBadHtml);
        state.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(
                    R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                state.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle",
                trackInfoTitle);
        state.putString("TrackInfoAlbum",
                trackInfoAlbum);
        state.putString("TrackInfoArtist",
                trackInfoArtist);
        state.putString("TrackInfoYear",
                trackInfoYear);
        state.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        state.putString("TrackInfoDescription",
                trackInfoDescription);
        state.putBoolean(
                "StartProgressWhenActionReady",
                refreshProgressShowing);
        state.putBoolean("NeedRefreshAction",
                needRefreshAction);
        state.putBoolean("PlaylistIsExpandable",
                playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Maps the request code back to a sound type and sets the sound for the stored row only if the
     * first result is granted. The pending state is reset after every result, including codes
     * passed to super.
     */
    @Override public void onRequestPermissionsResult(
            int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case REQUEST_SOUND_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SOUND_NOTIFICATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SOUND_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts only while the service holds this screen's list; broadcasts about another list are
     * ignored.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String stateText =
                        intent.getStringExtra(
                                "com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState
                                .valueOf(stateText);

                // Stopped clears the bar, the time and the title. Preparing shows the new title
                // and the pause button. Playing runs the full UI refresh, which restarts the
                // progress loop. Paused shows the play button and starts blinking. Each state
                // change then redraws the rows.
                switch (state) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinker();

                        // The title is blanked only when it is a real title, so a no_track text
                        // stays.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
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
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String trackTitle =
                        intent.getStringExtra(
                                "com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. A new title that arrives while the service is stopped
                // and a real title is shown becomes empty instead.
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState()
                        == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.ERROR"
                    .equals(action)) {
                // Errors replace the title with the service's message when one is given.
                String errorMsg = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Asks the manager to LOAD the saved json file, with the maximum acceptable age in
     * milliseconds. PlaylistManagerReceiver handles PLAYLIST_LOADED, and turns PLAYLIST_NOT_LOADED
     * into an expansion.
     */
    private void loadPlaylist(long expiryInMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.action.LOAD", null,
                this, Audio622920_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622920_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS",
                expiryInMillis);
        startService(intent);
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    /**
     * Loaded and expanded lists are handled alike: the manager's current playlist is taken, given
     * the stored modes, synced into the service, and the list and indicators are redrawn. A load
     * also saves the list again and refreshes the player UI and the blinker; an expansion hides
     * the spinner. A failed load starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean startPlaying = true;

                // startPlaying is judged against the list shown before this broadcast. It stays
                // true only with a bound service whose playlist is null or the same list.
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadList = Audio622920_PlaylistManager.getCurrentPlaylist();

                if (loadList != null) {
                    playlist = loadList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    // When true, the service is given the new list again with start position 0,
                    // after syncServicePlaylist has already run.
                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();

                    if (audioService != null
                            && isPlayingPlaylist()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean startPlaying = true;

                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    startPlaying = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadList = Audio622920_PlaylistManager.getCurrentPlaylist();

                if (loadList != null) {
                    playlist = loadList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (startPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.Audio622920.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusText =
                        intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");

                if (statusText != null) {
                    // valueOf throws for a status text that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(
                            statusText);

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
     * Sets the current index on the shown list, takes the item at that row from the adapter and,
     * if both the item and the service exist, hands the list to the service and starts play at
     * that index. titleView is cleared, so the next UI refresh looks it up again and takes the
     * service's now-playing text as the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            track = (AudioItem) adapter.getItem(index);
        }

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // Start the player
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX",
                    index);
            startService(intent);
            titleView = null;

            // When the service is not bound, the same play intent is used to bind it, and
            // onServiceConnected refreshes the UI later. When it is bound, the UI is refreshed
            // now.
            if (!serviceBound) {
                serviceBinding = true;

                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }
}
