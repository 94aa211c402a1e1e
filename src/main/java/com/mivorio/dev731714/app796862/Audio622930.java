/*
 * Runs a playlist screen that lists audio tracks in a RecyclerView and controls playback through a
 * bound AudioService, while a separately bound AudioCacheService keeps records of downloaded
 * files. A playlist comes either from a background load or expand by Audio622930_PlaylistManager,
 * whose results arrive as local broadcasts handled by PlaylistManagerReceiver, or from a direct
 * build out of resource arrays. Playback commands go out as service intents, and
 * AudioServiceReceiver turns state, position and now-playing broadcasts into seek bar, time, title
 * and button updates. The audio service is bound in onStart and unbound in onStop; the cache
 * service is bound in onCreate and unbound in onDestroy. Shuffle and repeat choices live in
 * SharedPreferences and are pushed into both the activity's playlist and the service's.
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

public class Audio622930 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean audioEnabled = true;

    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it the
     * current instance together with the "material" key.
     */
    private static ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private Playlist playlist;
    /**
     * Track index taken from the launch intent's AutoPlayTrack extra, or -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first sees both a playlist and a bound service
     * acts on it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * True only on a fresh start that was not opened from a notification. It asks for track 0 to
     * start when no explicit autoPlayTrack was given, and it is cleared by the same code that
     * consumes autoPlayTrack.
     */
    private boolean autoPlayPending;
    /**
     * Holds the context menu group (1 ringtone, 2 notification, 3 alarm) and the track index,
     * together with pendingTrackIndex below, while a permission dialog or the system
     * write-settings screen is open. Both return to -1 when the flow completes, is declined or is
     * cancelled.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Feature switches read when the context menu is built and again when one of its items is
     * chosen. Nothing in this class changes them after this initialisation.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private View trackInfoView;
    /**
     * Item whose track info is being looked up. It is non-null while the progress dialog 3 should
     * run, and it is saved under GettingTrackInfo so that a recreated activity can restart the
     * lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task, kept so that onDestroy or a cancel of the progress dialog can stop it.
     */
    TrackInfoTask currentTask;
    /**
     * URL compared against by isNewBadHtml to decide whether a live stream's metadata has to be
     * fetched again. It is saved and restored under LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean activityRetained;

    /**
     * Tint colors for the player controls. applyThemeColor, called at the end of onCreate and from
     * onToolbarSwatchReady, overwrites both, and the mode indicators choose between them according
     * to the current mode.
     */
    private int toolbarColor;
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private AudioService audioService;
    /**
     * serviceBindRequested keeps onStart from binding a second time while a bind started there or
     * in playTrack is still waiting. onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Last text passed to setTrackTitleText, stored even when no title view exists. It is compared
     * with the no_track string to decide whether a title should be refreshed or blanked, and it is
     * saved as StatusText.
     */
    private String statusText;
    /**
     * refreshActionPending decides whether the options menu keeps its refresh item.
     * refreshProgressPending remembers a progress request that arrived before that item existed,
     * so onCreateOptionsMenu can replay it once the menu is built.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshProgressPending;
    private boolean refreshActionPending;
    /**
     * True when the resource track list can be expanded through the playlist manager. It gates
     * saving the playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * State of the track info dialog: whether it is showing, its scroll offset and the texts it
     * displays. All of it is written in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Passed to AppInfo.getAppName when share text falls back to the app name. It keeps the value
     * -1 throughout this class.
     */
    int appTitleId = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cache sync task; onStop cancels it when one is set and drops the reference.
     */
    private CacheSyncTask cacheTask;
    /**
     * Display rotation read in onCreate, or -1 when no default display was returned.
     */
    private int displayRotation = -1;

    /**
     * On connect, the activity either adopts the service's playlist when it is the same one, or
     * gives the service its own playlist when the service has no tracks. Both paths switch
     * auto-play off. Any auto-play request left from onCreate is then carried out under the
     * canAutoPlay rule, and the mode indicators are redrawn.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes out of a reference held by the binder, and every later use below
            // checks audioService for null before relying on it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateControls();

            // Restores the paused blink of the elapsed time when the service is already paused on
            // this screen's playlist at bind time.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopting the service's instance makes the adapter and the player share one
                    // Playlist object. The highlighted current track and the modes shown in the
                    // list therefore follow playback.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false); // Don't start playing when binding to service

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so it is given this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false); // Don't start playing when binding to service
                }

                // Auto-play is allowed only when the service is stopped, or when it is paused on a
                // different playlist. A service that is paused or playing on this very playlist
                // keeps its state, and the requested track is dropped.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    // The request is consumed even when it is refused, so a later reconnect does
                    // not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheSession audioCacheConnection;
    /**
     * On connect, the cache service is switched to audio_cache.dat, and the per-activity cache
     * file is merged into it and removed. On disconnect, the bound flag and the session are
     * cleared.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("audio_cache.dat");

            // Delete the old cache (if it exists)
            audioCacheService.mergeAndDelete("Audio622930_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheConnection = null;
        }
    };

    private SeekBar seekBar;
    private TextView currentTimeView;
    private boolean currentTimeBlinkVisible = false;
    /**
     * Each tick flips the elapsed-time view between visible and invisible, which produces the
     * blink shown while playback is paused. showTrackTitleOnly and onStop stop the timer and force
     * the view visible again.
     */
    private BlinkTimer seekBarUpdater =
            new BlinkTimer(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(currentTimeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                        currentTimeBlinkVisible = !currentTimeBlinkVisible;
                    }
                }
            });

    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. Each run copies the position into the seek
     * bar and the time text, where a position of -1 shows 0:00, and reposts itself only while the
     * service is still playing, so the loop ends by itself on pause or stop.
     */
    private Runnable seekBarRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            int currentPosition = audioService.getPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            boolean isPlaying = audioService.isPlaying();
            if (isPlaying) {
                seekBar.postDelayed(seekBarRunnable, 1000L);
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        // The parent activity class names come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622930_activity_title);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts that track through playTrack.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the tapped index as current in the activity playlist. Then, only when the adapter has
     * an item at that position and a service is bound, it hands the playlist to the service and
     * sends a play intent carrying the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The intent uses the bound service's own play action and class, so the play request
            // goes to the same service type the activity is bound to.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes updateControls treat the title as stale and load the
            // now-playing text again.
            trackTitleView = null;

            // When the service is not bound yet, binding with the same intent leaves the control
            // refresh to onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateControls();
        }
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop are sent to the service as intents. Prev and next go to the service
        // only when it is playing this playlist; otherwise they just move the current index in the
        // list. The two indicators cycle the shuffle and repeat modes.
        if (view == null) {
            return;
        }

        int viewId = view.getId();

        // Play restarts from the playlist's current index, or from 0 when there is no playlist,
        // with player type 0. Without a bound service the click does nothing at all, not even
        // analytics.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                startService(intent);
            } else {
                return;
            }

            getEventName();
            getActivityTitleForAnalytics();

        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            // isPlayingPlaylist also guarantees that audioService is non-null here.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                // When the service is not playing this list, only the highlighted current track
                // moves, and the adapter redraws to show it.
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = currentShuffleMode();

            // Every mode other than SEQUENTIAL counts as on, so a click on the indicator while
            // shuffling switches back to SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();

            switch (mode) {
                // Sequence is OFF -> ONE_TRACK -> ALL_TRACKS -> OFF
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
     * True only when a service is bound and its playlist is the same as this activity's according
     * to Playlist.isSameAs. Prev and next routing, the seek bar and every AudioServiceReceiver
     * update depend on this test.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    private void savePlaylist() {
        // The intent carries only the file name. The playlist itself is handed over through
        // setCurrentPlaylist before the SAVE service is started.
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.action.SAVE",
                null, this, Audio622930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622930_playlist.json");
        Audio622930_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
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

    // called with ringtoneType being RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION or RingtoneManager.TYPE_ALARM
    private void setRingtone(int index, int ringtoneType) {
        // Checks run in this order: external storage mounted, playlist present, valid index, not a
        // live stream, and for ringtones the isPhoneIdle test. Each failure shows a toast, several
        // of which name the sound type. When every check passes, the item, the playlist folder and
        // the type go to SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    // Can't set ringtone on live streams
                    if (audioItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // As written, isPhoneIdle is true when there is no telephony manager or the
                    // phone type is anything other than PHONE_TYPE_NONE. Only ringtone requests
                    // are blocked when it returns false.
                    if (!isPhoneIdle() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setRingtoneIntent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share)
        // and the item id carries the track position. onContextItemSelected decodes both. Invalid
        // positions or a missing playlist produce an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is offered only under the same isPhoneIdle test that setRingtone
            // applies later.
            if (ringtoneEnabled && isPhoneIdle()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    private void showTrackTitleOnly() {
        // Stops the pause blink and leaves the elapsed time visible. It does nothing until
        // currentTimeView has been looked up.
        if (seekBarUpdater != null && currentTimeView != null) {
            seekBarUpdater.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (seekBarUpdater != null) {
            seekBarUpdater.start();
        }
    }

    private void resetSeekBar() {
        // Looks up the seek bar again when onStop has dropped it, then zeroes it and the elapsed
        // time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Exactly one of play and pause is visible. Pause shows only when playing is true and the
        // service plays this activity's playlist, so while another list plays this screen still
        // offers play.
        boolean showPause = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void updateControls() {
        // The seek bar is looked up on every call because onStop drops it. While the service plays
        // this playlist, the bar is enabled and filled from the service. Otherwise every control
        // is reset, no_track is shown and the list redraws.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);

            // Duration and position are read only once the service reports it is prepared. Before
            // that the bar just sits at 0.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                // The title is replaced by the now-playing text only when it is unknown: no cached
                // view (cleared by playTrack and onStop), no status yet, or the no_track
                // placeholder.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String positionText;

                if (position != -1) {
                    seekBar.setProgress(position);
                    positionText = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                    positionText = "0:00";
                }

                setCurrentTimeText(positionText);
                int duration = audioService.getDuration();
                // A duration of -1 is shown as 0:00, the same convention as the position above.
                setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                // Starts the one-second polling loop, which keeps itself going for as long as the
                // service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(seekBarRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only drags by the user seek, and only while the service plays this list. The elapsed
            // time label follows the thumb in either case.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar bar) {}

                @Override
                public final void onStopTrackingTouch(SeekBar bar) {}
            });

            updatePlayPauseButtons(audioService.isPlaying());
            return;
        }

        // Reached when there is no service or it is playing another list. All controls go back to
        // an idle, disabled state.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitleText(getString(R.string.no_track));
        showTrackTitleOnly();

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setTotalTimeText(String text) {
        // Each of these setters caches its view lookup and skips quietly when the view is missing,
        // which is why onStop can drop the cached references safely for the next start.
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

    private void setTrackTitleText(String text) {
        // statusText is stored before the view lookup, so the text survives even when the title
        // view is not available.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static String getEventName() {
        // Lower-cases Audio and appends _event, giving audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }

        return getString(nameId);
    }

    private String buildShareText(AudioItem audioItem) {
        // Builds the share line for one item. A title with details becomes, for example, title
        // Song, artist A and year 1999 giving "Song (A, 1999)"; album B alone gives "Song (B)". A
        // shareable URL is appended after a space. Without a title the URL alone is used, and
        // without either the result is empty.
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one detail exists. Details are
                // joined with ", " in the order artist, album, year.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // The title is non-empty on this branch, so the ternary always adds the space
                // between title and URL.
                text = audioItem.hasShareableUrl() ? (title.length() > 0 ? title + " " : title) + audioItem.url : title;
            } else {
                // With no title, the URL alone becomes the text when it is non-empty; otherwise
                // the text stays empty.
                String uri = audioItem.url;

                if (uri != null && uri.length() > 0) {
                    text = audioItem.url;
                }
            }
        }

        // Empty text is returned unwrapped, so callers can detect it and fall back to the app
        // name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Binds the cache service, inflates the player controls and wires the click listeners. It
        // then restores saved dialog and refresh state and obtains a playlist, either through a
        // background LOAD by the playlist manager when the track list is expandable, or by
        // building it directly from resource arrays. Finally it sets the volume stream, loads the
        // ad and applies theme colors.
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        {
            setToolbarTitle(R.string.Audio622930_activity_title);
        }

        {
            ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);

            if (musicControls != null) {
                // setInflatedId(View.NO_ID) leaves the inflated layout's root with its own id
                // instead of the stub's.
                musicControls.setLayoutResource(R.layout.music_controls);
                musicControls.setInflatedId(View.NO_ID);

                View view = musicControls.inflate();

                if (view == null) {
                    musicControls.setVisibility(View.GONE);
                }
            }
        }

        // Each control is wired only if the inflated layout contains it, so layouts without some
        // buttons still work.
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // A LinearLayoutManager gives a vertical list. setHasFixedSize tells RecyclerView that
        // item changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Whether the track info dialog was showing or being loaded
        boolean trackInfoPending = false;

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            // ShowingTrackInfo restores trackInfoShowing and also marks a lookup as pending. A
            // saved GettingTrackInfo item marks it pending as well, which later shortens the
            // playlist load's maximum age to 0.
            trackInfoShowing = trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackInfoItem != null) {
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
            // Restores the title text directly, because no service broadcast will repeat it until
            // playback changes.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent launchIntent = getIntent();
        boolean fromNotification = false;

        if (launchIntent != null) {
            // AutoPlayTrack is read only on a fresh start. After recreation it stays -1, so
            // rotating the screen does not restart a track.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only autoplay when the activity is newly started and not opened from a notification
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // While the manager is already loading this playlist, the result will come by broadcast,
        // so no new load or build starts here.
        boolean playlistRestored = Audio622930_PlaylistManager.isLoading(this);

        if (!playlistRestored) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622930_track_types, R.array.Audio622930_track_files);
            if (playlistExpandable) {
                refreshActionPending = true;
                // The load is given a maximum age of 86400000 ms (24 hours) normally, or 0 when a
                // track info dialog is showing or being looked up.
                long maxAgeInMillis = !trackInfoShowing && !trackInfoPending ? 86400000L : 0L;
                startPlaylistExpand(maxAgeInMillis);
            } else {
                // A list that is not expandable is built synchronously from the four resource
                // arrays with the stored modes, tagged with the class name as its id, and shown at
                // once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622930/playlist_47";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this, R.array.Audio622930_track_files,
                        R.array.Audio622930_track_titles, R.array.Audio622930_track_descriptions,
                        R.array.Audio622930_track_types);
                tracksExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracksExpander.shuffleMode = currentShuffleMode();
                tracksExpander.repeatMode = currentRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. On a fresh launch the expandable check is still needed,
            // so the refresh action appears in the menu.
            if (savedInstanceState == null) {
                // If the app is launched from scratch, check whether the playlist can be expanded
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622930_track_types, R.array.Audio622930_track_files);
                refreshActionPending = playlistExpandable;
            }

            // Shows the refresh spinner when the running work is an expand; if the menu is not
            // built yet, the request is remembered.
            if (Audio622930_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Hardware volume keys on this screen adjust music volume instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            // Saved once here; nothing in this class reads the rotation again.
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColor to take the colors from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags that this instance is being kept across a configuration change; onPause clears it
        // again.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        // Binds the audio service unless it is already bound or a bind is pending. It registers
        // the three local receivers only when they are not registered yet and then syncs the
        // controls. onStop undoes each of these steps.
        super.onStart();

        // Read on every start, so a change made elsewhere in the preferences takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindToServiceIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play button and context menu send.
            bindToServiceIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(bindToServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // The filter covers every action AudioServiceReceiver checks. TRACK_CHANGED is
            // subscribed to as well, although that receiver deliberately does nothing for it.
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Covers the load, not-loaded, saved, expanded and error results of the playlist
            // manager.
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Brings the buttons and seek bar in line with the current service state before the
        // service connects. Without a service this shows the idle state.
        updateControls(); // Set the button and seekbar states
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback index are saved on every pause, so they survive the
        // activity being killed in the background.
        saveListPosition();
        activityRetained = false;
    }

    @Override
    public void onStop() {
        // Saves the playlist unless the manager is busy, cancels cache work, unbinds the audio
        // service and unregisters the receivers. It stops the blink, drops the cached views and
        // collapses the refresh spinner.
        super.onStop();

        // Skipping the save while the manager is saving or expanding avoids a second job on the
        // same playlist file.
        if (playlistExpandable && !Audio622930_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The unbind also runs when only a bind was requested, because the connection is already
        // registered by bindService even before it connects.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The blink is started again by onServiceConnected() after the next start binds.
        if (seekBarUpdater != null) {
            seekBarUpdater.stop();
        }

        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }

        // Clearing these forces updateControls and the setters to look the views up again after
        // the next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Writes the keys that onCreate reads back. The scroll offset is refreshed from the
        // dialog's ScrollView only while the dialog is actually showing.
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        if (trackInfoShowing && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionPending);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onDestroy() {
        // Cancels any running track info lookup before the activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null; // This instance of the activity no longer needs it

        // Matches the bind done in onCreate, so the cache service connection lasts for the whole
        // lifetime of this instance.
        unbindService(audioCacheServiceConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private boolean isPhoneIdle() {
        // Returns true when no telephony manager is available; otherwise true unless the phone
        // type is PHONE_TYPE_NONE.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return true;
        }

        return telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only when external storage reports MEDIA_MOUNTED, which setRingtone requires first.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time. From API 23,
        // Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        // In Android 6.0+, we need to ask for permission to modify system settings
        return Settings.System.canWrite(this);
    }

    private boolean isCachedFilePresent(String cachePath) {
        // Resolves the cached file name to a path through the cache service and checks that the
        // file exists. The result is false without a service or with a null or empty name.
        return audioCacheService != null && cachePath != null && cachePath.length() > 0
                && new File(audioCacheService.getFilePath(cachePath)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // True for a non-null URL that differs from lastBadHtml. For example, while lastBadHtml is
        // null, every non-null URL counts as new and triggers a fresh stream lookup.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is forced into the toolbar when sharing is on and removed otherwise. The
        // refresh item is kept only when refreshActionPending is set, and any progress request
        // made before the menu existed is replayed now.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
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

        if (refreshActionPending) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem =  null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true; anything else falls through to the superclass.
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpandAction();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String shareText = "";

                // Share prefers what the service is playing: the now-playing text, unless it is
                // the no_track placeholder, plus the current item's URL when it is shareable. For
                // example, text T and URL U give listening_to(T), a space and U. Without a
                // prepared service it shares the playlist's current item through buildShareText.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // When nothing could be built, the share text falls back to listening_to with the
                // app name.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId)) : shareText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                // Stop goes to the service only when one is bound, but the menu item counts as
                // handled either way.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void showRefreshProgress() {
        // Expands the refresh action view when the item exists. Otherwise it records the request,
        // so onCreateOptionsMenu can show the progress once the menu is built.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshProgress() {
        // Collapses the spinner when the item exists and always drops any remembered request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshProgressPending = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        // Runs only for expandable playlists. An EXPANDED status starts a fresh expand, a SAVED
        // status loads the file again with the same one-day maximum age as onCreate, and other
        // statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio622930_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpandAction();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Only reload the playlist if it's older than a day
                startPlaylistExpand(86400000L);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' background alone. The foreground is passed on to
        // applyThemeColor, where -1 again means taking it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(foregroundColor);
    }

    private void applyThemeColor(int foregroundColor) {
        // Without a given color, take it from the toolbar_theme attribute
        if (foregroundColor == -1) {
            // Without a foreground, activeColor is the primary text color of the toolbar_theme
            // context. When that theme does not resolve, activeColor keeps its previous value.
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                Context itemContext = ThemeUtils.createThemedContext(this, themeId);
                activeColor = ThemeUtils.getTextColor(itemContext);
            }
        } else {
            activeColor = foregroundColor;
        }

        // inactiveColor starts equal to activeColor and becomes the theme's secondary text color
        // when the toolbar theme resolves. Play, pause, prev, next and the three text views get
        // activeColor, while shuffle and repeat start with inactiveColor until the mode indicators
        // redraw.
        inactiveColor = activeColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            Context itemContext = ThemeUtils.createThemedContext(this, themeId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(itemContext, activeColor);
        }

        ImageView playIndicator = (ImageView) findViewById(R.id.play);

        if (playIndicator != null) {
            playIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);

        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }


        TextView infoView = (TextView) findViewById(R.id.track_title);
        if (infoView != null) {
            infoView.setTextColor(activeColor);
        }

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(activeColor);
        }

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);

        if (prevIndicator != null) {
            prevIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);

        if (nextIndicator != null) {
            nextIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    // Keeps the service's current track when it takes over the given playlist
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Hands newPlaylist to the service while keeping the track being played. The index is
        // carried over only when the service's list differs from the activity's and is the same
        // list as newPlaylist; a service holding an unrelated list is left alone. Nothing happens
        // without a service or a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null) {
            Playlist.checkConsistency();

            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }

                int index = servicePlaylist.getCurrentIndex();

                // For example, the service is at index 3, but its item 3 is not the item being
                // played. The playing item is then searched in the new list, first by item and
                // then by URL. A final -1 fails isValidIndex and leaves the new list's index
                // unchanged.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);

                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.url);
                        }
                    } else {
                        index = -1;
                    }
                }

                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }

            // The new list takes the service's playback state, so a later saveListPosition stores
            // the real state.
            newPlaylist.playerState = audioService.getState();
        }

        // Reached for every service playlist except an unrelated one. The service then holds
        // newPlaylist, with startPosition 0.
        audioService.setPlaylist(newPlaylist);
        audioService.startPosition = 0;
    }

    private void refreshPlaylistView() {
        // Creates the adapter on the first call and swaps the playlist into it afterwards, then
        // scrolls to the saved row. Any pending auto-play request is carried out under the same
        // rule as onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio622930));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {
            boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(autoPlayTrack);
            }
        } else if (autoPlayPending) {
            boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());

            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
        }

        // The reset happens only when both playlist and service exist. The early return above
        // keeps the requests for onServiceConnected to handle.
        autoPlayTrack = -1;
        autoPlayPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the current shuffle and repeat modes, so the menu
        // reflects choices made through the indicator buttons.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                int menuItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                int menuItemId;

                switch (mode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                }

                MenuItem menuItem = subMenu.findItem(menuItemId);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache records of every playlist URL on a background thread and returns
     * whether any record changed, so onPostExecute can redraw the list. A cached flag survives
     * only while cellularWorks is true and the file exists. With a service bound, queued downloads
     * also start and track states follow playback.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * doInBackground reads the playlist and both services through this reference, so it must
         * be set before execute.
         */
        Audio622930 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean foundItemToChange = false;

            if (playlist == null || activity.audioCacheService == null) {
                return foundItemToChange;
            }

            boolean cellularWorks = NetworkState.isAvailable();
            boolean wifiWorks = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                boolean playingTheActivityPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, a placeholder from AudioItem.empty() stands
                // in for the current item.
                AudioItem currentItem = playingTheActivityPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int len = activity.playlist.size();

                // Checking isCancelled on every item lets onStop's cancel end a long pass early.
                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String cacheKey = audioItem.url;
                        boolean isCurrentItem = audioItem.isSameAs(currentItem);

                        if (activity.audioCacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                            if (cacheItem.cached) {
                                // A cached item loses its flag when cellularWorks is false or its
                                // file is missing.
                                if (!(cellularWorks && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(cacheKey, false);
                                    foundItemToChange = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cellularWorks && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }

                                foundItemToChange = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued items start downloading only when wifiWorks is true, and only
                            // when they are downloadable and not live streams.
                            if (wifiWorks && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                    && (!playingTheActivityPlaylist || !isCurrentItem)) { // The track is playing but is no longer current
                                // An item still marked as playing or streaming that is no longer
                                // the current item of this playlist is marked STOPPED.
                                activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                foundItemToChange = true;
                            }
                        }

                        if (playingTheActivityPlaylist && isCurrentItem) {
                            CacheItem.CacheState newState;

                            // For the current item, the state becomes STREAMING or PLAYING while
                            // the service plays, or PAUSED while it is paused. In any other
                            // service state the item is left as it is.
                            if (activity.audioService.isPlaying()) {
                                newState = activity.audioService.isStreaming() ?
                                        CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }

                                newState = CacheItem.CacheState.PAUSED;
                            }

                            activity.audioCacheService.setItemStatus(cacheKey, newState);
                            foundItemToChange = true;
                        }
                    }
                }
            } else {
                // Without a service only the cached-flag repair runs; no downloads start and no
                // playback states change.
                int len = activity.playlist.size();

                for (int i = 0; i < len && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);

                    if (audioItem != null) {
                        String cacheKey = audioItem.url;

                        if (activity.audioCacheService.hasItem(cacheKey)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(cacheKey);

                            if (cacheItem.cached) {
                                if (cellularWorks && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(cacheKey, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (cellularWorks && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(cacheKey, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(cacheKey, CacheItem.CacheState.NONE);
                                }
                            }

                            foundItemToChange = true;
                        }
                    }
                }
            }

            return foundItemToChange;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass was not cancelled and changed at least one
            // record.
            Boolean foundItemToChange = (Boolean) result;

            if (!isCancelled() && foundItemToChange && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service plays this activity's playlist, so
            // playback of another list never touches this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                // The STATE extra must name an AudioService.PlaybackState constant, because
                // Enum.valueOf throws on null or unknown names.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title, shows pause, and resets the seek bar and
                        // time before the duration is known.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showTrackTitleOnly();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // A stop keeps the no_track placeholder but blanks any real title.
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showTrackTitleOnly();

                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText(""); // This will happen when the user presses stop
                        }

                        break;
                    case Playing:
                        // Playing re-reads duration and position through updateControls, which
                        // also starts the polling loop.
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTrackTitleOnly();
                        break;
                    case Paused:
                        // A pause freezes the polling loop, since it reposts itself only while
                        // playing, and starts the blink.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list, so the row marking follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position updates pushed by the service move the bar and time directly, for
                    // example after a seek.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While the service is stopped and a real title is
                // displayed, new text is replaced by a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = ""; // This will happen when the user presses stop
                }

                setTrackTitleText(text);
            } else if (!"com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch; the service's message replaces the
                // title when one is given.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles the playlist manager results. LOADED and EXPANDED swap in the new playlist,
            // keep the current modes, sync it with the service and redraw. NOT_LOADED starts an
            // expand. An ERROR carrying the ERROR_EXPANDING status hides the spinner.
            String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated against the old playlist before it is replaced. It is true when the
                // service has no playlist or is playing the one this screen showed.
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap, so the user's choices carry over to the
                // loaded list.
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio622930_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is written back through the manager at once, after the
                    // service sync.
                    savePlaylist();

                    // When the service was following this screen's list, it is pointed at the new
                    // instance as well.
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();

                    // Resumes the blink when the service turns out to be paused on the newly
                    // loaded list.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpandAction();
            } else if ("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audio622930_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden whether or not the expand produced a playlist.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");

                if (statusName == null) {
                    return;
                }

                // The STATUS extra must name a PlaylistStatus constant, because valueOf throws on
                // unknown names.
                PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                }

            }
        }
    }

    private Playlist.RepeatMode currentRepeatMode() {
        // The stored preference decides. The playlist, then the service, then OFF are used only
        // when savedRepeatMode returns null, which happens only when getPrefs returns null.
        Playlist.RepeatMode mode = savedRepeatMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode currentShuffleMode() {
        // Same order as currentRepeatMode: preference first, then playlist, then service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = savedShuffleMode();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences preferences = getPrefs();
        // An absent key yields SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences preferences = getPrefs();
        // An absent key yields OFF. A stored name that is not a RepeatMode constant makes valueOf
        // throw.
        return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private SharedPreferences getPrefs() {
        // Both modes live in this named file. The list position uses the activity's own
        // getPreferences file instead.
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the activity list and to the service's list. The service list is
     * reshuffled only when its order differs from the activity list or there is none, so after the
     * first shuffle a list that already shares that order is not shuffled again. The choice is
     * then drawn, stored and optionally announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before any other code reads
                // it back.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat is set on the service and the playlist separately, then drawn, stored and
        // optionally announced.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE is tinted activeColor; every other mode resets the shuffle icon and is tinted
        // inactiveColor.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null) {
            return;
        }

        int colorFilter = inactiveColor;

        switch (mode) {
            case SHUFFLE:
                colorFilter = activeColor;
                break;
            case SEQUENTIAL:
            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
        }

        shuffleIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon. The final
        // tint is activeColor for ONE_TRACK and ALL_TRACKS and inactiveColor otherwise.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null) {
            return;
        }

        int colorFilter = activeColor;

        switch (mode) {
            case OFF:
                colorFilter = inactiveColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int contrastColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicator.setColorFilter(contrastColor);
                break;
            default:
                colorFilter = inactiveColor;
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        }

        repeatIndicator.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
    }

    private void startPlaylistExpandAction() {
        // The intent uses the application context. A base playlist with the folder, modes and id
        // is published through setCurrentPlaylist, and the intent carries the four resource array
        // ids and the file name, with SAVE_AFTER_EXPANDING set. The refresh spinner then starts.
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622930_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622930/playlist_47";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.id = getClass().getName();
        Audio622930_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622930_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622930_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622930_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622930_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622930_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void startPlaylistExpand(long maxAgeInMillis) {
        // Sends a LOAD for the playlist file with the given maximum age; the result comes back as
        // a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622930.PlaylistManager.action.LOAD",
                null, this, Audio622930_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622930_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(intent);
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        // Saves the first fully visible row, where -1 when no row is fully visible becomes 0,
        // along with the playlist's player state name and current index.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1) {
            listIndex = 0;
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();

            if (editor != null) {
                editor.putInt("listIndex", listIndex);

                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        // Reads back only the row index; the saved player state and track are not used here.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);

        if (pref != null) {
            int listIndex = pref.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo2 info) {
        String status;

        // Any non-empty info fills the title and a five-line status block. For example, item title
        // X with song title Y gives X, a blank line, then Y. Online or offline follows status !=
        // 0. Artist, album and year are cleared, and the description comes from the item.
        if (info != null && info != TrackInfo2.empty()) {
            String line = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + line + line + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder statusBuilder = new StringBuilder();

            status = statusBuilder.
                    append(getString(info.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline)).
                    append(line).

                    append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).
                    append(line).

                    append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).
                    append(line).

                    append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).
                    append(line).

                    append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            status = "";
        }

        trackInfoShoutcast = status;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackInfo2 info) {
        // Clears the lookup state at once. The handler was created with the activity, so the
        // dialog work runs on the activity's thread: remove progress dialog 3, fill the fields,
        // scroll to the top and show dialog 2.
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * The lookup has answered, so its task and pending item are cleared.
     */
    void clearTrackInfo() {
        currentTask = null;
        pendingTrackInfoItem = null;
    }

    private void showToast(String message) {
        // Empty messages are dropped. A single toast is reused, so quick repeated mode changes
        // replace its text instead of queueing several toasts.
        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by the which argument; a
        // dismissal goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, a granted permission continues a pending
        // request to the storage-permission step. A refusal clears the pending request.
        if (requestCode == REQUEST_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 inflates trackInfoView, which onPrepareDialog fills and onSaveInstanceState
        // reads the scroll from. OK or cancel marks it closed. Dialog 3 is an indeterminate
        // progress dialog whose cancel stops the running lookup.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                trackInfoShowing = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Without a running task the cancel simply lets the dialog close.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;

                            removeDialog(3);
                        }
                    }
                });

                return dialog;
            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled on each showing. Each of the five sections, made of heading,
        // divider and text, is shown only when its text is non-empty, and the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (trackInfoShowing && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (tv != null) {
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View ah = trackInfoView.findViewById(R.id.artist_heading);
                View al = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (ah != null) {
                        ah.setVisibility(View.VISIBLE);
                    }

                    if (al != null) {
                        al.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ah != null) {
                        ah.setVisibility(View.GONE);
                    }

                    if (al != null) {
                        al.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                ah = trackInfoView.findViewById(R.id.album_heading);
                al = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (ah != null) {
                        ah.setVisibility(View.VISIBLE);
                    }

                    if (al != null) {
                        al.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ah != null) {
                        ah.setVisibility(View.GONE);
                    }

                    if (al != null) {
                        al.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                ah = trackInfoView.findViewById(R.id.year_heading);
                al = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (ah != null) {
                        ah.setVisibility(View.VISIBLE);
                    }

                    if (al != null) {
                        al.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ah != null) {
                        ah.setVisibility(View.GONE);
                    }

                    if (al != null) {
                        al.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                ah = trackInfoView.findViewById(R.id.shoutcast_heading);
                al = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (ah != null) {
                        ah.setVisibility(View.VISIBLE);
                    }

                    if (al != null) {
                        al.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (ah != null) {
                        ah.setVisibility(View.GONE);
                    }

                    if (al != null) {
                        al.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                ah = trackInfoView.findViewById(R.id.description_heading);
                al = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (ah != null) {
                        ah.setVisibility(View.VISIBLE);
                    }

                    if (al != null) {
                        al.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Posted so that the scroll runs after layout, once the ScrollView knows
                        // its content height.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (ah != null) {
                        ah.setVisibility(View.GONE);
                    }

                    if (al != null) {
                        al.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup for pendingTrackInfoItem: live streams through
            // StreamInfoTask when the URL is new to isNewBadHtml, assets through AssetInfoTask,
            // and other URLs through UrlInfoTask. The callbacks receive the activity and the item.
            AudioItem url = pendingTrackInfoItem;

            if (url != null) {
                if (url.trackType.isLiveStream()) {
                    // Only look up the stream metadata if it's a different item
                    if (isNewBadHtml(url.url)) {
                        pendingTrackInfoItem = url;
                        Audio622930$16 callback = new Audio622930$16(this, url);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        currentTask = streamTask;
                        streamTask.execute(new String[]{url.url});
                    } else {
                        // A live stream whose URL is not new shows the dialog at once with empty
                        // info.
                        showTrackInfo(url, TrackInfo2.empty());
                    }
                } else {
                    pendingTrackInfoItem = url;

                    Audio622930$17 callback = new Audio622930$17(this, url);

                    // Work out whether the item is an asset or a remote path and call the appropriate TrackInfoTask
                    if (url.isAsset()) {
                        AssetInfoTask metaTask = new AssetInfoTask(callback);
                        currentTask = metaTask;

                        try {
                            String audioItem = url.url;
                            // The asset path is folder plus "/" plus url. For example, folder
                            // Audio622930/playlist_47 and url a.mp3 give
                            // Audio622930/playlist_47/a.mp3; an empty folder leaves the url as it
                            // is. Without a playlist the default folder is used.
                            String folder = playlist != null ? playlist.folder : "Audio622930/playlist_47";
                            String file = folder != null && !"".equals(folder) ?
                                    folder + "/" + audioItem : audioItem;
                            metaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException ex) {
                            // An unreadable asset clears the lookup state and posts a callback for
                            // the item instead of starting a task.
                            ex.printStackTrace();
                            currentTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio622930$18(this, url));
                            }
                        }
                    } else {
                        UrlInfoTask metaTask = new UrlInfoTask(callback);
                        currentTask = metaTask;
                        metaTask.execute(new String[]{url.url});
                    }
                }
            } else if (handler != null) {
                // With no pending item the lookup is skipped and a callback is posted instead.
                handler.post(new Audio622930$19(this));
            }
        }

    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // An item id of -1 carries no track index and goes to the superclass. Otherwise the group
        // id selects the action applied to the track at that index.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // itemId is the index of the selected track item
        switch (item.getGroupId()) {
            case 1:
                // Set as ringtone
                if (ringtoneEnabled) {
                    // Setting a sound needs write-settings access first; if it is missing, the
                    // user is asked for it, and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                // Set as notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                // Set as alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }

                Intent shareIntent = null;

                // Shares the chosen track's text from buildShareText, falling back to the app name
                // like the menu share.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        String tempTitle = buildShareText(audioItem);
                        String titleText = tempTitle.length() == 0
                                ? getString(R.string.listening_to, AppInfo.getAppName(this, appTitleId)) : tempTitle;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, titleText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }

                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Storing the item before showDialog(3) is required, because
                        // onPrepareDialog reads it to start the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        // Download then play. A PLAY intent with index, player type, playlist id,
                        // manager prefix and title is wrapped as a PendingIntent, together with a
                        // pending LOAD of the playlist file. Fresh request codes from IdGenerator
                        // keep these PendingIntents distinct, since extras alone do not
                        // distinguish them.
                        int requestCode = IdGenerator.next();
                        Playlist audioPlaylist = playlist;
                        String title = audioItem.title;
                        Intent startIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null,
                                this, AudioService.class);
                        startIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", itemId);
                        startIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                        if (audioPlaylist != null) {
                            startIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", audioPlaylist.id);
                        }

                        startIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622930_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            startIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio622930_PlaylistManager.createLoadIntent(this, "Audio622930_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);

                        startIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, startIntent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                // With the cache service bound, the download is queued directly
                                // with the pending play intent; otherwise a DOWNLOAD intent with
                                // AUTOPLAY true is sent to the service.
                                audioCacheService.queueDownload(audioItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }

                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    // Download only. Live streams and items that cannot be downloaded are ignored.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.url);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    // The cancel runs only when the cache service is bound; there is no intent
                    // fallback here.
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.url);
                    }
                }

                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause playing the current track
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }

                break;
            case 17: // Stop playing the current track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            case 18: // Move to the start of the track
                // When the row is the track being played, the player seeks to 0 and the cached
                // progress is reset. Otherwise only the cached progress is reset, and without a
                // cache service nothing changes.
                if (audioService != null && playlist != null) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                        }

                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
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
            case 19: // Delete cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);

                    if (audioItem != null) {
                        // Deletes the cached file directly when the cache service is bound, or
                        // through a DELETE intent otherwise.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.url);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                            startService(deleteIntent);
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
     * Request code for the system write-settings screen. It is distinct from the permission
     * request codes 1 to 3.
     */
    private final int REQUEST_MANAGE_WRITE_SETTINGS = 50;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the pending request type, so 1, 2 and 3 map to ringtone,
        // notification and alarm for pendingTrackIndex. The pending state is cleared whatever the
        // outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    // Show a rationale to the user if needed, otherwise request the permission directly
    private void requestRingtonePermission(final int requestType, int index) {
        // Stores the pending request first, since the answer arrives later in
        // onRequestPermissionsResult with requestType as the request code. When storage access is
        // already granted, the sound is set right away and the pending state is cleared.
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = index;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio622930.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }

    }

    private void requestWriteSettingsPermission(final int requestType, int index) {
        // A positive answer opens the system write-settings screen for this app with request code
        // 50; onActivityResult resumes from there. A negative answer or a cancel clears the
        // pending request.
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                                startActivityForResult(permissionIntent, REQUEST_MANAGE_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }
}
