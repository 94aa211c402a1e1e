/*
 * Runs an audio playlist screen: it keeps a playback service bound from onStart to onStop and a
 * cache service bound from onCreate to onDestroy, gets its playlist from a separate playlist
 * manager service or builds it from resource arrays, and mirrors playback in a seek bar, time
 * labels, a title and play/pause buttons. User actions become direct calls or intents on the bound
 * AudioService. Results come back as local broadcasts handled by inner receivers, which update the
 * UI and may replace the playlist field. Shuffle and repeat choices live in SharedPreferences and
 * are reapplied to both the activity's playlist and the service's playlist whenever either is
 * loaded or changed. The shared playlist field is read by playback, the menus, the track-info
 * dialogs and the background cache sync, so anything that replaces it must also resync the adapter
 * and the service.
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

/**
 * Activity that also serves as the click listener for the player buttons and as the playlist
 * adapter's item-click and context-menu listener, so row taps and long presses end up in playTrack
 * and onContextItemSelected.
 */
public class Audio622878 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * Index handed to AppInfo.getAppName when the share text falls back to naming the app.
     */
    int appIndex = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * Set when the player binding connects and cleared in onDestroy; almost every method checks it
     * for null, because it is also null before the first connection.
     */
    private AudioService audioService;
    /**
     * Stays bound for the activity's lifetime; where it is null, download and delete requests fall
     * back to startService intents sent to AudioCacheService.
     */
    private AudioCacheService cacheService;
    /**
     * These five flags gate both adding a context menu entry or the share action and acting on it
     * once it is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; several places
     * compare it with the no_track string to decide whether a new title may overwrite it, and it
     * survives recreation through the instance state.
     */
    private String statusText;
    /**
     * True when the track resources need expanding through the playlist manager; it decides
     * between loading and building the list in onCreate, whether onStop saves the list, and
     * whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch that did not come from a notification; whichever of onServiceConnected
     * or refreshList first has both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * Decides in onCreateOptionsMenu whether the refresh menu item is kept; restored from the
     * instance state.
     */
    private boolean needRefreshAction;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * start the spinner once refreshItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Track index taken from the AutoPlayTrack extra on a fresh start; -1 means none, and when set
     * it wins over autoPlayPending.
     */
    private int autoPlayTrack = -1;
    /**
     * Starting tint for the player controls until applyToolbarTheme overwrites it with a
     * theme-derived or swatch color.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarTheme
     * derives it from the toolbar theme's secondary text color.
     */
    private int iconColor = -536870913;
    /**
     * Reads the saved repeat mode, defaulting to OFF when the key is missing. valueOf throws
     * IllegalArgumentException if the stored string is not a constant name, and null comes back
     * only when getPrefs yields nothing.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
        }
        return mode;
    }
    /**
     * Same as loadRepeatMode but for the shuffle mode under the PLAYLIST_MODE key, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
        }
        return mode;
    }
    /**
     * Preferences win; the fallback chain of the playlist's own mode, then the service's, then OFF
     * runs only when loadRepeatMode returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else {
                if (audioService != null)
                    mode = audioService.getRepeatMode();
                else
                    mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    /**
     * Mirrors getRepeatMode: stored shuffle mode first, then the playlist's, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else {
                if (audioService != null)
                    mode = audioService.getShuffleMode();
                else
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Looked up again on every updateSeekBar call and nulled in onStop, which also ends the
     * progressUpdater loop.
     */
    private SeekBar seekBar;
    /**
     * Scroll offset of the track-info dialog; captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int infoScrollY;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    /**
     * serviceBound turns true only once the connection arrives, while serviceBindRequested is set
     * before bindService, so onStart never issues a second bind during the wait and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private CacheSession cacheHandle;
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;

    private int toolbarColor;
    /**
     * Connection for the playback service; on connect it refreshes the UI, reconciles the
     * activity's playlist with the service's, and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Later code still checks audioService for null after the binder's reference is read.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Refreshes the seek bar before reconciliation so the controls show the service's
            // current state at once.
            updateSeekBar();
            // A service paused on this playlist makes the current time label blink, the same way a
            // Paused broadcast does.
            if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            // When the service already holds a non-empty list that isSameAs ours, its instance is
            // adopted so both sides share one object, including its current index and order; when
            // it holds nothing, our list is handed over without autoplay.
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
                // Auto-play is allowed only when the service is stopped, or paused on a different
                // playlist; for example a service paused on this same list gives false, so the
                // user's pause is not overridden by a restart.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // autoPlayTrack takes priority over autoPlayPending, and both are cleared whether
                // or not playback started, so auto-play is attempted at most once per launch.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Indicators are redrawn after a possible playlist adoption, since the adopted list
            // may carry other modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }
        // Only the flag is cleared; audioService keeps its last reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service, which is bound in onCreate and unbound in onDestroy.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The service is pointed at audio_cache.dat first and only then given
            // Audio622878_cache.dat to merge and delete, in that order.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio622878_cache.dat");
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // cacheService itself is not cleared here; onDestroy nulls it.
            cacheBound = false;
            cacheHandle = null;
        }
    };
    private boolean labelVisible = false;
    /**
     * Each tick flips the current time label: with labelVisible false it becomes INVISIBLE and the
     * flag turns true, so the next tick makes it VISIBLE again, giving a blink while paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                int newValue = labelVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(newValue);
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so runnables posted from the track-info
     * callbacks touch dialogs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;

    /**
     * SEQUENTIAL resets the icon and uses the inactive iconColor; SHUFFLE keeps the icon and tints
     * it with primaryColor; any other value falls to the default branch, which tints with
     * iconColor and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int enabledColor;
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    enabledColor = iconColor;
                    break;
                case SHUFFLE:
                    enabledColor = primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF and ALL_TRACKS show the plain repeat icon and ONE_TRACK the repeat-one icon; OFF gets
     * iconColor while the two active modes end up tinted with primaryColor in SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int enabledColor;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    enabledColor = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    enabledColor = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    enabledColor = primaryColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(enabledColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The pause button shows only when the service reports playing and holds this activity's
     * playlist; for example a service playing another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayed = isPlaying && isPlayingPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlayed)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlayed)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }
    /**
     * Rebuilds the player UI from the service. If no service is bound or it holds a different
     * list, everything is reset to zero with the no_track title; otherwise the bar is enabled,
     * sized and positioned from the prepared track, and the ticking loop starts while playing.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null || !isPlayingPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Row states in the list depend on the service, so the adapter is redrawn after
                // the reset.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                seekBar.setEnabled(true);
                // Until the service reports prepared, the bar stays at 0 because duration and
                // position are not read yet.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when no title view is cached, no
                    // text was set, or the text is still no_track; playTrack and onStop clear
                    // titleView to force this refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int position = audioService.getPosition();
                    String timeStr;
                    // A position of -1 is treated as unknown and shown as 0:00 at the bar's start.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                        setCurrentTimeText(timeStr);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    }
                    else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);
                    if (audioService.isPlaying()) {
                        // Starts the self-rescheduling progressUpdater, which ticks once every
                        // 1000 ms while playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // The listener is replaced on every call, so a single listener stays attached to
                // the bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar view) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        // Only drags by the user seek; the updater and broadcasts set progress
                        // with fromUser false, so their ticks never send seeks back to the
                        // service.
                        if (fromUser && audioService != null) {
                            // When the service plays another list, dragging moves the label but
                            // does not seek.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeStr = TimeFormatter.format(progress);
                            setCurrentTimeText(timeStr);
                        }
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar view) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Puts the bar and current time back at zero without touching the total time or the enabled
     * state.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    /**
     * The view is looked up once and cached; a missing view makes the call do nothing.
     */
    private void setCurrentTimeText(String txt) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setText(txt);
        }
    }
    private void setTotalTimeText(String txt) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setText(txt);
        }
    }
    /**
     * statusText is recorded before the view lookup, so the text survives even while the view is
     * missing and can be restored after recreation.
     */
    private void setTrackTitle(String txt) {
        statusText = txt;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(txt);
        }
    }
    /**
     * Blinking stops only when the time label exists, and the label is left visible so it is never
     * stuck hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Marks the index as current, then starts it through the service with the play action and
     * TRACK_INDEX extra. Nothing is started when the adapter or the service is missing; if the
     * service is not yet bound, the same intent also binds it and onServiceConnected refreshes the
     * UI.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is fetched through the adapter, so a list whose adapter is not yet set cannot
        // start playback.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes the next updateSeekBar take the new track's title from the
            // service.
            titleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateSeekBar();
            }
        }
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
        return this.getString(R.string.Audio622878_activity_title);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Gives audio_event: Audio lowercased is audio, and _event is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The menu item id carries the playlist index and the group id picks the action, as
     * onCreateItemContextMenu adds them; an id of -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // Group 6, track info: the item is parked in pendingItem and progress dialog 3 is shown,
        // whose onPrepareDialog starts the lookup task.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 set the track as ringtone, notification or alarm sound; without the
            // system write-settings permission the request is parked and the user is sent to the
            // settings screen first.
            case 1:
                if (!ringtoneMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setTrackAsSound(1, index);
                }
                else {
                    requestWriteSettingsPermission(1, index);
                }
                break;
            case 2:
                if (!notificationMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setTrackAsSound(2, index);
                }
                else {
                    requestWriteSettingsPermission(2, index);
                }
                break;
            case 3:
                if (!alarmMenuEnabled)
                    break;
                if (canWriteSettings()) {
                    setTrackAsSound(3, index);
                }
                else {
                    requestWriteSettingsPermission(3, index);
                }
                break;
            // Group 4 shares a text description of the track, or a listening-to line with the app
            // name when describeTrack returns empty.
            case 4:
                if (!shareMenuEnabled)
                    break;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String trackDesc = describeTrack(audioItem);
                        if (trackDesc.length() == 0) {
                            trackDesc = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                        }
                        final Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, trackDesc);
                        intent = sendIntent;
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null) {
                    this.startActivity(intent);
                }
                break;
            // Group 11 downloads a non-live, downloadable track and then plays it. The play intent
            // is wrapped in a PendingIntent with a fresh IdGenerator request code, so distinct
            // requests do not reuse one PendingIntent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                        int playId = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        if (list != null) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", list.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622878_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        }
                        // A pending load intent for the saved playlist file travels with the play
                        // request so the player can reload this list when it runs.
                        Intent loadIntent = Audio622878_PlaylistManager.createLoadIntent(this, "Audio622878_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntentSvc = PendingIntent.getService(this, playId, playIntent, 0);
                        // The download is queued on the bound cache service, or else sent as a
                        // DOWNLOAD intent with AUTOPLAY extras; if no PendingIntent was produced,
                        // the error toast below is shown instead.
                        if (playIntentSvc != null) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.url, false, true, playIntentSvc);
                            }
                            else {
                                Intent autoIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                autoIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                                autoIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                autoIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", playIntentSvc);
                                startService(autoIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Group 19 deletes the cached copy of the track, directly on the bound service or
            // through a DELETE intent.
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
            // Group 18 resets saved progress: for the service's current track of this list it also
            // seeks to 0; for another track it resets only the cached progress and only when the
            // cache service is bound. The list is redrawn whenever something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.updateProgress(playlist.getUrl(index), 0);
                        isCurrentTrack = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.updateProgress(playlist.getUrl(index), 0);
                            isCurrentTrack = true;
                        }
                    }
                    if (isCurrentTrack) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            // Group 17 stops playback, but only when this index is the service's current track in
            // this same playlist.
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Group 16 pauses under the same condition as group 17.
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Groups 14 and 15 both just play the chosen index.
            case 15:
            case 14:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 13 cancels a running download; unlike the other cache actions it has no intent
            // fallback, so nothing happens while the cache service is unbound.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            // Group 12 downloads a non-live, downloadable track without autoplay, directly or
            // through a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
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
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    /**
     * Negative indexes, such as a row with no adapter position, are ignored; otherwise the track
     * plays at once.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0)
            return;
        playTrack(index);
        String eventName;
        String itemName;
        eventName = getEventName();
        itemName = this.getActivityTitleForAnalytics();
    }
    /**
     * Builds the long-press menu for one row, using the row index as every entry's item id so
     * onContextItemSelected can find the track. Invalid indexes get no menu entries at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int index) {
        if (playlist == null || !playlist.isValidIndex(index))
            return;
        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is added only when the item exists; otherwise just a generic header
            // is set.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneMenuEnabled) {
            // The ringtone entry depends on isTelephonyUnavailable returning true, which its code
            // does unless the device reports PHONE_TYPE_NONE.
            if (isTelephonyUnavailable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        if (alarmMenuEnabled)
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        if (shareMenuEnabled)
            menu.add(4, index, 0, R.string.audio_context_menu_share);
    }
    /**
     * Below API 23 there is no separate write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }
    /**
     * Stores the menu group and row so onActivityResult can resume, then asks for confirmation. OK
     * opens the system write-settings screen for this package with request code
     * SETTINGS_SETTINGS_REQUEST; Cancel, any other button or backing out clears the parked
     * request.
     */
    private void requestWriteSettingsPermission(final int typeIndex, final int pos) {
        permissionRequestCode = typeIndex;
        permissionItemIndex = pos;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, SETTINGS_SETTINGS_REQUEST);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        });
    }
    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a null
     * manager or any phone type gives true.
     */
    private boolean isTelephonyUnavailable() {
        TelephonyManager telManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telManager != null && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        } else {
            return true;
        }
    }
    /**
     * True only when external storage reports MEDIA_MOUNTED; writing a sound file needs it.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    // type codes: 1 ringtone, 2 notification sound, 4 alarm sound
    private String getTypeLabel(final int type) {
        // Maps a sound type to its display label for error messages.
        int labelId;
        switch (type) {
            case 1:
                labelId = R.string.ringtone;
                break;
            case 4:
                labelId = R.string.alarm_sound;
                break;
            case 2:
                labelId = R.string.notification_sound;
                break;
            default:
                // Type 3 is rejected here; setTrackAsSound and onRequestPermissionsResult turn
                // menu group 3 into type 4 before this is reached.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }
    /**
     * Validates in order storage, playlist, index, live stream and telephony, toasting the first
     * failure; on success SetRingtoneService receives the item, the playlist folder and the type,
     * and reports back through SetRingtoneReceiver.
     */
    private void setItemAsRingtone(final int index, final int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
        else {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (!item.trackType.isLiveStream()) {
                        // Only type 1, the ringtone, depends on telephony; notification and alarm
                        // sounds pass regardless.
                        if (isTelephonyUnavailable() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String text = getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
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
    }
    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    private static final int SETTINGS_SETTINGS_REQUEST = 50;
    /**
     * Menu group (1 to 3) of a sound request waiting on a permission; -1 means nothing is waiting.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row of the waiting request; -1 means nothing is waiting.
     */
    private int permissionItemIndex = -1;

    /**
     * Parks the request, then checks the storage permission. Without it, the menu group itself is
     * used as the permission request code and the request is finished by
     * onRequestPermissionsResult; with it, the group is mapped to a type, for example group 3
     * becomes type 4 for an alarm sound, and the request is cleared.
     */
    private void setTrackAsSound(final int typeIndex, final int pos) {
        permissionRequestCode = typeIndex;
        permissionItemIndex = pos;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale is due, the user confirms in a dialog before the
            // system prompt appears.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio622878.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        // Returning here keeps the parked request so
                                        // onRequestPermissionsResult can finish it.
                                        return;
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            }
            else {
                // The request code is the menu group, which onRequestPermissionsResult maps back
                // to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, typeIndex);
            }
            // The parked request stays set while the permission prompt is open.
            return;
        }
        int perm;
        switch (typeIndex) {
            case 1:
                perm = 1;
                setItemAsRingtone(pos, perm);
                break;
            case 2:
                perm = 2;
                setItemAsRingtone(pos, perm);
                break;
            case 3:
                perm = 4;
                setItemAsRingtone(pos, perm);
                break;
        }
        // Cleared after a direct run, so a later settings or permission result cannot repeat it.
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    /**
     * Reuses one Toast instance, updating its text, so repeated taps replace the message; null or
     * empty text shows nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the which argument; backing out
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * A color of -1 means derive the text color from the toolbar_theme attribute; any other value
     * is used directly. iconColor starts equal to primaryColor and becomes the theme's secondary
     * text color when the theme resolves, and both colors are then applied to every control.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
            }
        }
        else {
            primaryColor = color;
        }
        iconColor = primaryColor;
        int styleId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleId), primaryColor);
        }
        ImageView iv = (ImageView)this.findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivPause = (ImageView)this.findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        tv = (TextView)this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
        ImageView ivPrev = (ImageView)this.findViewById(R.id.prev);
        if (ivPrev != null) {
            ivPrev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView ivNext = (ImageView)this.findViewById(R.id.next);
        if (ivNext != null) {
            ivNext.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView)this.findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(primaryColor);
        }
    }

    /**
     * Applies player broadcasts to the UI, but returns at once for every action while the service
     * is not holding this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a constant name.
                AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                switch (playState) {
                    // Playing restarts the seek bar loop and shows pause; Preparing shows the new
                    // title and zero time; Paused starts the blink; Stopped resets the bar and
                    // clears the title unless it already reads no_track.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        String timeStr = "0:00";
                        setCurrentTimeText(timeStr);
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Rows show per-track state, so the list is redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when absent and is applied directly to the bar
                // and the current time label.
                if (seekBar != null) {
                    int secs = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(secs);
                    String timeStr = TimeFormatter.format(secs);
                    setCurrentTimeText(timeStr);
                }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text becomes no_track; non-empty text is blanked while the
                // service is stopped and the title is not no_track, matching what the Stopped
                // state does.
                String msg = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                if (msg != null && msg.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                else {
                    msg = getString(R.string.no_track);
                }
                setTrackTitle(msg);
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Handles playlist manager results: a loaded or expanded list replaces the playlist field and
     * is resynced to the service, a failed load triggers an expansion, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // needsSync must be computed before the playlist field is replaced, because it
                // compares the service's list with the old one; it is true when the service has no
                // list or holds the list being replaced.
                boolean needsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through a static shared playlist rather than in
                // the intent.
                Playlist loaded = Audio622878_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is saved back through the manager; the EXPANDED
                    // branch below skips this step.
                    savePlaylist();
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // A load can bring back a list the service is already playing, so the bar and
                    // the pause blink are refreshed too.
                    updateSeekBar();
                    if (audioService != null && isPlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as for a load, but without saving or refreshing the seek bar;
                // the spinner is hidden even when no playlist came back.
                boolean needsSync = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio622878_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needsSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status is ignored; valueOf throws on an unknown status name, and only
                // ERROR_EXPANDING changes anything by hiding the spinner.
                String statusCode = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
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
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do once the ringtone is set
            }
            else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
                // errors are ignored here
            }
        }
    }
    /**
     * True when a service is bound and holds a playlist that isSameAs ours; it does not say
     * whether anything is actually playing.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }
    // Hands the freshly loaded playlist to the service, keeping the current track position
    private void syncServicePlaylist(Playlist loaded) {
        // Once the loaded list replaces the field, matches compares the service's list with it. A
        // list that differs in content but isSameAs the loaded one has its current index carried
        // over; a list that is not the same one returns early and the service keeps it.
        if (audioService != null && loaded != null) {
            Playlist svcList = audioService.getPlaylist();
            if (svcList != null) {
                Playlist.checkConsistency();
                if (!svcList.matches(playlist)) {
                    if (!svcList.isSameAs(loaded))
                        return;
                    int ix = svcList.getCurrentIndex();
                    // If the service's index no longer points at its current item, for example
                    // index 3 now holds a different track, that item is searched in the loaded
                    // list by identity and then by URL; with no current item the index becomes -1.
                    if (ix == -1 || !AudioItem.areSame(svcList.getItem(ix), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            ix = loaded.indexOf(currentItem);
                            if (ix == -1)
                                ix = loaded.indexOfUri(currentItem.url);
                        }
                        else
                            ix = -1;
                    }
                    // An index not valid in the loaded list, including -1, leaves its current
                    // index unchanged.
                    if (loaded.isValidIndex(ix))
                        loaded.setCurrentIndex(ix);
                }
                // The player state is copied whenever the service had a list, even when the early
                // return was not taken because content matched.
                loaded.playerState = audioService.getState();
            }
            // The service always receives the loaded list and restarts from position 0 when this
            // point is reached.
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }
    /**
     * Returns false when the cache service is not bound or the path is null or empty. The path is
     * resolved through getFilePath before the check.
     */
    private boolean cachedFileExists(String path) {
        // Runs on the CacheSyncTask background thread as well as the main thread.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }
    /**
     * Ticks every 1000 ms while the service reports playing; the loop ends when playback stops,
     * when the service reference is gone, or when onStop nulls seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String timeStr = TimeFormatter.format(position);
                    setCurrentTimeText(timeStr);
                }
                else {
                    // A -1 position is passed to the bar, which clamps it to its minimum, while
                    // the label reads 0:00.
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    @Override
    public void onClick(View v) {
        // find the button to know which was clicked
        if (v != null) {
            // Play hands the playlist to the service and starts its current index, or 0 when there
            // is no list; pause and stop go to the service as intents; the shuffle and repeat
            // buttons toggle modes.
            String msg;
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String eventName;
                    String itemName;
                    eventName = getEventName();
                    itemName = this.getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service holds this list, previous and next go through it; otherwise
                // only the local current index moves and the list is redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    msg = this.getString(R.string.audio_shuffle_is_on);
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
                }
                else {
                    msg = this.getString(R.string.audio_shuffle_is_off);
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming each state.
                Playlist.RepeatMode mode = this.getRepeatMode();
                switch (mode) {
                    case OFF:
                        msg = this.getString(R.string.repeating_current_song);
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
                        break;
                    case ONE_TRACK:
                        msg = this.getString(R.string.repeating_all_songs);
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
                        break;
                    case ALL_TRACKS:
                        msg = this.getString(R.string.repeat_is_off);
                        this.setRepeatMode(Playlist.RepeatMode.OFF, msg);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
            }
        }
    }
    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, opened in private mode; list
     * position is kept separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", 0);
        return prefs;
    }
    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis; the answer
     * comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.action.LOAD", null, this, Audio622878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622878_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    /**
     * Publishes a seed playlist with folder, modes and id as the shared playlist before starting
     * the manager, so it can expand that object from the four resource arrays and save the result.
     * The spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio622878_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.folder = "Audio622878/playlist_5";
        playlistExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.id = this.getClass().getName();
        Audio622878_PlaylistManager.setSharedPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622878_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622878_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622878_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622878_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622878_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }
    /**
     * Before the options menu exists refreshItem is null, so the request is remembered in
     * startProgressWhenReady and replayed by onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Also clears any remembered request, so a spinner never starts later for work already
     * finished.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }
    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, then runs the same auto-play rule as onServiceConnected; without a playlist or a
     * service the pending auto-play stays for the connection to handle.
     */
    private void refreshList() {
        RecyclerView list = recyclerView;
        if (list == null)
            return;
        if (list.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622878);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        this.restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play fires only while the service is stopped, or while it is paused with
                // a playlist that is not this one. autoPlayTrack is cleared either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !newPlaylist)) {
                    // Here newPlaylist is true when our list isSameAs the service's, so a service
                    // paused on a different list counts as free to take over.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending)
                    return;
                boolean newPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !newPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist activityList;
        Playlist svcList;

        // Both the activity's list and the service's list get the mode; only the activity's list
        // is always reshuffled when SHUFFLE is chosen.
        activityList = playlist != null ? playlist : null;
        svcList = audioService != null ? audioService.getPlaylist() : null;
        if (activityList != null) {
            activityList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                activityList.shuffle();
            }
        }
        if (svcList != null) {
            svcList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when its order differs from ours, for
                // example not when both sides share one object that was just shuffled.
                if ((activityList == null || !svcList.hasSameOrder(activityList))) {
                    svcList.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(mode);

        // commit writes the preference at once, so getShuffleMode read straight after sees the new
        // value.
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; button taps pass a message.
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Sets the mode on the service, then on the activity's list, redraws the indicator, stores it
     * under REPEAT_MODE and toasts any message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        Playlist activityList;

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        activityList = playlist != null ? playlist : null;
        if (activityList != null) {
            activityList.repeatMode = mode;
        }
        this.updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            this.showToast(msg);
        }
    }

    /**
     * Scrolls to the saved first-visible row, defaulting to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        // The player state and current index are stored alongside the scroll
                        // position in the same preferences file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The shared playlist must be set before the service starts, because the manager saves
     * whatever that field holds.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.action.SAVE", null, this, Audio622878_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622878_playlist.json");
        Audio622878_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * May be called from task callbacks, so the UI work is posted to the main-thread handler; it
     * clears the pending task and item, closes progress dialog 3, fills the info fields and shows
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackInfo2 result, final TrackInfo tags) {
        this.pendingTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String details;
                    Audio622878.this.removeDialog(3);
                    // A null result or the TrackInfo2.empty() instance gives a dialog with only
                    // the title and no listener statistics.
                    if (result == null || result == TrackInfo2.empty()) {
                        Audio622878.this.infoTitle = currentItem.title;
                        details = "";
                    }
                    else {
                        // With a result, the title gains the stream's song title after a blank
                        // line, and the details become five lines: status, current and unique
                        // listeners, peak, maximum and bitrate.
                        String separator = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0) {
                            Audio622878.this.infoTitle = currentItem.title + separator + separator + result.getSongTitle();
                        }
                        else {
                            Audio622878.this.infoTitle = currentItem.title;
                        }
                        // A non-zero status value selects the online status text.
                        int statusStringId = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
                        String infoString = Audio622878.this.getString(statusStringId) + separator +
                                Audio622878.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + separator +
                                Audio622878.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
                                Audio622878.this.getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
                                Audio622878.this.getString(R.string.metadata_bitrate, result.bitrate);
                        details = infoString;
                    }
                    // Tags come only from file lookups; live stream lookups pass null, which gives
                    // empty artist, album and year.
                    Audio622878.this.infoShoutcast = details;
                    Audio622878.this.infoArtist = tags != null ? tags.artist : "";
                    Audio622878.this.infoAlbum = tags != null ? tags.album : "";
                    Audio622878.this.infoYear = tags != null ? tags.year : "";
                    Audio622878.this.infoDescription = currentItem.description;
                    // A new dialog always starts scrolled to the top.
                    Audio622878.this.infoScrollY = 0;
                    Audio622878.this.showingTrackInfo = true;
                    Audio622878.this.showDialog(2);
                    Audio622878.this.isDifferentHtml(currentItem.url);
                }
            });
        }
    }
    /**
     * True while the info dialog is meant to be open; saved and restored, and onPrepareDialog
     * fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    String infoTitle;
    String infoDescription;
    String infoShoutcast;
    String infoArtist;
    String infoYear;
    String infoAlbum;
    /**
     * Item whose info is being fetched; saved as a parcelable so a lookup interrupted by
     * recreation is restarted when dialog 3 is prepared again.
     */
    AudioItem pendingItem;
    private View infoView;
    /**
     * Running lookup task, cancelled from the progress dialog's cancel and from onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL whose stream status lookup last failed; written from the task callback, hence volatile,
     * and saved across recreation.
     */
    volatile String lastBadHtml;
    /**
     * True for any non-null URL other than the last failed one, so a stream that just failed is
     * not queried again.
     */
    private boolean isDifferentHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }
    /**
     * Sets up bindings, controls and the list, restores saved state, reads launch extras, then
     * either starts a playlist load or builds the list directly, and finally applies theme colors.
     */
    @Override
    public void onCreate(final Bundle savedState) {
        super.onCreate(savedState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Every receiver registration in onStart goes through this local broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio622878_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id their own layout declares.
            stub.setInflatedId(-1);
            View musicControls = stub.inflate();
            if (musicControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = ((ImageButton)findViewById(R.id.play));
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = ((ImageButton)findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = ((ImageButton)findViewById(R.id.prev));
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = ((ImageButton)findViewById(R.id.next));
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = ((ImageButton)findViewById(R.id.indicator_shuffle));
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = ((ImageButton)findViewById(R.id.indicator_repeat));
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        // setHasFixedSize tells the list that content changes do not alter its own size, so
        // adapter updates skip a full relayout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean started = false;
        // Restores the dialog and UI state saved by onSaveInstanceState; a restored pendingItem
        // marks a lookup in progress.
        if (savedState != null) {
            this.showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                started = true;
            this.infoTitle = savedState.getString("TrackInfoTitle");
            this.infoAlbum = savedState.getString("TrackInfoAlbum");
            this.infoArtist = savedState.getString("TrackInfoArtist");
            this.infoYear = savedState.getString("TrackInfoYear");
            this.infoShoutcast = savedState.getString("TrackInfoShoutcast");
            this.infoDescription = savedState.getString("TrackInfoDescription");
            this.infoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.startProgressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            int index = intent.getIntExtra("AutoPlayTrack", -1);
            // The AutoPlayTrack extra counts only on a fresh start; on recreation it becomes -1,
            // so a rotation does not restart the track.
            autoPlayTrack = savedState == null ? index : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A launch from a notification returns to whatever is playing instead of starting the
        // first track.
        autoPlayPending = (savedState == null && !fromNotification);
        // While the manager is not busy, expandable playlists are loaded from the saved file, with
        // a max age of 0 when track info is shown or being fetched; plain ones are built from the
        // resource arrays and listed at once.
        if (!Audio622878_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio622878_track_types,
                    R.array.Audio622878_track_files);

            if (playlistExpandable) {
                this.needRefreshAction = true;
                // maximum playlist age of one day unless track info is being shown
                loadPlaylist(this.showingTrackInfo || started ? 0L : 86400000L);
            }
            else {
                // Load the playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = ("Audio622878/playlist_5");
                // The four arrays supply file, title, description and type for each track.
                expander = expander.addTracks(this,
                        R.array.Audio622878_track_files,
                        R.array.Audio622878_track_titles,
                        R.array.Audio622878_track_descriptions,
                        R.array.Audio622878_track_types);
                expander.loadMode = (Playlist.LoadMode.AUTOMATIC);
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                playlist = expander.build();

                refreshList();
            }
        }
        else {
            // Activity recreated while playlist is loading.
            if (savedState == null) {
                // Get it from resources
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio622878_track_types,
                        R.array.Audio622878_track_files);
            }
            // The spinner is requested again here; if the menu is not ready yet, the request is
            // deferred to onCreateOptionsMenu.
            if (Audio622878_PlaylistManager.isExpanding(this)) {
                // This will set the indeterminate progress flag if the UI isn't ready
                showRefreshSpinner();
            }
        }
        // Volume keys then adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display d = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 tells applyToolbarTheme to derive colors from the toolbar theme until a swatch
        // arrives.
        applyToolbarTheme(-1);
    }
    /**
     * Dialog 2 is the track info view, whose layout is kept in infoView for onPrepareDialog and
     * onSaveInstanceState; dialog 3 is the indeterminate progress shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface di, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // recreated after the next rotation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface di) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        // Cancelling the progress dialog stops the running task and drops its
                        // item; without a task nothing is cleared.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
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
     * Fills dialog 2 from the stored info fields, or starts the lookup for dialog 3, on every
     * preparation, which includes re-showing after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && infoView != null) {
                    TextView title = (TextView) infoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(
                            (infoTitle != null && infoTitle.length() > 0) ? infoTitle : getString(R.string.track_has_no_title)
                        );
                    }
                    View artistHeading = infoView.findViewById(R.id.artist_heading);
                    View artistLine = infoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown together when the value
                    // is non-empty, or all hidden together when it is empty; the same pattern
                    // repeats for album, year, stream details and description.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(infoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = infoView.findViewById(R.id.album_heading);
                    View albumLine = infoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(infoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View yearHeading = infoView.findViewById(R.id.year_heading);
                    View yearLine = infoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(infoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(infoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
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
                    View descHeading = infoView.findViewById(R.id.description_heading);
                    View descLine = infoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (descHeading != null)
                            descHeading.setVisibility(View.VISIBLE);
                        if (descLine != null)
                            descLine.setVisibility(View.VISIBLE);
                        if (descText != null) {
                            descText.setText(infoDescription);
                            descText.setVisibility(View.VISIBLE);
                            final ScrollView scroll = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The saved scroll offset is applied after layout, because
                                // scrolling before the text is measured has no effect.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Chooses the lookup by track kind: stream status for live streams, tags from the
                // asset file or from the URL for other tracks.
                final AudioItem currentItem = pendingItem;
                if (currentItem != null) {
                    if (currentItem.trackType.isLiveStream()) {
                        // A stream whose status lookup just failed skips the network and shows the
                        // title only.
                        if (isDifferentHtml(currentItem.url)) {
                            pendingItem = currentItem;
                            StreamInfoTask.Callback onComplete = new StreamInfoTask.Callback() {
                                @Override
                                public void onResult(TrackInfo2 result) {
                                    showTrackInfo(currentItem, result, null);
                                }
                                @Override
                                public void onError(final String html, int errorCode) {
                                    // remember the stream whose status page failed so it is not queried again
                                    lastBadHtml = currentItem.url;
                                    // A failed status lookup still shows the dialog, with the
                                    // empty result and thus only the title.
                                    showTrackInfo(currentItem, TrackInfo2.empty(), null);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(onComplete);
                            pendingTask = task;
                            task.execute(currentItem.url);
                        }
                        else {
                            showTrackInfo(currentItem, TrackInfo2.empty(), null);
                        }
                    }
                    else {
                        pendingItem = currentItem;
                        TrackInfoCallback onComplete = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo trackResult) {
                                // Tag results always come with the empty stream result, so the
                                // dialog shows title and tags but no listener lines.
                                if (trackResult != null) {
                                    showTrackInfo(currentItem, TrackInfo2.empty(), trackResult);
                                    return;
                                }
                                // The tags could not be read: only the progress dialog closes
                                pendingTask = null;
                                // A failed tag read closes only the progress dialog, and no info
                                // dialog appears.
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        if (currentItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(onComplete);
                            this.pendingTask = task;
                            try {
                                String path = currentItem.url;
                                // Asset paths are relative to the playlist folder: a url a.mp3
                                // with folder Audio622878/playlist_5 opens
                                // Audio622878/playlist_5/a.mp3; an empty folder leaves the url as
                                // it is.
                                String dir = playlist != null ? playlist.folder : "Audio622878/playlist_5";
                                if (dir != null && !"".equals(dir)) {
                                    path = dir + "/" + path;
                                }
                                final AssetFileDescriptor fd = this.getAssets().openFd(path);
                                task.execute(fd);
                            }
                            catch (IOException e) {
                                // A missing asset is handled like a failed lookup by closing the
                                // progress dialog.
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask infoTask = new UrlInfoTask(onComplete);
                            this.pendingTask = infoTask;
                            infoTask.execute(currentItem.url);
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to look up, so the progress dialog is
                    // removed.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }
    /**
     * Binds the player unless a bind is already done or pending, registers the three receivers
     * once each, and refreshes the seek bar; onStop undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The preferred player type is reread each time the screen starts.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent playerIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev731714.app796862.Audio622878.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Draws the current state before any broadcast arrives.
        updateSeekBar();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * The list position is saved on every pause so refreshList can restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        this.retainingInstance = false;
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync,
     * unbinds the player, unregisters receivers and drops cached views; the cache service binding
     * stays until onDestroy.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622878_PlaylistManager.isSaving(this))
            savePlaylist();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            this.unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropping cached views makes onStart look them up again, and a null titleView lets the
        // next updateSeekBar refresh the title.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    /**
     * Every key written here must match the key onCreate reads back, including LastBad7Html as
     * spelled.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // value is written and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        String statusText = this.statusText;
        outState.putString("StatusText", statusText);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    /**
     * For expandable playlists the manager's last status picks the reload: EXPANDED runs a fresh
     * expansion, SAVED loads the saved file at most 86,400,000 ms, that is 24 hours, old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio622878_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * A primary color of -1 leaves the controls' background alone; light is passed on, where -1
     * means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int light) {
        if (primary != -1) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        this.applyToolbarTheme(light);
    }

    /**
     * Cancels the lookup and blinking, drops the player reference and unbinds the cache service,
     * before calling super last.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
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
     * Back from the write-settings screen: a granted write permission resumes the parked request
     * through setTrackAsSound, which goes on to the storage check; a refusal clears it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    setTrackAsSound(permissionRequestCode, permissionItemIndex);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * The request code is the menu group from setTrackAsSound: groups 1 and 2 keep their type and
     * group 3 becomes type 4. The parked request is cleared afterwards for every request code,
     * granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    private MenuItem refreshItem;
    /**
     * Keeps the share action always visible when allowed, keeps the refresh item only for
     * expandable playlists and starts a spinner that was requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // This replays a spinner requested before refreshItem existed.
            if (startProgressWhenReady) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }
    /**
     * Checks the submenu items that match the stored shuffle and repeat modes every time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean retval;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu mode = item.getSubMenu();
            if (mode != null) {
                MenuItem subItem;
                subItem = mode.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu mode = item.getSubMenu();
            if (mode != null) {
                MenuItem subItem;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Starts as repeat off, so any mode other than ALL_TRACKS and ONE_TRACK checks the
                // off item.
                int repeatId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                subItem = mode.findItem(repeatId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        retval = super.onPrepareOptionsMenu(menu);
        return retval;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        String eventName;
        String itemName;

        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items leave handled false, so super.onOptionsItemSelected still runs
            // after the mode changes.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            // Repeat items take effect only with a playlist loaded; otherwise they fall through to
            // the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Saves the scroll position and re-expands the playlist from the resource arrays.
            case R.id.refresh:
                handled = true;
                saveListPosition();
                expandPlaylist();
                eventName = getEventName();
                itemName = this.getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                // With a prepared track the share text is listening to plus the now-playing title,
                // followed by the URL when it is shareable; otherwise the playlist's current item
                // is described; with neither the app name is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeTrack(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIndex));
                }
                final Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(sendIntent);
                handled = true;
                break;
            // This action always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }
    /**
     * Builds a listening-to line for an item. For title Song, artist A, no album and year 1999 the
     * text is Song (A, 1999), then a space and the URL when it is shareable. With no title the URL
     * alone is used, and an item without either gives an empty string so callers can fall back.
     */
    private String describeTrack(AudioItem currentItem) {
        String itemText = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Present parts are joined with commas inside one pair of parentheses, in artist,
                // album, year order.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                        title += year;
                    title += ")";
                }
                if (currentItem.hasShareableUrl()) {
                    if (title.length() > 0)
                        title += " ";
                    title += currentItem.url;
                }
                itemText = title;
            }
            else {
                String url = currentItem.url;
                if (url != null && url.length() > 0) {
                    itemText = currentItem.url;
                }
            }
        }
        // Only non-empty text is wrapped in the listening_to string.
        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * Stream until onStart reads the stored player type.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    // Brings the cache state of every playlist item in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist, services and list this task reads and updates from the
         * background thread.
         */
        Audio622878 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Returns whether any cache entry changed, so onPostExecute knows whether to redraw
            // the list.
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null) {
                // Storage availability and download permission are read once per pass and used for
                // every item.
                boolean storageReady = NetworkState.isStorageAvailable();
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // the item each track is compared with.
                    AudioItem current = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each item, so onStop's cancel ends it early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // An entry flagged cached whose file is gone loses its flag; an
                                // unflagged DOWNLOADED entry is flagged when the file exists and
                                // reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading when downloads are allowed;
                                // PLAYING or STREAMING entries that are not the current track of
                                // this list are set to STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisList || !isCurrent)) {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry follows the player: playing gives
                            // STREAMING or PLAYING, paused gives PAUSED, and any other state
                            // leaves the entry unchanged.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the cached flags are reconciled with the files
                    // on disk; playback states are not touched.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(url, true);
                                    } else {
                                        activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The flag is boxed into a Boolean and unboxed again in onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only after a change, and not after cancellation.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
