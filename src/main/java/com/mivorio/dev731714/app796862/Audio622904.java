/*
 * Runs a screen that plays a fixed audio playlist. It has play, pause, previous and next buttons,
 * shuffle and repeat toggles, a seek bar, and per-row actions: set a track as ringtone,
 * notification or alarm sound, share it, show track info, and download, play or delete a cached
 * copy. Playback goes to a bound AudioService and caching to a bound AudioCacheService. State
 * comes back as local broadcasts, whose receivers are registered in onStart and unregistered in
 * onStop. Audio622904_PlaylistManager builds, loads, expands and saves the playlist and hands it
 * over through its static current-playlist accessors. Shuffle and repeat modes persist in one
 * preferences file; list scroll, player state and current index persist in another.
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

public class Audio622904 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean loggingEnabled = true;
    /**
     * Static, so every instance of this activity shares the one checker that isParentReachable
     * consults.
     */
    private static MivorioActivity.ActivityChecker themeChecker = new MivorioActivity.ActivityChecker();

    /**
     * Passed to AppInfo.getAppName to name the app in the fallback share text.
     */
    int stationId = -1;
    /**
     * Despite its name, this holds the permission request code (one of PERMISSION_SET_*) set by
     * requestStorageAndSet or requestWriteSettingsAndSet; -1 means no request is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Holds the playlist row that a pending ringtone, notification or alarm request applies to; -1
     * means none. It is cleared together with pendingTrackIndex.
     */
    private int pendingRingtoneType = -1;
    /**
     * The bound playback service, taken from the binder in onServiceConnected; null until then and
     * again after onDestroy, so every use checks it.
     */
    private AudioService playbackService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist this screen shows. The service may hold another one; isPlayingThisPlaylist
     * compares the two with isSameAs.
     */
    private Playlist playlist;
    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    private int controlColor = -536870913;
    private int toolbarColor;
    private int indicatorColor = -536870913;
    /**
     * serviceBound is set once the connection callback runs; bindRequested is set as soon as
     * bindService is called. Together they keep onStart and playTrack from binding twice and let
     * onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These menu switches gate the context menu entries and the share action;
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Flipped on every blinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean statusVisible = false;
    /**
     * Created while the activity is constructed, on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotationValue = -1;
    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager instead of being built here; saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from a notification; cleared after the first
     * auto-play attempt.
     */
    private boolean autoPlayOnStart;
    /**
     * Row to auto-play, taken from the launch intent's AutoPlayTrack extra on a fresh launch; -1
     * means none. It takes priority over autoPlayOnStart.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh action item, or null when the menu is not created yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress was requested before the menu existed, so
     * onCreateOptionsMenu can start it later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    private boolean retainingConfig;
    private CacheSession cacheSession;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * A running cache sync task, if any; onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Views below are looked up lazily on first use. onStop clears titleView and seekBar so they
     * are found again after the next start.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;

    /**
     * Mirrors the playback service's broadcasts onto the controls. Every broadcast is ignored
     * while the service is not playing this screen's playlist, so another screen's playback never
     * changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not the name of a
                // PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch (state) {
                    case Stopped:
                        // onStop clears seekBar, so a broadcast that arrives after a restart finds
                        // it again here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingStatus();
                        // The title is blanked only when it is not the "no track" text, so that
                        // message stays visible after a stop.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (playbackService != null) {
                            setTrackTitle(playbackService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingStatus();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the timer makes the current time flash;
                        // stopBlinkingStatus, called for every other state here, stops it and
                        // restores visibility.
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // Redrawn after every state change so the rows that show the playing track follow
                // the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                // The position uses the same unit as the seek bar maximum, which updatePlaybackUi
                // takes from getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // Non-empty text is blanked while the service is stopped and the title is not
                // already "no track"; empty or missing text becomes the "no track" message.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (playbackService != null
                            && playbackService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a broadcast without one leaves the
                // title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
     * manager's current playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh
     * progress. PLAYLIST_SAVED, though in the filter, matches no branch and is ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the old playlist: true when the service has no playlist or holds one that
                // isSameAs the old one.
                boolean hasPlaylist = playbackService != null
                        && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist));
                // Read before the swap. Both getters prefer the saved preferences, so the loaded
                // playlist takes on the user's saved modes.
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                // The manager passes the playlist through a static field, not through the
                // broadcast extras.
                Playlist loadedPlaylist = Audio622904_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // a service playlist that is a different playlist is left alone
                    syncService:
                    if (playbackService != null && playlist != null) {
                        // break syncService leaves this whole block, so a service that holds a
                        // different playlist keeps it and is not handed the loaded one.
                        Playlist servicePlaylist = playbackService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkConsistency();
                            // When the playlists are the same playlist but do not match, the
                            // loaded copy's current index is realigned with what the service is
                            // actually playing.
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSameAs(playlist)) {
                                    break syncService;
                                }
                                // If the service's own index is -1 or no longer points at its
                                // current item, the item is searched in the loaded playlist by
                                // identity and then by URL. For example, a current item whose URL
                                // sits at row 4 of the loaded list gives index 4.
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playbackService.getCurrentItem())) {
                                    AudioItem item = playbackService.getCurrentItem();
                                    if (item != null) {
                                        index = playlist.indexOf(item);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(item.url);
                                        }
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                                // isValidIndex filters out -1 and any out-of-range value, which
                                // leaves the loaded playlist's index unchanged.
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            // Copies the service's state so the saved playlist and the row display
                            // reflect current playback.
                            playlist.playerState = playbackService.getState();
                        }
                        // The service now holds this exact Playlist object, and playback of the
                        // next track starts from position 0.
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the loaded branch saves. The expand request already asks the manager to
                    // save after expanding.
                    savePlaylistToFile();
                    // Uses the check made before the swap, so the service is updated again when it
                    // held the previous playlist or none.
                    if (hasPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    // Re-arms the flashing time when the loaded playlist is the one paused in the
                    // service.
                    if (playbackService != null && isPlayingThisPlaylist() && playbackService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption steps as PLAYLIST_LOADED, except that no save is started and the
                // playback controls are not refreshed.
                boolean hasPlaylist = playbackService != null
                        && (playbackService.getPlaylist() == null || playbackService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode loadedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622904_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.shuffleMode = loadedShuffleMode;
                    // a service playlist that is a different playlist is left alone
                    syncService:
                    if (playbackService != null && playlist != null) {
                        Playlist servicePlaylist = playbackService.getPlaylist();
                        if (servicePlaylist != null) {
                            Playlist.checkConsistency();
                            if (!servicePlaylist.matches(playlist)) {
                                if (!servicePlaylist.isSameAs(playlist)) {
                                    break syncService;
                                }
                                int index = servicePlaylist.getCurrentIndex();
                                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), playbackService.getCurrentItem())) {
                                    AudioItem item = playbackService.getCurrentItem();
                                    if (item != null) {
                                        index = playlist.indexOf(item);
                                        if (index == -1) {
                                            index = playlist.indexOfUri(item.url);
                                        }
                                    }
                                    else {
                                        index = -1;
                                    }
                                }
                                if (playlist.isValidIndex(index)) {
                                    playlist.setCurrentIndex(index);
                                }
                            }
                            playlist.playerState = playbackService.getState();
                        }
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (hasPlaylist) {
                        playbackService.setPlaylist(playlist);
                        playbackService.startPosition = 0;
                    }
                }
                // Runs even when the manager returned no playlist, so the progress indicator does
                // not keep spinning.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf throws if the STATUS extra is not the name of a PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Rebuilds the playback controls from the service. When the service plays this playlist, it
     * enables seeking, fills in position and duration, and starts the one-second progress updates
     * while playing. Otherwise it resets everything to the idle "no track" look. The seek bar is
     * looked up again because onStop clears it.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (playbackService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                // Duration and position are read only after the service reports it is prepared;
                // before that, the bar stays at 0.
                if (playbackService.isPrepared()) {
                    seekBar.setMax(playbackService.getDuration());
                    // The title is replaced only when it is missing or still "no track", so an
                    // error message shown by the receiver is kept.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playbackService.getNowPlayingText());
                    }
                    int position = playbackService.getPosition();
                    // -1 means the service has no position, and the display falls back to 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = playbackService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // progressUpdater reschedules itself every 1000 ms while the service is
                    // playing and stops rescheduling once playback stops.
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each call. Only changes made by the user
                // are forwarded, and the playlist check is repeated at drag time because the
                // service may have switched playlists since.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // While another playlist is playing, dragging still updates the time label
                        // but does not seek.
                        if (fromUser && playbackService != null) {
                            if (isPlayingThisPlaylist()) {
                                playbackService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    { }
                });

                // Syncs the buttons with the service's actual playing flag at the end of the
                // refresh.
                updatePlayPauseButtons(playbackService.isPlaying());
            }
            else {
                // Idle state: seeking is disabled, both times read 0:00, the title shows "no
                // track", and the rows are redrawn to drop any playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinkingStatus();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The blink may have left the label invisible, so it is forced visible after the timer stops.
     */
    private void stopBlinkingStatus() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows exactly one of the two buttons. When showPlayButton is true the pause button is shown
     * and play is hidden, and the reverse otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Requires both a playing state and this playlist being the service's, so playback of
        // another screen shows the play button here.
        boolean showPlayButton = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlayButton) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlayButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, because the receivers compare
        // against it and onSaveInstanceState stores it.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the icon, then stores it.
     * getRepeatMode reads the stored value first, so storing it is what makes the change stick.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (playbackService != null) {
            playbackService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // commit writes synchronously, so the mode is stored before any later read of the
        // preferences.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(repeatModePrefsKey, mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null here and so show no toast; the indicator button passes text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            // Hands the service this playlist and asks it to play the current row, or row 0 when
            // there is no playlist.
            if (id == R.id.play) {
                if (playbackService != null) {
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                    // Uses the service's own play action and class so the intent goes to that
                    // exact service.
                    Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName = getAnalyticsEvent();
                    String itemId = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local cursor moves and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playbackService.getPreviousAction(), null, this, playbackService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                // Same split as previous: the service advances when it owns this playlist,
                // otherwise the playlist steps forward with the MANUAL reason.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(playbackService.getNextAction(), null, this, playbackService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each
                // step.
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

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the -1 a RecyclerView reports for a row with no position,
        // are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getAnalyticsEvent();
        String itemId = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // The group id names the action and the item id carries the row. Group 6 is track info, 1
        // ringtone, 2 notification, 3 alarm and 4 share. No items are added for an invalid row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices whose phone type is not PHONE_TYPE_NONE.
            if (ringtoneMenuEnabled
                    && hasCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // An item id of -1 carries no row, so it is left to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();
        // The group id picks the action and the item id carries the row position, as set by the
        // menu.add calls in onCreateItemContextMenu.
        switch (groupId) {
            // Ringtone, notification and alarm share one path. If the app may already write system
            // settings, it goes straight to the storage-permission step; otherwise it first asks
            // the user to grant write-settings access. The PERMISSION_SET_* code and the row
            // travel together.
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSION_SET_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsAndSet(PERMISSION_SET_RINGTONE, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSION_SET_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsAndSet(PERMISSION_SET_NOTIFICATION, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSION_SET_ALARM, index);
                    }
                    else {
                        requestWriteSettingsAndSet(PERMISSION_SET_ALARM, index);
                    }
                }
                break;
            // Shares the describeItem text for the row as plain text, or an "app name" message
            // when the item yields no text.
            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Downloads the row's file and then plays it. The play request is wrapped in a
            // PendingIntent that carries the row, playlist id, manager prefix, title and a second
            // PendingIntent that reloads the saved playlist file. The cache service is given it to
            // fire after the download.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        // IdGenerator supplies separate request codes so the play and load
                        // PendingIntents are not matched to each other or to earlier ones.
                        int requestCode = IdGenerator.next();
                        Playlist nowPlaying = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        if (nowPlaying != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", nowPlaying.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622904_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio622904_PlaylistManager.createLoadIntent(this, "Audio622904_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // Uses the bound cache service when connected; otherwise the same
                            // download is started by an intent with AUTOPLAY set.
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url, false, true, playPendingIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing; only remote, non-live items qualify, as in group 11.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                String eventName = getAnalyticsEvent();
                String itemId = getActivityTitleForAnalytics();
                break;
            // Pause only when this row is the service's current track of this same playlist;
            // auto-play is turned off first.
            case 16:
                if (playbackService != null && playlist != null) {
                    boolean playingThisOne = playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisOne) {
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);
                        startService(new Intent(playbackService.getPauseAction(), null, this, playbackService.getClass()));
                    }
                }
                break;
            case 17:
                if (playbackService != null && playlist != null) {
                    boolean playingThisOne = playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisOne) {
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);
                        startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                    }
                }
                break;
            // Rewinds the row. If it is the current track, the service seeks to 0 and the cached
            // progress is reset. Otherwise only the cached progress is reset, which needs the
            // cache service. The list redraws only when something changed.
            case 18:
                if (playbackService != null && playlist != null) {
                    boolean refresh = false;
                    boolean playingThisOne = playlist.isSameAs(playbackService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (playingThisOne) {
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);
                        playbackService.seekTo(0);
                        refresh = true;
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(index), 0);
                        }
                    }
                    else if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUrl(index), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service if connected or else by a
            // DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.url);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        }
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The item is stored before showing the progress dialog, because
                        // onPrepareDialog for GET_TRACK_INFO starts the fetch from pendingItem.
                        pendingItem = audioItem;
                        showDialog(GET_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their labels; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }

    /**
     * Moves the playlist cursor to the row, then asks the service to play it with that row as
     * TRACK_INDEX. Nothing is sent when the adapter has no item for the row or no service is bound
     * yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The cursor moves even when no playback request follows.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && playbackService != null) {
            playbackService.setPlaylist(playlist);
            playbackService.startPosition = 0;
            playbackService.setAutoPlay(false);
            Intent intent = new Intent(playbackService.getPlayAction(), null, this, playbackService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropped so the next setTrackTitle looks up the title view again.
            titleView = null;
            // If the service is not bound yet, it is bound with the same intent;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // update view showing currently playing track
                updatePlaybackUi();
            }
        }
    }

    /**
     * Receives the playback service, refreshes the controls, reconciles playlists between the
     * screen and the service, and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder iBinder)
        {
            // The binder must be a ServiceBinder; serviceRef yields the service instance.
            playbackService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (playbackService != null && isPlayingThisPlaylist()) {
                if (playbackService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // An empty service receives this playlist. A service already holding the same playlist
            // keeps its instance, and the screen and adapter adopt that instance so both share one
            // object.
            if (playlist != null && playbackService != null) {
                Playlist userPlaylist = playbackService.getPlaylist();
                if (userPlaylist == null || userPlaylist.size() == 0) {
                    playbackService.setPlaylist(playlist);
                    playbackService.startPosition = 0;
                    playbackService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSameAs(userPlaylist)) {
                        playlist = userPlaylist;
                        playbackService.startPosition = 0;
                        playbackService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(userPlaylist);
                        }
                    }
                }
                // Precedence makes idle mean "stopped, or paused on some other playlist", so
                // auto-play does not override a paused track of this playlist. Example: paused on
                // this playlist gives false || (true && false) = false.
                boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
                boolean idle = playbackService.isStopped() || playbackService.isPaused() && !samePlaylist;
                // autoPlayTrack wins over autoPlayOnStart. Both are cleared after one attempt even
                // if the service was busy, so auto-play is tried once.
                if (autoPlayTrack >= 0) {
                    if (idle) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    if (idle) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; onStop still unbinds because bindRequested stays set.
        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache service stays bound from onCreate to onDestroy, unlike the playback service, which
     * follows start and stop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName component, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this screen's own cache file name is passed
            // to mergeAndDelete.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio622904_cache.dat");
        }

        // Clears the session along with the bound flag.
        @Override
        public void onServiceDisconnected(ComponentName component)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Binds the playback service once per start, registers the three receivers if they are not yet
     * registered, and shows the idle controls until the service connects.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Read on every start so a changed preference takes effect on return.
        playerType = PodcastPreferences.getPlayerType(this);
        // PLAYER_TYPE 0 matches the value sent with play requests from this screen.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when null; onStop clears them, so each start registers
        // exactly once. TRACK_CHANGED is in the filter but the receiver has no branch for it.
        if (stateReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            if (stateReceiver != null) {
                broadcastManager.registerReceiver(stateReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Filter for the playlist manager's broadcasts, which all carry this screen's action
        // prefix.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The service is usually not connected yet, so this shows the idle state until
        // onServiceConnected refreshes it.
        updatePlaybackUi();
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist isSameAs
     * this one; the receivers and controls use it to decide whether playback belongs to this
     * screen.
     */
    private boolean isPlayingThisPlaylist() {
        return playbackService != null && playlist != null && playlist.isSameAs(playbackService.getPlaylist());
    }

    /**
     * Saves the playlist, cancels the cache sync, unbinds playback and removes the receivers.
     * Views are dropped so they are looked up again later.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // A save is not started while the manager is already saving or expanding.
        if (playlistExpandable && !Audio622904_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when only the request was made, and resets both flags so the next onStart
        // binds again.
        if (serviceBound || bindRequested) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (stateReceiver != null) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Binds the cache service, inflates the controls, wires the buttons, restores saved state,
     * reads the launch intent, and then builds, loads or waits for the playlist depending on the
     * manager's state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Must be set before onStart, which registers receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622904_activity_title);

        // The controls layout is inflated into the stub. With the inflated id set to NO_ID, the
        // inflated view keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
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

        // findViewById is not null-checked here, so the main layout must contain R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;

        // Restores the track-info dialog data, the title text and the refresh flags. The keys are
        // the same strings as the constants declared below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title is set from saved state before the service connects, so the receivers' "no
            // track" comparisons see the restored text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra is honoured only on a fresh launch, so recreating the
            // activity does not replay a track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A launch from a notification does not auto-play.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // When the manager is idle, an expandable playlist is loaded from the saved file;
        // otherwise the playlist is built here from the resource arrays with the saved shuffle and
        // repeat modes.
        if (!Audio622904_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622904_track_types, R.array.Audio622904_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // The max age is 0 while track info is showing or being fetched; otherwise
                // DEFAULT_EXPANSION_TIME, one day.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : DEFAULT_EXPANSION_TIME);
            }
            else {
                // Non-expandable playlists are built here with the class name as id; isSameAs
                // comparisons with the service's playlist rely on that id staying the same.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622904/playlist_25";
                Playlist.PlaylistExpander setupExpander = expander.addTracks(this, R.array.Audio622904_track_files, R.array.Audio622904_track_titles, R.array.Audio622904_track_descriptions, R.array.Audio622904_track_types);
                setupExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                setupExpander.shuffleMode = getShuffleMode();
                setupExpander.repeatMode = getRepeatMode();
                setupExpander.id = this.getClass().getName();
                Playlist startingPlaylist = setupExpander.build();

                playlist = startingPlaylist;
                refreshPlaylistView();
            }
        }
        else {
            // The manager is busy, so no new request is sent. On a fresh launch the flags are
            // recomputed, because there is no saved state to restore them from.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622904_track_types, R.array.Audio622904_track_files);
                refreshNeeded = playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress now.
            if (Audio622904_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // -1 makes applyThemeColors derive the control color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Pins the share action when enabled. The refresh item is kept only when refreshNeeded is set,
     * and progress requested before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareActionEnabled false, the share item is removed from the menu instead.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for an expandable playlist, and refreshMenuItem is set so
        // the show and hide helpers can reach it.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Delegates to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean returnValue = themeChecker.isReachable(this, "material");
        return returnValue;
    }

    /**
     * Seeds the manager with an empty playlist that carries the folder, modes and id, and sends
     * the resource-array ids so the manager can expand it and save it to the playlist file
     * afterwards. The refresh progress stays on until an EXPANDED broadcast or an ERROR_EXPANDING
     * status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622904_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622904/playlist_25";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = this.getClass().getName();
        // Must happen before startService, since the manager reads its current playlist when it
        // handles the request.
        Audio622904_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622904_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622904_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622904_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622904_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622904_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Expanding the refresh item's action view shows the progress. Without a menu yet, the request
     * is remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
        else {
            // the menu is not ready yet; start the progress once it is created
            refreshSpinning = true;
        }
    }

    /**
     * The flag is cleared even without a menu, so a later menu creation does not start the
     * progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes before the menu
     * is shown; OFF and any unlisted repeat mode check the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int checkedId = R.id.shuffle_mode_off;
                checkedId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedItem = shuffleSubMenu.findItem(checkedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem selectedItem = repeatSubMenu.findItem(checkedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Returning false, or passing to the superclass, lets unhandled
     * items through.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share text while the service is prepared: "listening to" plus the now-playing
                // text, unless that is the "no track" text, followed by the current item's URL
                // when it is shareable. Otherwise the local playlist's current item is described;
                // if both give nothing, the app name is used.
                String text = "";
                if (playbackService != null && playbackService.isPrepared()) {
                    String nowPlaying = playbackService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0) {
                        if (!nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                    }
                    // The URL is added after a space when text already exists, or alone when there
                    // is no now-playing text.
                    AudioItem audioItem = playbackService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUrl()) {
                        String url = audioItem.url;
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + url;
                    }
                }
                else {
                    // Without a prepared service, the local current item is described, if the
                    // playlist has one.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, stationId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListScroll();
                expandPlaylist();
                String eventName = getAnalyticsEvent();
                String itemId = getActivityTitleForAnalytics();
                break;
            // Shuffle selections report not handled, so the superclass also receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // Repeat selections count as handled only when a playlist exists; otherwise nothing
            // changes and the item goes to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                handled = playlist != null;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                handled = playlist != null;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                handled = playlist != null;
                break;
            // The options-menu stop asks the service to stop, whichever playlist it is playing.
            case R.id.stop:
                if (playbackService != null) {
                    startService(new Intent(playbackService.getStopAction(), null, this, playbackService.getClass()));
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * On returning to the screen, an expandable playlist is refreshed according to the manager's
     * saved status: an EXPANDED status triggers a new expansion, and a SAVED status loads the file
     * with the one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio622904_PlaylistManager.getSavedStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DEFAULT_EXPANSION_TIME);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Preferences key for the first fully visible row, written in saveListScroll and read in
     * restoreListScroll.
     */
    private static final String SAVED_INDEX = "listIndex";

    /**
     * Ringtone types sent to SetRingtoneService as RINGTONE_TYPE and mapped to labels by
     * getRingtoneTypeName.
     */
    public static final int TYPE_RINGTONE = 1;
    public static final int TYPE_NOTIFICATION = 2;
    public static final int TYPE_ALARM = 4;
    /**
     * Dialog ids for the managed showDialog calls: GET_TRACK_INFO is the progress dialog shown
     * while fetching, and TRACK_INFO shows the result.
     */
    private static final int GET_TRACK_INFO = 3;
    private static final int TRACK_INFO = 2;
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_FAILED_URL_KEY = "LastBad7Html";
    private static final String TITLE_TEXT_KEY = "TrackInfoTitle";
    private static final String ALBUM_TEXT_KEY = "TrackInfoAlbum";
    private static final String ARTIST_TEXT_KEY = "TrackInfoArtist";
    private static final String YEAR_TEXT_KEY = "TrackInfoYear";
    private static final String SHOUTCAST_TEXT_KEY = "TrackInfoShoutcast";
    private static final String DESCRIPTION_TEXT_KEY = "TrackInfoDescription";
    private static final String SCROLLVIEW_POSITION_KEY = "TrackInfoScrollY";
    /**
     * The inflated track-info view and its texts; the texts and scroll offset survive recreation
     * through the instance state.
     */
    View infoView;
    int infoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose info is being fetched; non-null from the menu choice until showTrackInfo, a
     * cancel or a failure clears it.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * volatile because the stream lookup's onError writes it on the fetch's thread while the UI
     * thread reads it.
     */
    volatile String lastFailedUrl;
    /**
     * True while the TRACK_INFO dialog is meant to be visible; cleared by its OK button or by
     * cancelling it.
     */
    boolean showingTrackInfo;
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * The request code is one of PERMISSION_SET_*, and pendingRingtoneType holds the row, so a
     * grant sets that row with the matching TYPE_*. Only one permission is requested, so
     * results[0] is the answer. Both pending values are cleared afterwards, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        switch (requestCode) {
            case PERMISSION_SET_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, TYPE_RINGTONE);
                }
                break;
            case PERMISSION_SET_NOTIFICATION:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_SET_ALARM:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingRingtoneType, TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // Cleared for every request code, including those passed to the superclass.
        pendingTrackIndex = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Returning from the system write-settings screen. The result code is ignored and
     * canWriteSettings is checked again; if access was granted, the stored request code and row
     * continue to the storage-permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case SET_AS_RINGTONE_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingTrackIndex != -1 && pendingRingtoneType != -1) {
                        requestStorageAndSet(pendingTrackIndex, pendingRingtoneType);
                    }
                }
                else {
                    pendingTrackIndex = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the info dialog data, the refresh flags and the title text, which onCreate reads back
     * with the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_FAILED_URL_KEY, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored, and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(SCROLLVIEW_POSITION_KEY, infoScrollY);
            }
        }
        outState.putString(TITLE_TEXT_KEY, infoTitle);
        outState.putString(ALBUM_TEXT_KEY, infoAlbum);
        outState.putString(ARTIST_TEXT_KEY, infoArtist);
        outState.putString(YEAR_TEXT_KEY, infoYear);
        outState.putString(SHOUTCAST_TEXT_KEY, infoShoutcast);
        outState.putString(DESCRIPTION_TEXT_KEY, infoDescription);
        outState.putBoolean(START_PROGRESS_KEY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position and playback cursor on every pause, not only on exit.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListScroll();

        retainingConfig = false;
    }

    /**
     * Stores the first fully visible row together with the playlist's player state and current
     * index.
     */
    private void saveListScroll() {
       if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example with an empty list, and 0 is
            // stored instead.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // This is the activity's own getPreferences file, separate from the shuffle and repeat
            // file from getAudioPrefs.
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor editor = appPrefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_INDEX, position);
                    if (playlist != null) {
                        editor.putString(playerStateKey, playlist.playerState.name());
                        editor.putInt(currentTrackKey, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    private static final String currentTrackKey = "currentTrack";
    private static final String playerStateKey = "playerState";

    /**
     * Scrolls back to the saved first row, or to 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
        if (appPrefs != null) {
            int position = appPrefs.getInt(SAVED_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist. It then restores
     * the scroll and runs any pending auto-play if the service is already bound; otherwise
     * onServiceConnected handles auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622904));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        // Same rule as onServiceConnected: auto-play only when the service is stopped, or paused
        // on another playlist, and each request is consumed once.
        if (playlist != null && playbackService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if (playbackService.isStopped() || playbackService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // With no auto-play pending there is nothing more to do; the return skips the flag
                // reset, which is already false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(playbackService.getPlaylist());
                if (playbackService.isStopped() || playbackService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and the file at the
     * service's path for it exists.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * 86,400,000 ms is 24 × 60 × 60 × 1000, one day, used as the max age when loading the saved
     * playlist.
     */
    private static final long DEFAULT_EXPANSION_TIME = 86400000L;
    /**
     * API level of Settings.System.canWrite, checked in canWriteSettings.
     */
    private static final int VERSION_CODE_MARSHMALLOW = 23;

    /**
     * -1 means no theme color was extracted, so the controls keep their background and only the
     * foreground colors are recomputed.
     */
    @Override
    protected void onToolbarSwatchReady(int themeColor, int windowColor)
    {
        if (themeColor != -1) {
            toolbarColor = themeColor; // Background color
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(windowColor);
    }

    /**
     * Sets controlColor and indicatorColor and tints every control with them. The play, pause,
     * previous and next buttons and the text use controlColor; the shuffle and repeat indicators
     * use indicatorColor, their "off" tint.
     */
    private void applyThemeColors(int foreground) {
        // With -1, the foreground is a contrast color for the toolbar theme's background. If that
        // theme attribute does not resolve, controlColor keeps its earlier value.
        if (foreground == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                foreground = ThemeUtils.getContrastColor(ThemeUtils.getBackgroundColor(this, themeResId));
                controlColor = foreground;
            }
        } else {
            controlColor = foreground;
        }
        // Defaults to the control color and is replaced by the theme-derived indicator color
        // whenever the toolbar theme resolves.
        indicatorColor = controlColor;

        int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            int toolbarBG = ThemeUtils.getBackgroundColor(this, themeResId);
            indicatorColor = ThemeUtils.getIndicatorColor(toolbarBG, controlColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleLayoutView = (TextView) findViewById(R.id.track_title);
        if (trackTitleLayoutView != null) {
            trackTitleLayoutView.setTextColor(controlColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(controlColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        // These two tints are also re-applied per mode by updateShuffleIcon and updateRepeatIcon.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(controlColor);
        }

    }

    /**
     * Builds "title (artist, album, year) url" from the fields that are present and wraps it in
     * the "listening to" string. Example: title "Song", artist "A", no album, year "1999" and a
     * shareable URL u gives "Song (A, 1999) u". Without a title, the URL alone is used; with
     * neither, the empty string is returned unwrapped so callers can fall back.
     */
    private String describeItem(AudioItem item) {
        String itemDescription = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                // The third part of the parenthesis is the item's year.
                String description = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDescription = description != null && description.length() > 0;
                // The parentheses are added only when at least one of the three parts is present,
                // and the parts are joined with ", ".
                if (hasArtist || hasAlbum || hasDescription) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDescription) {
                            title += ", " + description;
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDescription) {
                            title += ", " + description;
                        }
                    }
                    else if (hasDescription) {
                        title += description;
                    }
                    title += ")";
                }
                if (item.hasShareableUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                itemDescription = title;
            }
            else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    itemDescription = item.url;
                }
            }
        }
        // Only non-empty text is wrapped, so callers can test for length 0.
        return itemDescription.length() > 0 ? getString(R.string.listening_to, itemDescription) : itemDescription;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622904_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Private preferences file holding the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Cancels an info fetch, stops the blink, and unbinds the cache service bound in onCreate
     * before the superclass tears down.
     */
    @Override
    public void onDestroy()
    {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        playbackService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        super.onDestroy();
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNames;
    }

    /**
     * Builds the two managed dialogs. Dialogs created here are kept until removeDialog, so the
     * info view is inflated once per created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case TRACK_INFO:
                // Kept in infoView so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // Indeterminate progress shown while the info task runs.
            case GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the task and removes the dialog so the next request builds a
                // fresh one. A cancel with no task running leaves everything unchanged.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO);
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

    /**
     * Runs on every showDialog. TRACK_INFO fills the info fields; GET_TRACK_INFO starts the fetch
     * for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO:
                // Each field is a heading, a line and a text view, shown together when the value
                // is non-empty and hidden together when it is not; a missing title shows the "no
                // title" text instead.
                if (showingTrackInfo && infoView != null) {
                    TextView titleTextView = (TextView) infoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        String title;
                        if (infoTitle != null && infoTitle.length() > 0) {
                            title = infoTitle;
                        }
                        else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(title);
                    }

                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(infoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(infoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(infoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(infoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = infoView.findViewById(R.id.description_heading);
                    View descriptionLine = infoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(infoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // infoScrollY is the offset restored from saved state, or 0 for fresh
                            // info.
                            final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GET_TRACK_INFO:


                // Captured as final for the callbacks below, which complete later on other
                // objects.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams use a stream lookup, other items a tag reader for an asset or a
                    // URL.
                    if (item.trackType.isLiveStream()) {
                        // The lookup is skipped when the URL equals lastFailedUrl; empty stream
                        // info is shown instead.
                        if (isNewFailedUrl(item.url)) {
                            pendingItem = item;
                            StreamInfoTask.Callback listener = new StreamInfoTask.Callback(){
                                @Override
                                public void onResult(final TrackInfo2 result) {
                                    showTrackInfo(item, result, null);
                                }

                                // Called on the fetch's thread, before onResult gets null. Only codes
                                // -3 and -1 record the page as lastFailedUrl.
                                @Override
                                public void onError(String html, int code) {
                                    if (code == -3 || code == -1) {
                                        lastFailedUrl = html;
                                    }
                                }
                            };
                            // The task is stored so a cancel or onDestroy can stop it; it runs
                            // with the stream URL as its single argument.
                            StreamInfoTask lookupTask = new StreamInfoTask(listener);
                            pendingTask = lookupTask;
                            lookupTask.execute(new String[]{item.url});
                        }
                        else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    }
                    else {
                        // Tags go to showTrackInfo with empty stream info, so only artist, album
                        // and year come from the tags.
                        pendingItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo tags) {
                                showTrackInfo(item, TrackInfo2.empty(), tags);
                            }
                        };
                        // Asset items are opened from the playlist folder. For example, folder
                        // "Audio622904/playlist_25" and URL "a.mp3" open
                        // "Audio622904/playlist_25/a.mp3"; without a playlist, that default folder
                        // is used.
                        if (item.isAsset()) {
                            pendingTask = new AssetInfoTask(listener);
                            AssetFileDescriptor fd = null;
                            try {
                                String uri = item.url;
                                String mediaPath = playlist != null ? playlist.folder : "Audio622904/playlist_25";
                                if (mediaPath != null && !"".equals(mediaPath)) {
                                    uri = mediaPath + "/" + uri;
                                }
                                fd = getAssets().openFd(uri);
                            }
                            catch (IOException e) {
                                // On failure, the fetch state is cleared and the progress dialog
                                // removal is posted, so it runs after the current showDialog call
                                // has finished.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO);
                                        }
                                    });
                                }
                                // Leaves the switch without running the task.
                                break;
                            }
                            ((AssetInfoTask) pendingTask).execute(new AssetFileDescriptor[]{fd});
                        }
                        else {
                            // Non-asset files are read through their URL.
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            pendingTask = urlTask;
                            urlTask.execute(new String[]{item.url});
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next turn of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(GET_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state, then, on the UI thread, swaps the progress dialog for the TRACK_INFO
     * dialog filled from the stream info, the tags and the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
        pendingItem = null;
        pendingTask = null;
        if (handler != null) {
            // Posted through the main-thread handler so the dialog work runs on the UI thread
            // whichever thread the callback arrives on.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(GET_TRACK_INFO);
                    Context context = Audio622904.this;
                    String shoutcastText = "";
                    // The check is a reference comparison with TrackInfo2.empty(); only stream
                    // info that differs from that object adds the listener block.
                    if (result != null && result != TrackInfo2.empty()) {

                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            // The song title goes below the item title after a blank line, for
                            // example "Station", two separators, then "Song".
                            infoTitle = item.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            infoTitle = item.title;
                        }
                        // A non-zero status reads as online and 0 as offline; the listener counts
                        // and bitrate follow, one per line.
                        String status = context.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String listenerCount = context.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        String listenerPeak = context.getString(R.string.metadata_peak_listeners, result.peakListeners);
                        String listenerMax = context.getString(R.string.metadata_max_listeners, result.maxListeners);
                        String streamingAt = context.getString(R.string.metadata_bitrate, result.bitrate);
                        shoutcastText = status
                                + separator + listenerCount
                                + separator + listenerPeak
                                + separator + listenerMax
                                + separator + streamingAt;
                    }
                    else {
                        infoTitle = item.title;
                    }
                    infoShoutcast = shoutcastText;
                    // Artist, album and year come from the tags of an asset or a file
                    infoArtist = tags != null ? tags.artist : "";
                    infoAlbum = tags != null ? tags.album : "";
                    infoYear = tags != null ? tags.year : "";
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO);
                    isNewFailedUrl(item.url);
                }
            });
        }
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; null gives false.
     */
    private boolean isNewFailedUrl(String url) {
        boolean result = false;
        if (url != null) {
            if (!url.equals(lastFailedUrl)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Asks the manager to load the saved playlist file; the manager answers with PLAYLIST_LOADED
     * or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long expansionInterval) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.LOAD", null, this, Audio622904_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622904_playlist.json");
        // The max age in milliseconds is passed as MAX_AGE_MILLISECS.
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", expansionInterval);
        startService(intent);
    }

    /**
     * The manager reads the playlist from its static current-playlist field, so it is set before
     * the service starts.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622904.PlaylistManager.action.SAVE", null, this, Audio622904_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622904_playlist.json");
        Audio622904_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each tick toggles the current-time label between visible and invisible; stopBlinkingStatus
     * ends the cycle visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (statusVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                statusVisible = !statusVisible;
            }
        }
    });

    /**
     * The text last put in the title, kept even without a view; the receivers compare it with the
     * "no track" string, and it is saved in the instance state.
     */
    private String statusText;

    /**
     * Updates the seek bar and time each second and reschedules itself only while the service is
     * playing, so the chain ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackService != null) {
                if (seekBar != null) {
                    int position = playbackService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String positionText = TimeFormatter.format(position);
                        setCurrentTimeText(positionText);
                    }
                    else {
                        // -1 is passed as progress; SeekBar clamps it to its minimum, and the time
                        // reads 0:00.
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (playbackService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reuses one Toast so quick repeated taps replace the text instead of queuing toasts.
     */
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

    /**
     * Takes a PERMISSION_SET_* code and a row and stores them in pendingTrackIndex and
     * pendingRingtoneType respectively. With storage permission granted, it sets the sound at
     * once; otherwise it requests the permission, after an explanation if the system asks for one,
     * and onRequestPermissionsResult finishes the job.
     */
    private void requestStorageAndSet(int permissionRequest, int index) {
        pendingTrackIndex = permissionRequest;
        pendingRingtoneType = index;

        // WRITE_EXTERNAL_STORAGE is checked before SetRingtoneService is started with the item and
        // its folder.
        int storagePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (rationale) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored request code is reused as the permission request
                                // code, which routes the answer to the matching case in
                                // onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio622904.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingTrackIndex);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingTrackIndex = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            }
            else {
                // Without an explanation, the permission is requested directly with the same code.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequest);
            }
        }
        else {
            // A code outside PERMISSION_SET_* does nothing here, and the pending values are still
            // cleared.
            switch (permissionRequest) {
                case PERMISSION_SET_RINGTONE:
                    setAsRingtoneType(index, Audio622904.TYPE_RINGTONE);
                    break;
                case PERMISSION_SET_NOTIFICATION:
                    setAsRingtoneType(index, Audio622904.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_SET_ALARM:
                    setAsRingtoneType(index, Audio622904.TYPE_ALARM);
                    break;
            }
            pendingTrackIndex = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }
    /**
     * Request codes 1 to 3, also matching context menu groups 1 to 3 for ringtone, notification
     * and alarm.
     */
    private static final int PERMISSION_SET_RINGTONE = 1;
    private static final int PERMISSION_SET_NOTIFICATION = 2;
    private static final int PERMISSION_SET_ALARM = 3;

    /**
     * The first parameter is the PERMISSION_SET_* code. It explains the need and, on OK, opens the
     * system write-settings screen for this package; onActivityResult resumes with code 50. Cancel
     * or dismiss clears the pending values.
     */
    private void requestWriteSettingsAndSet(int trackIndex, int index) {
        pendingTrackIndex = trackIndex;
        pendingRingtoneType = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        // The result comes back to onActivityResult under
                        // SET_AS_RINGTONE_REQUEST_CODE.
                        startActivityForResult(intent, Audio622904.SET_AS_RINGTONE_REQUEST_CODE);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingTrackIndex = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingTrackIndex = -1;
                pendingRingtoneType = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }
    /**
     * Request code for the write-settings screen.
     */
    protected static final int SET_AS_RINGTONE_REQUEST_CODE = 50;

    /**
     * Below API 23 there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= VERSION_CODE_MARSHMALLOW) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * True unless the phone type is PHONE_TYPE_NONE; a missing TelephonyManager also gives true.
     */
    private boolean hasCellularPhone() {
        boolean hasCellular = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            switch (type) {
                case TelephonyManager.PHONE_TYPE_NONE:
                    hasCellular = false;
                    break;
            }
        }
        return hasCellular;
    }

    /**
     * Shows the shuffle state: SHUFFLE tints with controlColor, and other modes reset the drawable
     * and tint with indicatorColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                // This case keeps the current drawable and changes only the tint.
                case SHUFFLE:
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable. ONE_TRACK and ALL_TRACKS tint with controlColor,
     * while OFF and other modes tint with indicatorColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                // The second setColorFilter call sets the tint that stays on the view.
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The saved preference comes first. Because loadSavedRepeatMode defaults to OFF when nothing
     * is saved, the playlist and service fallbacks apply only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (playbackService != null) {
                repeatMode = playbackService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, then playlist, then service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (playbackService != null) {
                shuffleMode = playbackService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, updates the icon, and
     * stores the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reorders the local playlist immediately.
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = playbackService != null ? playbackService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's playlist is reshuffled only when there is no local playlist or when
            // hasSameOrder reports a different order from the local one.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored synchronously, so getShuffleMode returns the new mode on the next read.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(shuffleModePrefsKey, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Missing values default to SEQUENTIAL; a stored name that is not a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(shuffleModePrefsKey, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Missing values default to OFF; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode()
    {
        SharedPreferences prefs = getAudioPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(repeatModePrefsKey, Playlist.RepeatMode.OFF.name())) : null;
    }
    /**
     * Preference keys in the getAudioPrefs file.
     */
    private static final String shuffleModePrefsKey = "PLAYLIST_MODE";
    private static final String repeatModePrefsKey = "REPEAT_MODE";

    /**
     * Checks in order: storage mounted, a playlist present, a valid row, not a live stream, and
     * for a ringtone a phone radio. Each failure shows its own toast; passing them all starts
     * SetRingtoneService with the item, folder and type.
     */
    private void setAsRingtoneType(int trackIndex, int index) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                // An invalid row leaves audioItem null and leads to the "could not get selected
                // item" toast.
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(index)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasCellularPhone() && index == TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds do not.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The playlist folder is sent so the service can locate asset items.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", index);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(index)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Brings the cache entries of the playlist in line with the files on storage and the playback state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; doInBackground reads it off the UI
         * thread.
         */
        Audio622904 activity;

        /**
         * Walks every row and reconciles its cache entry, stopping early when cancelled. A cached
         * flag without a readable file is cleared; a DOWNLOADED state gets the flag when the file
         * exists, otherwise it is reset to NONE. With playback bound, queued downloads are
         * resumed, stale playing or streaming states become STOPPED, and the current item gets its
         * live state.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                // Read once up front, so a change in storage or network during the walk is not
                // seen.
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // Without a bound playback service, only the cached flag and DOWNLOADED state are
                // reconciled, in the second loop.
                if (activity.playbackService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.playbackService.getPlaylist());
                    // When another playlist is playing, no row is current, because every row is
                    // compared with an empty item.
                    AudioItem currentItem = samePlaylist ? activity.playbackService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            // Identifies the row the service is playing, which gets its live state
                            // below.
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A row marked cached whose file cannot be confirmed loses the
                                // flag, so it is no longer treated as cached.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download is flagged as cached when its file
                                    // exists; otherwise it returns to NONE, and either way the
                                    // list needs a redraw.
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state is read from the CacheItem fetched before the flag
                                // changes above.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote non-live items are sent to download again, but
                                // only while downloads are allowed.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is reset to STOPPED.
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.playbackService.isPlaying()) {
                                    if (activity.playbackService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    // A stopped service leaves the current row's state as it is.
                                    if (!activity.playbackService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Reconciles only the cached flag and the DOWNLOADED state, because there is
                    // no playback state to mirror.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached row with a readable file needs no change and is skipped
                                // without marking a redraw.
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                }
                                else {
                                    // Only DOWNLOADED rows need checking here; other states are
                                    // left unchanged.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute; true when any entry was changed.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread after the walk and redraws the list only when an entry changed and
         * the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task skips the redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
