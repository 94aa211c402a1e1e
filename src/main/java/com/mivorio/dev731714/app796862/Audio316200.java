/*
 * Displays one fixed set of audio tracks as a scrollable playlist and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks downloaded copies of the tracks. onCreate
 * either builds the playlist straight from resource arrays or asks Audio316200_PlaylistManager to
 * load or expand it; the manager answers through local broadcasts that PlaylistManagerReceiver
 * handles. onStart binds the player and registers the receivers, onServiceConnected reconciles the
 * activity's playlist with the one the service holds, and onStop undoes the binding and the
 * registrations. Broadcasts from the player update the title, seek bar, play and pause buttons and
 * row states, and shuffle and repeat choices are saved in SharedPreferences, which take precedence
 * over the playlist's own modes. Setting a track as ringtone, notification or alarm sound passes
 * through write-settings and storage permission steps, and fields hold the pending request until
 * each answer arrives.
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
 * Registers itself as the click listener for the control bar buttons and, through PlaylistAdapter,
 * receives row taps in onItemClick and row context menu requests in onCreateItemContextMenu; the
 * chosen context menu entries then come back through onContextItemSelected.
 */
public class Audio316200 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
    /**
     * Background color applied to the control bar when onToolbarSwatchReady receives a text color
     * other than -1.
     */
    private int toolbarColor;
    /**
     * -1 means the index has not been looked up yet; onCreate fills it from AppInfo.getIndex, and
     * it selects the app name used as the fallback share text.
     */
    int appIndex = -1;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * in the saved instance state; several handlers compare it with the no_track string to decide
     * whether to overwrite the title.
     */
    private String statusText;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Cancelled and dropped in onStop so a running scan does not outlive the started state.
     */
    private CacheSyncTask cacheSyncTask;

    private LocalBroadcastManager localBroadcast;

    /**
     * Remembers which set-sound action (1 ringtone, 2 notification, 3 alarm) and which track index
     * wait on a permission dialog or the write-settings screen, so the action can resume once the
     * answer arrives. Both are -1 when nothing is pending and are reset to -1 after every outcome,
     * whether granted, refused or cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog(2); onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, kept across recreation and reset to 0 each
     * time new info is shown.
     */
    int trackInfoScrollY;

    /**
     * Texts shown in the track info dialog; setTrackInfo derives them, onPrepareDialog displays
     * them, and they are written to and read back from the saved instance state so the dialog can
     * be redrawn after recreation. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched while progress dialog 3 is up. It is saved as a
     * parcelable, so after recreation onCreate finds it and showing dialog 3 again restarts the
     * fetch. Cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * Fetch running for the info dialog; cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Written by StreamInfoTask's onError on the fetch thread and read on the main thread, hence
     * volatile. differsFromLastBad compares a stream URL with it, and a match makes the info
     * dialog skip the stream fetch and show empty stream info. It is kept in the saved instance
     * state.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes through Audio316200_PlaylistManager rather than being built in
     * place; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are available;
     * onServiceConnected and refreshAdapter consume the request and clear it.
     */
    private boolean playFirstPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Switches for the context menu entries; each is checked both when the menu is built and again
     * when its entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share item is pinned to the action bar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareInActionBar = true;

    /**
     * The refresh menu item whose action view is expanded as a progress indicator while the
     * playlist expands; null until the menu is built and whenever refresh is not offered.
     */
    private MenuItem refreshItem;

    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it once refreshItem is found. Kept across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefresh;
    /**
     * True while the track info dialog should be visible; kept across recreation and cleared by
     * the dialog's OK button or by cancelling it.
     */
    boolean showingTrackInfo;

    /**
     * Tints for the control bar: primaryColor marks active controls and secondaryColor inactive
     * indicators. applyToolbarTheme, called at the end of onCreate, recomputes them from the
     * toolbar theme.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Playlist shown in the list. onServiceConnected may swap it for the service's own instance
     * when both describe the same list, so index changes made by either side are seen by both.
     */
    private Playlist currentPlaylist;
    private CacheSession cacheSession;

    /**
     * audioServiceConnecting is set before the binding completes so onStart does not bind twice
     * while a connection is pending; onStop unbinds when either flag is set and clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceConnecting = false;
    private boolean cacheBound;

    /**
     * Views looked up lazily and cached; onStop clears titleView and seekBar so the next lookup
     * finds them in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to AudioService, bound in onStart and playTrack. On connect it syncs the
     * controls, reconciles the playlists and runs any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder hands back the service through serviceRef; the result is checked for null
            // before the service is used below.
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            updateControls();
            // Resumes the blinking time label when the service is paused on this activity's
            // playlist, as when returning to a paused track.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    runBlinkTimer();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty list that isSameAs
            // ours, the activity adopts the service's instance and points the adapter at it; if
            // the service has no list or an empty one, ours is handed over. A service holding a
            // different non-empty list is left untouched.
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (currentPlaylist.isSameAs(servicePlaylist)) {
                        currentPlaylist = servicePlaylist;
                        // Handing a playlist over resets the start position and turns autoplay
                        // off, so the hand-over alone does not start playback.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // Autoplay may only take over an idle player: one that is stopped, or paused on a
                // different playlist. Example: the service is paused on this same playlist, so
                // canAutoPlay is false and an incoming AutoPlayTrack of 2 is dropped rather than
                // overriding the user's pause.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !currentPlaylist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack, taken from the launching intent, wins over playFirstPending; each
                // request is consumed whether or not playback started.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    playFirstPending = false;
                }
            }
            // Indicators are redrawn because the modes may now be read from the service's
            // playlist.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still points at the last instance until
            // onDestroy.
            audioServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onCreate and released in onDestroy. On connect it
     * first selects the shared cache file and then passes the activity-specific cache file name to
     * mergeAndDelete.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio316200_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time label while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The flag starts false, so the first tick hides the label and the next one shows it
            // again; the label alternates once per tick while the timer runs.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread; used to post dialog switches so they run after
     * the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Copies the service position into the seek bar and time label and reschedules itself on the
     * seek bar every 1000 ms while the service reports playing, so the loop ends by itself once
     * playback pauses or stops. A position of -1 shows "0:00". updateControls starts the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from a track's tags. With a title, the non-empty album, year and artist
     * follow in parentheses separated by commas, and a remote item adds its URL; without a title
     * the URL alone is used. Example: title "Song", empty album, year "1999", artist "Band" gives
     * "Song (1999, Band)", and a remote item then appends a space and its URL. A null item, or one
     * with neither title nor URL, yields "".
     */
    private String buildListeningText(AudioItem item) {
        String text = "";

        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String album = item.album;
                String year = item.year;
                String artist = item.artist;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;

                if (hasAlbum || hasYear || hasArtist) {
                    text += " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasYear) {
                        text += year;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                    } else if (hasArtist) {
                        text += artist;
                    }
                    text += ")";
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                text = item.url;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
        }

        // Non-empty text is wrapped in the listening_to format; empty text stays empty.
        text = text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
        return text;
    }

    /**
     * Runs a set-sound action once storage write permission is held. Request codes 1, 2 and 3 map
     * to sound types 1, 2 and 4, the values getTypeName accepts. Without the permission it either
     * shows a rationale dialog first or asks directly, and the answer arrives in
     * onRequestPermissionsResult under the same request code, which then reads pendingItemIndex.
     */
    private void setAudioWithPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The system request is made only after the user agrees in the rationale dialog;
                // declining or cancelling drops the pending action.
                showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                switch (choice) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio316200.this,
                                                new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the action runs at once; alarm request code 3
            // becomes sound type 4 here.
            switch (requestCode) {
                case 1:
                    setAudioAs(itemIndex, 1);
                    break;

                case 2:
                    setAudioAs(itemIndex, 2);
                    break;

                case 3:
                    setAudioAs(itemIndex, 4);
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks Audio316200_PlaylistManager to load the saved playlist JSON, passing expiryInterval as
     * the maximum age in milliseconds. The answer comes back as PLAYLIST_LOADED, which installs
     * the playlist, or PLAYLIST_NOT_LOADED, which falls back to expandPlaylist. onCreate and
     * onRestart pass 86400000 ms, that is 24 hours, and onCreate passes 0 while a track info
     * dialog is showing or pending.
     */
    private void loadPlaylist(long expiryInterval) {
        Intent loadIntent = new Intent(this, Audio316200_PlaylistManager.class);
        loadIntent.setAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.LOAD");
        loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio316200_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryInterval);
        startService(loadIntent);
    }

    /**
     * TrackInfo2.empty() is compared by reference, so only that shared instance counts as "no
     * stream info". Album, artist and year come from the tags of an asset or a file; without tags
     * those dialog sections stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 info, TrackInfo tags) {
        if (info != null && info != TrackInfo2.empty()) {
            String eol = System.getProperty("line.separator");

            // A blank line separates the playlist title from the stream's current song. Example:
            // item title "Radio One" and song "Tune" give "Radio One", an empty line, then "Tune".
            String eol2 = eol + eol;

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + eol2 + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // Any non-zero status counts as online.
            String state = getString((info.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline);

            // The stream block lists status, current and unique listeners, peak listeners, maximum
            // listeners and bitrate, one per line.
            trackInfoShoutcast = state;
            trackInfoShoutcast += eol;
            trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            trackInfoShoutcast += eol;
            trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners);
            trackInfoShoutcast += eol;
            trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners);
            trackInfoShoutcast += eol;
            trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Without tags these become empty, which makes onPrepareDialog hide the album, artist and
        // year sections.
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoYear = tags != null ? tags.year : "";

        trackInfoDescription = item.description;
    }

    /**
     * Clears the fetch state and then, on a later turn of the main loop, closes progress dialog 3,
     * stores the new info, resets the scroll offset and shows dialog 2. Posting lets this be
     * called from inside onPrepareDialog for dialog 3, as the matched-URL path there does. Nothing
     * is shown if handler is null.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, info, tags);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastBad(item.url);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, redraws
     * the indicator, saves the mode under PLAYLIST_MODE and shows the toast text when it is
     * non-empty. The service's list is reshuffled only when its order differs from the activity's,
     * so a shared instance that was just shuffled is not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (currentPlaylist == null || !serviceList.hasSameOrder(currentPlaylist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // getShuffleMode reads this key first, so the stored mode outlives the playlist
                // object.
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE keeps the current icon and uses the primary tint; SEQUENTIAL and any other mode show
     * the plain shuffle icon in the dimmer secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null) {
            int color = primaryColor;

            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    break;

                default:
                    shuffleIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon dimmed with the secondary tint; ONE_TRACK switches to the
     * repeat-one icon and ALL_TRACKS to the repeat icon, both keeping the primary tint applied at
     * the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            int color = primaryColor;

            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    repeatIndicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service and to the activity's playlist, redraws the indicator
     * and saves it under REPEAT_MODE, which getEffectiveRepeatMode reads first. The toast is
     * skipped for null or empty text, as the options menu passes.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the BUTTON_POSITIVE or
     * BUTTON_NEGATIVE value it receives; dismissing with back or a tap outside reaches only the
     * cancel listener.
     */
    private void showConfirmDialog(String message,
                                           DialogInterface.OnClickListener clickListener,
                                           DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertDialogBuilder =
                new AlertDialog.Builder(Audio316200.this);

        alertDialogBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        alertDialogBuilder.create().show();
    }

    /**
     * Shows the pause button only when visible is true and the service is playing this activity's
     * playlist; in every other case the play button shows instead. Example: updateControls passes
     * isPlaying() true while the service holds another list, and the play button still appears.
     */
    private void setPlayPauseVisible(boolean visible) {
        boolean playing = visible && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * returns for it exists on disk.
     */
    private boolean isFileCached(String cacheFileName) {
        boolean fileCached = false;

        if (cacheService != null) {
            if (cacheFileName != null && cacheFileName.length() > 0) {
                fileCached = (new File(cacheService.getFilePath(cacheFileName)).exists());
            }
        }

        return fileCached;
    }

    /**
     * False for a null URL or one equal to lastBadHtml; true otherwise.
     */
    private boolean differsFromLastBad(String url) {
        return !(url == null || url.equals(lastBadHtml));
    }

    /**
     * From Android 6.0 writing system settings is granted on a system screen rather than through a
     * runtime dialog, so after the user agrees this opens that screen with request code 50.
     * onActivityResult then re-checks the permission and resumes through setAudioWithPermission
     * with the pending values saved here.
     */
    private void requestWriteSettings(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent allowIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens this app's entry on the settings screen
                                // directly.
                                allowIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                                startActivityForResult(allowIntent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping its playing position. A service
     * playlist matching neither the current nor the new list is left alone and the method returns
     * early. Otherwise the playing index is taken from the service list when it still points at
     * the service's current item, and is else looked up in the new list by item, then by URL.
     * Example: the service plays item X, its recorded index is stale and X sits at 5 in the new
     * list, so 5 becomes current. The player state is copied before the hand-over.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.checkConsistency();

                if (!servicePlaylist.isSameAs(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    } else {
                        int playingTrack = servicePlaylist.getCurrentIndex();
                        if (playingTrack == -1
                                || !(AudioItem.areSame(servicePlaylist.getItem(playingTrack), audioService.getCurrentItem()))) {
                            AudioItem playingItem = audioService.getCurrentItem();
                            if (playingItem != null) {
                                playingTrack = newPlaylist.indexOf(playingItem);
                                if (playingTrack == -1) {
                                    playingTrack = newPlaylist.indexOfUri(playingItem.url);
                                }
                            } else {
                                playingTrack = -1;
                            }
                        }

                        if (newPlaylist.isValidIndex(playingTrack)) {
                            newPlaylist.setCurrentIndex(playingTrack);
                        }
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; otherwise reuses the single toast so repeated messages replace
     * each other.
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
     * Starts SetRingtoneService with the track, the playlist folder and the sound type (1, 2 or
     * 4). It refuses with a toast when external storage is not mounted, no playlist exists, the
     * index is invalid, the track is a live stream, or a ringtone is requested on a device without
     * telephony.
     */
    private void setAudioAs(int itemIndex, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(itemIndex)) {
                    item = currentPlaylist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.folder);
                    setIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value, including request code
     * 3, throws IllegalArgumentException, so callers must convert request codes first.
     */
    private String getTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * Negative indexes are ignored; any other index starts that track at once.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected reads back. Nothing is added for an invalid index; the info entry
     * needs a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches context menu choices by group id: 1 to 3 set a sound, 4 shares, 6 shows track
     * info, and 11 to 19 download, play, pause, stop, rewind or delete the cached copy of the
     * track whose index is the item id. Item id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Showing dialog 3 triggers onPrepareDialog, which starts the info fetch for
        // pendingInfoItem.
        if (groupId == 6) {
            if (currentPlaylist != null) {
                AudioItem selected = currentPlaylist.getItem(itemId);
                if (selected != null) {
                    pendingInfoItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each set-sound action needs the write-settings permission first and storage
                // permission second; the request code chosen here travels through both steps.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (currentPlaylist != null) {
                        AudioItem selected = currentPlaylist.getItem(itemId);
                        if (selected != null) {
                            String shareText = buildListeningText(selected);
                            // Falls back to naming the app when the track yields no text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                // Downloads the track and plays it once the download completes: the play intent
                // carries the track index, playlist id, manager prefs name, optional title and a
                // PendingIntent that reloads the saved playlist, and it is wrapped in a
                // PendingIntent the cache service fires later. Live streams and tracks that are
                // not downloadable are skipped.
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        // Two request codes are drawn from IdGenerator.next(). A PendingIntent
                        // with the same request code and an equal intent would resolve to the
                        // existing one, so separate codes keep the play and load intents apart.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = currentPlaylist;
                        String title = selected.title;

                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio316200_PlaylistManager.getPrefsName());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio316200_PlaylistManager.createLoadIntent(this,
                                "Audio316200_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // Uses the bound cache service when available; otherwise the download
                            // is requested by starting the service with the DOWNLOAD action and
                            // the same data as extras.
                            if (cacheService != null) {
                                cacheService.queueDownload(selected.url, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                        selected.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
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
                // Downloads without autoplay, by a direct call when bound or by a DOWNLOAD intent
                // with AUTOPLAY false otherwise.
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    selected.url);
                            downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.downloadFile(selected.url);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling works only while the cache service is bound.
                if (currentPlaylist != null && cacheService != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        cacheService.cancelDownload(selected.url);
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the chosen track is the current one in the playlist
                // the service is playing, so they cannot interrupt a different list.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSameAs(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                // Rewinds the track: when it is the one playing, the service seeks to 0; in either
                // case the cache service's stored progress for its URL is reset to 0 when the
                // service is bound. The list is redrawn only when something changed.
                if (audioService != null && currentPlaylist != null) {
                    boolean changed = false;
                    if (currentPlaylist.isSameAs(audioService.getPlaylist())
                            && currentPlaylist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.updateProgress(currentPlaylist.getUrl(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.updateProgress(currentPlaylist.getUrl(itemId), 0);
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

            case 19:
                // Deletes the cached copy directly when bound, otherwise through a DELETE intent
                // to the cache service.
                if (currentPlaylist != null) {
                    AudioItem selected = currentPlaylist.getItem(itemId);
                    if (selected != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent(
                                    "com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    selected.url);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCached(selected.url);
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
     * Receives AudioService broadcasts and ignores every one of them unless the service is playing
     * this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
                // throws for null or for any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        resetProgress();
                        setPlayPauseVisible(false);
                        stopBlink();
                        // On stop the title is blanked unless it already reads no_track.
                        if (statusText != null &&
                                !statusText.equals(Audio316200.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayPauseVisible(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // updateControls sets the seek range and starts the progress loop for the
                        // new track.
                        updateControls();
                        setPlayPauseVisible(true);
                        stopBlink();
                        break;

                    case Paused:
                        setPlayPauseVisible(false);
                        runBlinkTimer();
                        break;

                    default:
                        break;
                }

                // Rows show per-track state, so the list is redrawn after every state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text arriving while the player is stopped
                // is blanked unless the title already reads no_track; example: stopped with title
                // "Song A", an incoming "Song B" leaves the title empty.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(Audio316200.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                } else {
                    nowPlaying = Audio316200.this.getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles replies from Audio316200_PlaylistManager: a loaded or expanded playlist replaces
     * currentPlaylist, a failed load falls back to expansion, and an expansion error collapses the
     * refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced: true when the service has no
                // playlist or holds the old one, in which case the replacement is handed to it as
                // well.
                boolean playing = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));

                // The new playlist takes the modes in effect now, which come from saved
                // preferences first.
                Playlist.RepeatMode oldRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist;

                newPlaylist = Audio316200_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshAdapter();
                    refreshIndicators();
                    // The loaded branch saves here; the expanded branch below does not, since
                    // expandPlaylist already asks the manager to save after expanding.
                    savePlaylist();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                runBlinkTimer();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without the save, followed by collapsing the
                // refresh indicator.
                boolean playing = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
                        .isSameAs(currentPlaylist));

                Playlist.RepeatMode oldRepeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                Playlist newPlaylist;

                newPlaylist = Audio316200_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = oldRepeatMode;
                    currentPlaylist.shuffleMode = oldShuffleMode;
                    mergePlaylist(currentPlaylist);
                    refreshAdapter();
                    refreshIndicators();
                    if (playing) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshProgress();
            } else if ("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, collapsing the refresh indicator.
                String status = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Binds the cache service for the activity's lifetime, inflates the control bar, wires the
     * buttons and the list, restores saved dialog and menu state, then obtains the playlist. If
     * the playlist manager is already loading or expanding, its broadcast delivers the result;
     * otherwise an expandable playlist is loaded through the manager and a fixed one is built here
     * from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean playlistManagerWasStarting;
        boolean regenerateKV;
        boolean trackInfoPending;

        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Audio316200_activity_title);

        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id declared in its own layout.
            controlsView.setInflatedId(ViewStub.NO_ID);
            View inflated = controlsView.inflate();

            if (inflated == null) {
                controlsView.setVisibility(View.GONE);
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

        if (appIndex == -1) {
            appIndex = AppInfo.getIndex(this);
        }

        if (savedInstanceState != null) {
            // A restored pendingInfoItem also counts as pending, so the fetch dialog is rebuilt
            // with its item.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreating the activity does not
            // restart the track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // Avoids starting a second load or expansion while one is running, for example after a
        // rotation.
        playlistManagerWasStarting = Audio316200_PlaylistManager.isLoadingOrExpanding(this);

        if (!playlistManagerWasStarting) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                    R.array.Audio316200_track_types, R.array.Audio316200_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // 86400000 ms allows a saved playlist up to 24 hours old; 0 is passed while a
                // track info dialog is showing or pending.
                loadPlaylist((!showingTrackInfo && !trackInfoPending)
                        ? 86400000L : 0L);
            } else {
                // A fixed playlist is built at once from the track file, title, description and
                // type arrays under the asset folder, with the saved modes and the class name as
                // its id.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.folder = "Audio316200/playlist_4";

                Playlist.PlaylistExpander loaded = expander.addTracks(this,
                        R.array.Audio316200_track_files, R.array.Audio316200_track_titles,
                        R.array.Audio316200_track_descriptions, R.array.Audio316200_track_types);

                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.id = getClass().getName();
                currentPlaylist = loaded.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                regenerateKV = Playlist.isExpandable(this,
                        R.array.Audio316200_track_types, R.array.Audio316200_track_files);
                playlistExpandable = regenerateKV;
                needRefresh = regenerateKV;
            }
            // Shows the refresh indicator, or records the request until the menu exists.
            if (Audio316200_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        WindowManager windowMan = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMan.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme derive the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A textColor of -1 leaves the control bar background unchanged; themePrimary is passed on as
     * the tint.
     */
    @Override
    protected void onToolbarSwatchReady(int textColor, int themePrimary) {
        LinearLayout layout;

        if (textColor != -1) {
            toolbarColor = textColor;
            layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(themePrimary);
    }

    /**
     * Derives the control tints. A tintColor of -1 is resolved from the toolbar theme's text color
     * and left unchanged when no theme is set; secondaryColor is then derived from the primary
     * through the same theme, or equals it without one. Primary tints play, pause, previous, next,
     * title and both times; secondary tints the shuffle and repeat indicators.
     */
    private void applyToolbarTheme(int tintColor) {
        if (tintColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                primaryColor = tintColor;
            }
        } else {
            primaryColor = tintColor;
        }
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Creates managed dialogs: 2 is the track info dialog and 3 an indeterminate progress dialog
     * while info is fetched. The framework keeps each created dialog for reuse, so the contents
     * are filled in onPrepareDialog on every show, and removeDialog(3) discards the progress
     * dialog so the next request builds a new one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;

        switch (id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Clearing the flag keeps the dialog from reappearing after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling the progress dialog cancels the running fetch and discards the
                    // dialog; with no fetch running nothing is cleared.
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog  = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Dialog 2 fills the title, falling back to track_has_no_title, and shows artist, album, year,
     * stream and description each with heading and divider, hiding all three views when the value
     * is empty. Dialog 3 starts the fetch for pendingInfoItem, or closes itself when there is
     * none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(R.string.track_has_no_title);
                        }
                    }

                    View heading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View line = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.album_heading);
                    line = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.year_heading);
                    line = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = (View) trackInfoView.findViewById(R.id.description_heading);
                    line = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout, so the restored
                                // offset applies to the laid-out text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    TrackInfoCallback callback = null;

                    // Live streams are queried through StreamInfoTask unless the URL matches
                    // lastBadHtml, in which case empty stream info is shown at once.
                    if (pendingInfoItem.trackType.isLiveStream()) {
                        if (differsFromLastBad(pendingInfoItem.url)) {
                            pendingInfoItem = item;
                            StreamInfoTask stream = new StreamInfoTask(
                                    new StreamInfoTask.Callback() {
                                        @Override
                                        public void onResult(TrackInfo2 info) {
                                            infoTask = null;
                                            pendingInfoItem = null;
                                            removeDialog(3);
                                            showTrackInfo(item, info, null);
                                        }

                                        // Called on the fetch's thread, before onResult gets null
                                        @Override
                                        public void onError(String html, int code) {
                                            if (html != null) {
                                                lastBadHtml = html;
                                            }
                                        }
                                    }
                            );
                            infoTask = stream;
                            stream.execute(pendingInfoItem.url);
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        pendingInfoItem = item;
                        callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                infoTask = null;
                                pendingInfoItem = null;
                                removeDialog(3);
                                showTrackInfo(item, TrackInfo2.empty(), info);
                            }
                        };
                        // Asset tracks are read from the app's assets with the playlist folder
                        // prefixed, so URL "a.mp3" in folder "Audio316200/playlist_4" opens
                        // "Audio316200/playlist_4/a.mp3"; if opening fails, empty info is shown
                        // instead. Other tracks read their tags from the URL through UrlInfoTask.
                        if (pendingInfoItem.isAsset()) {
                            AssetInfoTask asset = new AssetInfoTask(callback);
                            infoTask = asset;
                            try {
                                String filename = pendingInfoItem.url;
                                String folder = currentPlaylist != null ? currentPlaylist.folder : "Audio316200/playlist_4";
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(filename);
                                asset.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask url = new UrlInfoTask(callback);
                            infoTask = url;
                            url.execute(pendingInfoItem.url);
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed on the next turn of
                    // the main loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Cancels any info fetch, stops the blink timer and unbinds the cache service bound in
     * onCreate; the AudioService binding was already released in onStop.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        super.onDestroy();
    }

    /**
     * Binds AudioService unless already bound or connecting, and registers the service, ringtone
     * and playlist manager receivers with the local broadcast manager; each receiver field is
     * null-checked so a second onStart without onStop does not register twice. onStop reverses all
     * of this.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioServiceBound && !audioServiceConnecting) {
            audioServiceConnecting = true;
            Intent startIntent = new Intent(this, AudioService.class);
            startIntent.setAction("com.mivorio.dev731714.app796862.audio.action.START");
            startIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the list scroll position and current track each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        configRetained = false;
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache scan, unbinds the player, unregisters the three receivers, clears the cached title and
     * seek bar views and collapses the refresh indicator.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio316200_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioServiceBound || audioServiceConnecting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceConnecting = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from stopped, an expandable playlist is refreshed by the manager's status:
     * EXPANDED starts a new expansion and SAVED a load with a 24 hour maximum age; other statuses
     * do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio316200_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Saves dialog and menu state under the same keys onCreate reads; the scroll offset is
     * captured only while the track info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio316200_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings; if the
     * permission is now granted the pending action continues into the storage check, otherwise it
     * is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1) {
                        if (pendingItemIndex != -1) {
                            setAudioWithPermission(pendingRequestCode, pendingItemIndex);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Play hands the activity's playlist to the service and starts it at the playlist's current
     * index, or 0 without a playlist. Previous and next go through the service when it is playing
     * this list; otherwise they only move the playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        Intent startExIntent;
        int trackIndex;

        int vId;

        if (v == null) {
            return;
        }
        vId = v.getId();

        if (vId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;

                startExIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                trackIndex = 0;

                if (currentPlaylist != null) {
                    trackIndex = currentPlaylist.getCurrentIndex();
                }

                startExIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                startExIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                startService(startExIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vId == R.id.pause) {
            if (audioService != null) {
                startExIntent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());

                startService(startExIntent);
            }
        } else if (vId == R.id.stop) {
            if (audioService != null) {
                startExIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());

                startService(startExIntent);
            }
        } else if (vId == R.id.prev) {
            if (isPlayingPlaylist()) {
                startExIntent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());

                startService(startExIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio316200.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vId == R.id.next) {
            if (isPlayingPlaylist()) {
                startExIntent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());

                startService(startExIntent);
            } else {
                if (currentPlaylist != null) {
                    currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio316200.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }

        } else if (vId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL counts as on
            // and turns shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (vId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getEffectiveRepeatMode();

            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each step.
            switch (mode) {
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
        }
    }

    private void runBlinkTimer() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the label visible after stopping so it is not left hidden mid-blink; does nothing
     * until the time view has been looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getEffectiveRepeatMode());
    }

    /**
     * The refresh item stays only when needRefresh is set, and a progress request made before the
     * menu existed is replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInActionBar) {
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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * True only when Environment reports MEDIA_MOUNTED, that is, mounted with read and write
     * access.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu is not built yet, the request is stored in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Builds "audio_event" from the lower-cased activity type word.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes; shuffle checks
     * the on entry for any mode other than SEQUENTIAL.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                switch (mode) {
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;

                    default:
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                repeatMode = getEffectiveRepeatMode();
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case OFF:
                        break;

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
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. The repeat entries act only
     * when a playlist exists. Share builds text from the service's now-playing item when it is
     * prepared, otherwise from the playlist's current item, and falls back to the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio316200.this, audioService.getClass());
                    startService(stopIntent);
                }
                return true;

            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return super.onOptionsItemSelected(item);

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return super.onOptionsItemSelected(item);

            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String trackName = audioService.getNowPlayingText();

                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(Audio316200.this.getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackName);
                    }
                    AudioItem item1 = audioService.getCurrentItem();

                    // For a remote track the URL follows the text, separated by a space.
                    if (item1 != null && item1.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item1.url;
                    }
                } else {
                    if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                        shareText = buildListeningText(currentPlaylist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appIndex));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(sendIntent);
                break;
            }

            default:

                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Central check across the activity: the service is bound and holds a playlist that isSameAs
     * the activity's. Many handlers act only when it is true.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && currentPlaylist != null &&
                currentPlaylist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as telephony present; only a phone type of PHONE_TYPE_NONE
     * counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Before API 23 the permission is granted at install, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System
                .canWrite(this) : true;
    }

    /**
     * Maps request codes 1, 2 and 3 to sound types 1, 2 and 4 and runs the pending action only
     * when the first result is granted. The pending fields are cleared afterwards for every
     * request code, including ones passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    private void setCurrentTime(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    private void setTotalTime(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is kept for the saved state
     * even when the view is absent.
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
     * Re-finds the seek bar on each call. While the service plays this playlist the bar is
     * enabled; once prepared it gets the duration as maximum, the position, the total time and the
     * progress loop, and the title is filled only when none is shown or it reads no_track. User
     * drags seek the service only while it plays this list. Otherwise every control is reset to
     * no_track and 0:00.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                setPlayPauseVisible(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                setPlayPauseVisible(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Resets the seek bar and time label to the start, finding the bar again if it was dropped.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Returns the mode saved in preferences; getSavedShuffleMode supplies SEQUENTIAL when nothing
     * was saved, so the playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode, with OFF as the final default.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stored names come from mode.name(), and Enum.valueOf throws for a name that is not a
     * constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }

        return mode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }
    /**
     * Stores an empty playlist template with folder, load mode, saved modes and id as the
     * manager's current playlist, then starts the manager's EXPAND action with the resource array
     * ids, the file name and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED
     * or ERROR, and the refresh indicator runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(getApplicationContext(), Audio316200_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
                new Playlist.PlaylistExpander(this);

        expander.folder = "Audio316200/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.id = getClass().getName();

        Audio316200_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.setAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.EXPAND");
        expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio316200_track_files);
        expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio316200_track_titles);
        expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio316200_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio316200_track_types);
        expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio316200_playlist.json");
        expandIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setter before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(this, Audio316200_PlaylistManager.class);
        saveIntent.setAction("com.mivorio.dev731714.app796862.Audio316200.PlaylistManager.action.SAVE");
        saveIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio316200_playlist.json");
        Audio316200_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    /**
     * Scrolls to the first row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreListIndex() {
        SharedPreferences listIndexPrefs = getPreferences(Context.MODE_PRIVATE);
        if (listIndexPrefs != null) {
            int listIndex = listIndexPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playlist's player state and current index.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstIndex =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstIndex == -1) {
                firstIndex = 0;
            }

            SharedPreferences listIndexPrefs = getPreferences(Context.MODE_PRIVATE);
            if (listIndexPrefs != null) {
                SharedPreferences.Editor e = listIndexPrefs.edit();
                if (e != null) {
                    e.putInt("listIndex", firstIndex);
                    if (currentPlaylist != null) {
                        e.putString("playerState", currentPlaylist.playerState.name());
                        e.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * Track to start once the service and playlist are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Creates the adapter once, with this activity as its three listeners, and afterwards only
     * swaps its playlist. It then restores the scroll position and, if the service is set, applies
     * a pending autoplay request under the same idle-player rule as onServiceConnected. Requests
     * stay pending while the service is absent.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio316200));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListIndex();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean playing = currentPlaylist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstPending = false;
        }
    }

    /**
     * Marks the track current, then hands the playlist to the service and sends a play intent with
     * the index, but only when the adapter has an item at that index and audioService is set. When
     * audioServiceBound is false the same intent is used to bind again; otherwise the controls are
     * refreshed. titleView is cleared so the next title update looks it up again.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter;

        adapter = null;

        AudioItem nextItem;

        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }

        adapter = (PlaylistAdapter) recyclerView.getAdapter();
        nextItem = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;
        if (nextItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                        Audio316200.this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);

                titleView = null;
                if (!audioServiceBound) {
                    audioServiceConnecting = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Runs on a background thread and reads fields the main thread also writes. With the
         * player set, each cached track's flags are corrected against the files on disk, queued
         * downloads resume if allowed, stale PLAYING or STREAMING states become STOPPED, and the
         * playing track receives PLAYING, STREAMING or PAUSED. Without the player only the file
         * checks run. Returns whether anything changed.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            Playlist playlist = currentPlaylist;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingThis = currentPlaylist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, the empty item makes isCurrent false
                    // for every track.
                    AudioItem playingItem = playingThis ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            boolean isCurrent = track.isSameAs(playingItem);

                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                // A track flagged cached loses the flag when storage is
                                // unavailable or its file is gone; a DOWNLOADED track without the
                                // flag gains it if the file exists, otherwise its state returns to
                                // NONE.
                                if (cached.cached) {
                                    if (!(storageAvailable && isFileCached(cached.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isFileCached(cached.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cached.state;
                                // Queued downloads are re-queued only when NetworkState allows
                                // downloading, and never for live streams or items that cannot be
                                // downloaded.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                        cacheService.downloadFile(track.url);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !isCurrent)) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (playingThis && isCurrent) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = currentPlaylist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = currentPlaylist.getItem(i);
                        if (track != null) {
                            String uri = track.url;
                            if (cacheService.hasItem(uri)) {
                                CacheItem cached = cacheService.getCacheItem(uri);
                                if (cached.cached) {
                                    if (!(storageAvailable && isFileCached(cached.fileName))) {
                                        cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && isFileCached(cached.fileName)) {
                                        cacheService.setItemFlag(uri, true);
                                    } else {
                                        cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list only when the scan finished without being cancelled and reported a
         * change.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
