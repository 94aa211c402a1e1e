/*
 * Shows a bundled audio playlist in a list with playback controls, binds to AudioService for
 * playback and AudioCacheService for downloads, and keeps the screen in step through local
 * broadcasts. The playlist is either built at once from resource arrays or, when those arrays are
 * expandable, loaded or expanded by Audio622886_PlaylistManager through startService, which
 * replies with PLAYLIST_* broadcasts handled by PlaylistManagerReceiver. The playlist,
 * audioService and audioCacheService fields, plus view references looked up lazily with
 * findViewById, are shared by nearly every method. onCreate binds the cache service and starts the
 * playlist; onStart binds the playback service and registers the receivers; onStop undoes onStart;
 * onDestroy unbinds the cache service. Clicks, list rows and context-menu groups route to playback
 * intents, ringtone setting, sharing, track-info dialogs and cache actions.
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
import android.content.SharedPreferences.Editor;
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

import com.mivorio.dev731714.app796862.Playlist.RepeatMode;
import com.mivorio.dev731714.app796862.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the control buttons and as PlaylistAdapter's row-click and
 * context-menu listener, so the adapter calls back into onItemClick and onCreateItemContextMenu
 * here.
 */
public class Audio622886
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Background pass over the playlist that reconciles each AudioCacheService record with the
     * files actually present and with the playback service's state. doInBackground returns true
     * when it wrote any flag or status, and onPostExecute then redraws the list so the rows show
     * the new cache state.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

        /**
         * The activity whose playlist and services the task reads; it is dereferenced in
         * doInBackground with no null check, so it must be assigned before execute.
         */
        Audio622886 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            // Becomes true whenever a record's pinned flag or status is written; it decides
            // whether onPostExecute redraws.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {

                boolean downloaded;

                // hasWiFi holds NetworkState.isStorageAvailable() and gates every file-existence
                // check below, so when it is false every pinned or DOWNLOADED record reads as
                // missing.
                final boolean hasWiFi = NetworkState.isStorageAvailable();
                // hasNetwork only gates starting QUEUED downloads; it plays no part in the file
                // checks.
                final boolean hasNetwork = NetworkState.isDownloadAllowed();

                // With a connected playback service the loop also reconciles PLAYING, STREAMING
                // and PAUSED states against the service's current item; without one only the
                // pinned and DOWNLOADED checks run.
                if (activity.audioService != null) {

                    // currentPlaylist is true when the service holds this same playlist; otherwise
                    // currentItem is the AudioItem.empty() placeholder, and every later
                    // current-item test is also ANDed with currentPlaylist.
                    final boolean currentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    final AudioItem currentItem =
                            currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {

                        // Checked per item so that cancel(true) from onStop ends the pass early;
                        // writes already made stay, but onPostExecute skips the redraw once
                        // cancelled.
                        if (isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            final String url = item.url;

                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items without a cache record skip reconciliation but can still reach
                            // the current-item block further down.
                            if (activity.audioCacheService.hasItem(url)) {

                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                final boolean pinned = cacheItem.cached;

                                // A pinned record keeps its flag only while the storage can be read
                                // and the file exists in the cache directory. Otherwise the check
                                // reads as not downloaded, so the flag is cleared.
                                if (pinned) {
                                    downloaded = hasWiFi && isCachedFile(activity, cacheItem.fileName);

                                    if (!downloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }

                                } else {
                                    // An unpinned record marked DOWNLOADED is checked against its
                                    // file: if present it gets pinned, if not its status drops to
                                    // NONE. Example: storage available, status DOWNLOADED, file
                                    // gone, so status becomes NONE and changed is true.
                                    final boolean shouldBeAvailable =
                                            (cacheItem.state == CacheItem.CacheState.DOWNLOADED);

                                    if (shouldBeAvailable) {
                                        final boolean isAvailable =
                                                hasWiFi && isCachedFile(activity, cacheItem.fileName);

                                        if (isAvailable) {
                                            activity.audioCacheService.setItemFlag(url, true);

                                        } else {
                                            // Just remove the DOWNLOADED status.
                                            activity.audioCacheService.
                                                    setItemStatus(url, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued items start downloading only while downloads are allowed.
                                // A PLAYING or STREAMING record that isn't the service's current
                                // item in this playlist is demoted to STOPPED, clearing leftovers
                                // from a track that has since changed.
                                if (hasNetwork && cacheState == CacheItem.CacheState.QUEUED) {

                                    // Live streams and items that aren't downloadable stay queued
                                    // instead of being handed to downloadFile.
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        // Start downloading the queued items that
                                        // are in this playlist.
                                        activity.audioCacheService.downloadFile(item.url);
                                    }

                                } else if (cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) {

                                    if (!currentPlaylist || !isCurrentItem) {
                                        activity.audioCacheService.
                                                setItemStatus(url, CacheItem.CacheState.STOPPED);

                                        changed = true;
                                    }
                                }
                            }

                            if (currentPlaylist && isCurrentItem) {

                                // If this is the item that we're playing, make
                                // sure that the audio cache records the correct state.

                                final CacheItem.CacheState cacheState;

                                // A playing item maps to STREAMING or PLAYING by isStreaming and a
                                // paused one to PAUSED. In any other state continue moves on
                                // without writing a status or setting changed.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }

                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;

                                } else {
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(url, cacheState);

                                changed = true;
                            }
                        }
                    }

                } else {

                    // Same pinned and DOWNLOADED reconciliation as above, run when no playback
                    // service is connected; queued downloads and playback states are left
                    // untouched here.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size; i++) {

                        if (isCancelled()) break;

                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            final String url = item.url;

                            if (activity.audioCacheService.hasItem(url)) {

                                final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                final boolean pinned = cacheItem.cached;

                                if (pinned) {
                                    downloaded =
                                            hasWiFi && isCachedFile(activity, cacheItem.fileName);

                                    if (!downloaded) {
                                        activity.audioCacheService.setItemFlag(url, false);

                                        changed = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    downloaded =
                                            hasWiFi && isCachedFile(activity, cacheItem.fileName);

                                    // File present: the record is pinned; otherwise the DOWNLOADED
                                    // status is cleared to NONE. Both paths count as a change.
                                    if (downloaded)
                                        activity.audioCacheService.setItemFlag(url, true);

                                    else
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }

            } else {
                if (activity.playlist != null) {
                    AudioCacheService audioCacheService = activity.audioCacheService;
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only if the task wasn't cancelled, something changed and the RecyclerView
            // exists.
            if (!isCancelled()) {
                if (result && activity.recyclerView != null) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
    }


    /**
     * Receives playback-service broadcasts and updates the controls. Every event is dropped unless
     * the service currently holds this activity's playlist, so events from another playlist never
     * touch these views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the service's now-playing text, flips to the pause button
                    // and resets the seek bar and time to zero before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // A real track title is blanked on stop, but the no_track placeholder, or
                        // a null statusText, is left showing.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi rereads duration and position from the service and posts
                        // progressUpdater, which keeps the seek bar moving while playing.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinker, which flashes the current-time label until
                        // stopBlinking or onStop stops it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // After any state change every row is redrawn so per-row play state matches the
                // service; recyclerView is set in onCreate, before any receiver is registered.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is absent, which moves the bar to
                    // the start.
                    final int position =
                            intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");

                // A missing or empty text becomes the no_track placeholder. A non-empty text is
                // blanked while the service is Stopped and the title shows something other than
                // no_track, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Stopped &&
                                statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                // A null message leaves the title as it was.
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
            }
            else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    /**
     * Handles the playlist manager's replies: LOADED installs the saved playlist and saves it
     * back, NOT_LOADED falls back to expanding from resources, EXPANDED installs the expanded
     * playlist and stops the refresh progress, and ERROR with ERROR_EXPANDING stops the progress
     * as well.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(str)) {
                // Computed before playlist is replaced. It is false when there is no service or
                // the service holds a different non-null playlist, and true when the service holds
                // the same playlist or none. Example: service on list X, activity on list X, so
                // true and the new list is pushed to the service.
                boolean playlistsWereEqual = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().isSameAs(playlist)))) {
                    playlistsWereEqual = false;
                }
                // The current modes, from preferences with the old playlist as fallback, are
                // copied onto the loaded playlist so it plays with the user's shuffle and repeat
                // settings.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622886_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at the loaded list here, so updateServicePlaylist's
                    // matches check compares the service's list with the new one.
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list, with the modes just applied, back to
                    // PLAYLIST_FILENAME through the manager.
                    savePlaylist();
                    // playlistsWereEqual can only be true with a non-null audioService, so the
                    // service calls here never see null.
                    if (playlistsWereEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    // If the service is paused on this playlist, the time label resumes blinking.
                    if ((audioService != null) &&
                            (isPlayingThisPlaylist()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused) &&
                            (blinker != null)) {
                        blinker.start();
                    }
                }

            } else if ("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(str)) {
                // When the manager reports that no saved playlist was loaded, the list is rebuilt
                // from the resource arrays and the refresh progress is shown.
                expandPlaylist();

            } else if ("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(str)) {
                // Same installation as PLAYLIST_LOADED, except there is no save here, since
                // expandPlaylist already asks the manager to save after expanding, and no
                // refreshPlayerUi.
                boolean playlistsWereEqual = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) &&
                                (!audioService.getPlaylist().isSameAs(playlist)))) {
                    playlistsWereEqual = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622886_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistsWereEqual) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh progress stops even when no expanded playlist is available.
                disableRefresh();

            } else if ("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(str)) {

            } else {
                if ("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.ERROR".equals(str)) {
                    String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                    if (statusStr != null) {
                        // valueOf throws IllegalArgumentException if the STATUS extra names no
                        // PlaylistStatus constant.
                        PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                        switch (status) {
                            case ERROR_EXPANDING:
                                disableRefresh();
                                break;

                            default:
                                break;
                        }
                    }
                }
            }
        }
    }




    /**
     * Request codes 1 to 3 double as the sound type passed to setAsSystemSoundAfterPermission;
     * onRequestPermissionsResult maps each back to a RingtoneManager type.
     */
    private static final int REQUEST_STORAGE_PERMISSION_FOR_RINGTONE = 1;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION = 2;
    private static final int REQUEST_STORAGE_PERMISSION_FOR_ALARM = 3;
    /**
     * Request code for the system write-settings screen, handled in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;

    /**
     * Initial value of both tints until applyToolbarTheme assigns them, which onCreate does at its
     * end.
     */
    private static final int BAD_ID = -536870913;

    /**
     * AUDIO_CACHE_FILE is the cache the service switches to when connected; the OLD_ file is
     * merged into it and deleted; PLAYLIST_FILENAME is used by load, save and expand alike.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String OLD_AUDIO_CACHE_FILE = "Audio622886_cache.dat";
    private static final String PLAYLIST_FILENAME = "Audio622886_playlist.json";

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it about this activity.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();

    private int toolbarSwatchColor;
    /**
     * The text last passed to setTrackTitle. It is compared with the no_track string to decide
     * whether a title may be overwritten, and it is kept across recreation through the instance
     * state.
     */
    private String statusText;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;

    private AudioCacheService audioCacheService;
    private CacheSession cacheServiceHolder;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * True when the resource arrays describe an expandable playlist. It selects the load-from-file
     * path in onCreate, a save in onStop and a reload in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * True on a fresh launch not started from a notification; it is consumed and cleared by
     * whichever of refreshList or onServiceConnected first has both a playlist and a service.
     */
    private boolean autoPlayPending;
    private boolean retainingForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item whose action view shows progress; null until onCreateOptionsMenu runs
     * or when the menu drops the item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * starts it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Track-info dialog contents and state, saved in onSaveInstanceState and restored in onCreate
     * so the dialog survives recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched behind progress dialog 3; it is parcelled into the
     * instance state and marks a fetch as pending after recreation.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose info fetch failed. It is written from a handler post and
     * read by isNewFailedUrl, so a repeat request for that stream skips the network.
     */
    volatile String lastFailedUrl;

    /**
     * Passed to AppInfo.getAppName when building share text.
     */
    int fallbackIconRes = -1;
    private Playlist playlist;
    private Audio622886.CacheSyncTask cacheTask;
    /**
     * The sound type and track waiting on a permission step; -1 in either means nothing is
     * pending.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private int primaryTint = BAD_ID;
    private int secondaryTint = BAD_ID;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds when either is set, so a bind still in progress is also released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean contextRingtoneEnabled = true;
    private boolean contextNotificationEnabled = true;
    private boolean contextAlarmEnabled = true;
    private boolean contextShareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Toggled on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so its Looper is the main one; task callbacks post through it to
     * touch views safely.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index to start automatically, read from the launch intent on a fresh creation only; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for an item. Example: title "Song", artist "A", year "1999", no album
     * gives "Song (A, 1999)", followed by a space and the URL if hasShareableUrl; the result is
     * wrapped in listening_to. With no title the URL alone is used. With no item, or nothing to
     * show, the empty string is returned unwrapped so callers can substitute the app name.
     */
    private String buildNowPlayingText(final AudioItem currentItem) {
        String itemText = "";

        if (currentItem != null) {
            final String trackTitle = currentItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                final String artist = currentItem.artist;
                final String album = currentItem.album;
                final String year = currentItem.year;

                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                String titleAndDetails = trackTitle;

                if (hasArtist || hasAlbum || hasYear) {
                    titleAndDetails += " (";

                    if (hasArtist) {
                        titleAndDetails += artist;

                        if (hasAlbum) {
                            titleAndDetails += ", " + album;
                        }

                        if (hasYear) titleAndDetails += ", " + year;

                    } else if (hasAlbum) {
                        titleAndDetails += album;

                        if (hasYear) titleAndDetails += ", " + year;

                    } else if (hasYear) {
                        titleAndDetails += year;
                    }

                    titleAndDetails += ")";
                }

                itemText = titleAndDetails;

                if (currentItem.hasShareableUrl()) {
                    if (itemText.length() > 0) itemText += " ";
                    itemText += currentItem.url;
                }

            } else {
                final String url = currentItem.url;

                if (url != null && url.length() > 0) {
                    itemText = currentItem.url;
                }
            }
        }

        return itemText.length() > 0 ? getString(R.string.listening_to, itemText) : itemText;
    }

    /**
     * Connection to AudioService. On connect it stores the service, redraws the controls, syncs
     * the playlists and performs any pending auto-play; on disconnect it only clears serviceBound,
     * so audioService keeps the old reference.
     */
    private ServiceConnection playlistServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder svcBinder = (ServiceBinder) binder;

            audioService = (AudioService) svcBinder.serviceRef.get();
            serviceBound = true;

            // The controls are refreshed first so they reflect the service before the playlist
            // sync below.
            refreshPlayerUi();
            // A service already paused on this playlist resumes the blinking that onStop stopped.
            if ((audioService != null) &&
                    (isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused) &&
                    (blinker != null)) {
                blinker.start();
            }

            // A service with no playlist, or an empty one, gets the activity's playlist without
            // auto-play. A service already on the same playlist has its instance adopted by the
            // activity and the adapter, so both share the current index and state. A different
            // non-empty playlist is left alone.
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

                // Pending auto-play is also handled in refreshList. Whichever runs first with both
                // a playlist and a service clears the flags, so the track starts once. As there,
                // playback starts only if the service is stopped or paused on another playlist,
                // and autoPlayTrack takes precedence over autoPlayPending.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            // Indicators are redrawn because getShuffleMode and getRepeatMode can fall back to
            // service values now available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService; switchCache must run before mergeAndDelete so the old
     * per-activity records go into the shared cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            ServiceBinder svcBinder = (ServiceBinder) binder;

            audioCacheService = (AudioCacheService) svcBinder.serviceRef.get();
            cacheBound = true;

            // Switch to the shared cache and merge in the old per-activity cache file.
            audioCacheService.switchCache(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDelete(OLD_AUDIO_CACHE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName cn) {
            cacheBound = false;
            // The cache reference itself stays set; only the bound flag and the holder are
            // cleared.
            cacheServiceHolder = null;
        }
    };

    /**
     * BlinkTimer ticks run this runnable, which alternates the current-time label's visibility.
     * blinkVisible starts false, so the first tick hides the label and the next shows it.
     */
    private BlinkTimer blinker = new BlinkTimer(
            new Runnable() {
                public void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Static, with the activity passed in, so CacheSyncTask can call it from its worker thread.
     * False when the cache service isn't connected or the name is null or empty; otherwise it
     * checks that the service's path for the name exists on disk.
     */
    private static boolean isCachedFile(Audio622886 activity, String fileName) {
        return activity.audioCacheService != null
                && fileName != null
                && fileName.length() > 0
                && new File(activity.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * First store of the permission chain for setting a sound. The pending pair is kept so a
     * permission callback can finish the job. With storage permission granted it sets the sound at
     * once and clears the pair; otherwise it explains and then requests, or requests directly,
     * using the type as the request code so onRequestPermissionsResult knows which sound to set.
     */
    private void setAsSystemSoundAfterPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = index;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionState = ContextCompat.checkSelfPermission(this, permission);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String storageRationale = getString(R.string.file_save_permission_request);

                showConfirmDialog(
                        storageRationale,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is pendingRingtoneType, the type just
                                        // stored on entry.
                                        ActivityCompat.requestPermissions(
                                                Audio622886.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;
                                    // Declining clears the pending pair so a later result can't
                                    // act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        }
                );

            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{ permission },
                        type);
            }

        } else {
            // Types 1 to 3 map to ringtone, notification and alarm; any other value sets nothing,
            // and the pending pair is still cleared below.
            switch (type) {
                case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing the maximum age; the
     * answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast. onCreate passes 24
     * hours, or 0 while a track-info dialog is shown or pending.
     */
    private void loadPlaylistFromFile(final long maxAgeMillis) {

        final Intent loadIntent = new Intent(
                "com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.action.LOAD", null,
                this, Audio622886_PlaylistManager.class);

        loadIntent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);

        loadIntent.putExtra(
                "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Posts itself every 1000 ms while the service reports playing, updating the bar and time
     * label; it stops rescheduling once playback stops or seekBar is cleared. A position of -1
     * shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * SHUFFLE keeps the current drawable and uses the primary tint; SEQUENTIAL and any other mode
     * restore the shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Applies the mode to the activity's playlist, shuffling it when SHUFFLE, then to the
     * service's playlist, redraws the indicator, stores the mode under PLAYLIST_MODE and shows the
     * feedback toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String feedbackText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service's list is shuffled only when it doesn't match the activity's list, so a
            // list the two share isn't shuffled a second time.
            boolean reshuffle = true;
            if (playlist != null) {
                reshuffle = !servicePlaylist.matches(playlist);
            }

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && reshuffle) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    /**
     * OFF shows the repeat icon in the secondary tint; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the primary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Sets the repeat mode on the service and the activity's playlist, redraws the indicator and
     * stores the mode under REPEAT_MODE, which loadRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String feedbackText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (feedbackText != null && feedbackText.length() > 0)
            showToast(feedbackText);
    }

    /**
     * Both buttons share onOK, which tells them apart by the which argument; dismissing with back
     * or outside touch runs onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onOK,
                                   DialogInterface.OnCancelListener onCancel) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onOK);
        builder.setNegativeButton(android.R.string.cancel, onOK);
        builder.setOnCancelListener(onCancel);

        builder.create().show();
    }

    /**
     * The pause button shows only when isPlaying is true and the service is on this playlist;
     * otherwise the play button shows. Both buttons are looked up lazily, since onCreate may run
     * before the controls are inflated.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean flipping = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flipping) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flipping) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622886_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return activityChecker.isReachable(this, "material");
    }

    /**
     * True for a non-null URL that differs from lastFailedUrl; while lastFailedUrl is null every
     * non-null URL counts as new.
     */
    private boolean isNewFailedUrl(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Used when the app may not write system settings. On OK it opens the system write-settings
     * screen for this package with request code 50; onActivityResult then resumes the chain.
     * Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(
            final int typeToSet, final int trackIndex) {

        pendingRingtoneType = typeToSet;
        pendingRingtoneTrack = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(
                                        Uri.parse("package:com.mivorio.dev731714.app796862"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                }
        );
    }

    /**
     * Hands newPlaylist to the service, carrying over the current index and player state when the
     * service already holds an equivalent list. When the service's list is a different playlist
     * (not isSameAs), it returns without handing anything over. Example: service list index -1,
     * service current item X at position 5 of newPlaylist, so indexOf gives 5 and newPlaylist's
     * current index becomes 5; if indexOf fails, the item's URL is tried.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist playlistFromAudioService = audioService.getPlaylist();
            if (playlistFromAudioService != null) {
                Playlist.checkConsistency();
                // Compares against the playlist field, not the argument; callers in
                // PlaylistManagerReceiver assign the field first, so both are the same list there.
                if (!playlistFromAudioService.matches(playlist)) {
                    if (!playlistFromAudioService.isSameAs(newPlaylist)) {
                        return;
                    }
                    int updatedIndex = playlistFromAudioService.getCurrentIndex();
                    if (updatedIndex == -1 || (!AudioItem.areSame(playlistFromAudioService.getItem(updatedIndex), audioService.getCurrentItem()))) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            updatedIndex = newPlaylist.indexOf(currentAudioItem);
                            if (updatedIndex == -1) {
                                updatedIndex = newPlaylist.indexOfUri(currentAudioItem.url);
                            }
                        } else {
                            updatedIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(updatedIndex)) {
                        newPlaylist.setCurrentIndex(updatedIndex);
                    }
                }
                // The new list takes the service's playback state so rows draw it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * After the write-settings screen returns, the chain continues to the storage-permission step
     * if the setting is now granted and a request is pending; otherwise the pending pair is
     * cleared. super always runs.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_FOR_RINGTONE:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                        setAsSystemSoundAfterPermission(pendingRingtoneType, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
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
     * A single Toast is reused and its text replaced, so rapid calls update one toast rather than
     * queuing several.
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
     * A secondaryColor of -1 takes the primary tint from the toolbar theme's text color, leaving
     * it unchanged (BAD_ID on the first call) if the theme attribute is absent; any other value
     * becomes the primary tint. The secondary tint is derived from the primary through the toolbar
     * theme, or equals it without one. Transport buttons, title and times get the primary tint;
     * shuffle and repeat indicators get the secondary.
     */
    private void applyToolbarTheme(int secondaryColor) {
        if (secondaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
                primaryTint = ThemeUtils.getTextColor(themeContext);
            }
        } else {
            primaryTint = secondaryColor;
        }
        secondaryTint = primaryTint;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, toolbarTheme);
            secondaryTint =
                    ThemeUtils.getSecondaryTextColor(themeContext, primaryTint);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(primaryTint);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(primaryTint);

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(primaryTint);
    }

    /**
     * Checks in order: external storage mounted, playlist present, index valid with an item, item
     * not a live stream, and ringtone only on a phone; each failure shows a long toast. On success
     * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtoneOrSound(int index, int type) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {

                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {

                    if (item.trackType.isLiveStream()) {
                        String message =
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    } else {
                        if (!isPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                        } else {
                            Intent intent =
                                    new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }

                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }

        } else {
            String unableToSetText = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, unableToSetText, Toast.LENGTH_LONG).show();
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
     * Marks the index current, looks the item up through the adapter (so the adapter must exist),
     * hands the playlist to the service and starts it with the play action and TRACK_INDEX.
     * Nothing is sent when there is no service or the adapter has no item.
     */
    private void playTrack(int index) {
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

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio622886.this, audioService.getClass());

                serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);

                startService(serviceIntent);

                // Cleared so setTrackTitle looks the view up again.
                trackTitleView = null;

                // If not yet bound, bind with the same intent; onServiceConnected refreshes the
                // controls once connected.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(
                            serviceIntent,
                            playlistServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlayerUi();
                }
            }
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

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isPlayingThisPlaylist() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 there is no runtime check for writing settings, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * True when no TelephonyManager exists or the device reports a phone type. Example: a device
     * reporting PHONE_TYPE_NONE gives false, which hides the ringtone menu entry and blocks
     * setting a ringtone.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_" +
                "event";
    }

    /**
     * Maps the three RingtoneManager types to display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }

        }

        return getString(resId);
    }

    /**
     * statusText is recorded even when the view isn't found, so later no_track comparisons still
     * see the latest text.
     */
    private void setTrackTitle(String status) {
        statusText = status;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(status);
        }
    }

    /**
     * Stores an expander-built playlist with the current modes and this class's name as id as the
     * manager's loaded playlist, then asks the manager to expand from the resource arrays and save
     * afterwards. enableRefresh shows progress until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast calls disableRefresh.
     */
    private void expandPlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.action.EXPAND", null,
                        getApplicationContext(), Audio622886_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622886/playlist_8";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;

        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist combinedResults = expander.build();
        Audio622886_PlaylistManager.setLoadedPlaylist(combinedResults);

        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio622886_track_files);
        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio622886_track_titles);
        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio622886_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio622886_track_types);

        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        enableRefresh();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {

            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the adapter on first use, otherwise rebinds it to the current playlist, then
     * restores the saved scroll position. Pending auto-play mirrors onServiceConnected: it needs
     * both a playlist and a service, plays only if the service is stopped or paused on another
     * playlist, and clears both flags once handled. Without a service the flags stay for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio622886);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean servicePlaylistSame =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistSame)) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (autoPlayPending) {
                boolean servicePlaylistSame =
                        playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !servicePlaylistSame)) {

                    playTrack(0);
                }
            } else {
                // No auto-play pending: return before the flag reset below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes; distinct from getPreferences, which holds the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * loadShuffleMode returns SEQUENTIAL as the default whenever the preferences exist, so the
     * playlist and service fallbacks apply only if getSharedPreferences returns null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode loadedMode = loadShuffleMode();

        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                loadedMode = audioService.getShuffleMode();
            } else {
                loadedMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return loadedMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode loadedMode = loadRepeatMode();

        if (loadedMode == null) {
            if (playlist != null) {
                loadedMode = playlist.repeatMode;
            } else if (audioService != null) {
                loadedMode = audioService.getRepeatMode();
            } else {
                loadedMode = Playlist.RepeatMode.OFF;
            }
        }
        return loadedMode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int DEFAULT_INDEX = 0;
            int index = prefs.getInt("listIndex", DEFAULT_INDEX);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, when no row is fully visible, is stored as 0.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * With the menu item present, its action view is expanded at once; otherwise
     * startProgressWhenReady records the request so onCreateOptionsMenu can start it.
     */
    private void enableRefresh() {
        boolean pending = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }

        startProgressWhenReady = pending;
    }

    /**
     * Also drops any deferred request so a later menu build doesn't show progress.
     */
    private void disableRefresh() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * seekBar is looked up again on every call. When the service is on this playlist the bar is
     * enabled and, if prepared, set from the service's duration and position, with progressUpdater
     * posted while playing. Otherwise every control resets to the no_track state and the list is
     * redrawn.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {

            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int totalTime = audioService.getDuration();
                    seekBar.setMax(totalTime);
                    // The title is taken from the service only when none is set or it shows
                    // no_track, so a message such as an error stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentTime = audioService.getPosition();
                    if (currentTime != -1) {
                        seekBar.setProgress(currentTime);
                        String currentTimeText = TimeFormatter.format(currentTime);
                        setCurrentTimeText(currentTimeText);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int maxTime = audioService.getDuration();
                    if (maxTime != -1) {
                        String maxTimeText = TimeFormatter.format(maxTime);
                        setTotalTimeText(maxTimeText);
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            // Only user drags seek the service, and only while it is on this
                            // playlist; the time label follows the drag either way.
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }
                                    String time = TimeFormatter.format(progress);
                                    setCurrentTimeText(time);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar s) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar s) {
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
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager reads the static loaded playlist, so setLoadedPlaylist must happen before
     * startService.
     */
    private void savePlaylist() {
        Intent serviceIntent =
                new Intent("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.action.SAVE", null,
                        Audio622886.this, Audio622886_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio622886_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Forces the label visible so stopping between ticks can't leave it hidden. Nothing happens
     * until currentTimeView has been found.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play hands the playlist to the service and plays from its current index (0 without a
     * playlist); pause and stop send their actions. Previous and next go through the service when
     * it is on this playlist, otherwise they move the activity's own cursor and redraw. Shuffle
     * toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        Audio622886.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                        Audio622886.this, audioService.getClass());

                startService(serviceIntent);
            }

        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                        Audio622886.this, audioService.getClass());

                startService(serviceIntent);
            }

        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null,
                        Audio622886.this, audioService.getClass());

                startService(serviceIntent);

            } else {
                if (playlist != null) {
                    // With no playback on this playlist, only the highlighted row moves; nothing
                    // is played.
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else {
                    String errorText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null,
                        Audio622886.this, audioService.getClass());

                startService(serviceIntent);

            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                } else {
                    String errorText = getString(R.string.error_no_playlist);
                    Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            ShuffleMode newMode;
            String feedbackText;

            switch (getShuffleMode()) {
                case SEQUENTIAL:
                    newMode = Playlist.ShuffleMode.SHUFFLE;
                    feedbackText = getString(R.string.audio_shuffle_is_on);
                    break;
                case SHUFFLE:
                default:
                    newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    feedbackText = getString(R.string.audio_shuffle_is_off);
                    break;
            }

            setShuffleMode(newMode, feedbackText);

        } else if (id == R.id.indicator_repeat) {
            RepeatMode repeatMode = getRepeatMode();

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

                default:
                    break;
            }
        }
    }

    /**
     * Binds the cache service, inflates the controls, wires the buttons and the list, restores
     * dialog and title state, decides auto-play and then obtains the playlist. While the manager
     * is idle, an expandable list is loaded from file and a plain one is built from the resource
     * arrays right here; while it is busy only the flags are recomputed. Finally it sets the
     * volume stream, loads the ad, records the rotation and applies the toolbar tints.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        setToolbarTitle(R.string.Audio622886_activity_title);

        ViewStub controlStub = (ViewStub)
                findViewById(R.id.music_controls);

        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            controlStub.setInflatedId(View.NO_ID);
            View itemView = controlStub.inflate();

            if (itemView == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A pending item means a fetch was under way, which also forces a fresh load below
            // (maximum age 0).
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // Read only on a fresh creation, so recreation after rotation doesn't restart the
            // track.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Launching from the notification skips auto-play because playback is already owned by the
        // service.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        final boolean playlistLoading = Audio622886_PlaylistManager.isLoading(this);

        if (!playlistLoading) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622886_track_types,
                    R.array.Audio622886_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; 0 while a track-info dialog is
                // shown or pending.
                final long allowedAgeMillis =
                        !showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L;
                loadPlaylistFromFile(allowedAgeMillis);

            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622886/playlist_8";

                // Non-expandable tracks are added straight from the four resource arrays, and the
                // playlist is ready without a manager round trip.
                expander = expander.addTracks(this,
                        R.array.Audio622886_track_files,
                        R.array.Audio622886_track_titles,
                        R.array.Audio622886_track_descriptions,
                        R.array.Audio622886_track_types);

                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                playlist = expander.build();

                refreshList();
            }

        } else {
            if (savedInstanceState == null) {
                // Recomputed only on a fresh start; after recreation the restored flags already
                // hold these values.
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio622886_track_types,
                                R.array.Audio622886_track_files);
            }
            // Shows progress if an expansion from an earlier instance is still running; its
            // PLAYLIST_EXPANDED broadcast stops it.
            if (Audio622886_PlaylistManager.isExpanding(this)) {
                enableRefresh();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info using a view inflated once and kept in trackInfoView, and closing
     * it clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it
     * cancels the fetch and removes the dialog, which happens only while a task is pending.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                Context context = Audio622886.this;
                LayoutInflater inflater = LayoutInflater.from(context);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder
                        builder = new AlertDialog.Builder(Audio622886.this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        });
                builder.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                String gettingInfo = getString(R.string.getting_track_info);
                progress.setMessage(gettingInfo);
                progress.setIndeterminate(true);

                progress.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                if (pendingTask != null) {
                                    pendingTask.cancel(true);
                                    pendingTask = null;
                                    pendingTrackInfoItem = null;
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
     * Dialog 2: each row's heading, divider line and text show only when the value is non-empty,
     * and the description's scroll offset is restored after layout. Dialog 3 starts the fetch:
     * StreamInfoTask for live streams, AssetInfoTask for assets, UrlInfoTask otherwise. Results go
     * through showTrackInfo; failures remove the dialog and toast.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView)
                            trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String titleText =
                                (trackInfoTitle != null && trackInfoTitle.length() > 0)
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title);
                        title.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)
                            trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
                        if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
                        if (artistLine != null) { artistLine.setVisibility(View.GONE); }
                        if (artistText != null) { artistText.setVisibility(View.GONE); }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)
                            trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
                        if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
                        if (albumLine != null) { albumLine.setVisibility(View.GONE); }
                        if (albumText != null) { albumText.setVisibility(View.GONE); }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)
                            trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
                        if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
                        if (yearLine != null) { yearLine.setVisibility(View.GONE); }
                        if (yearText != null) { yearText.setVisibility(View.GONE); }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)
                            trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
                        if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
                        if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)
                            trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                        new Runnable() {
                                            public void run() {
                                                // Posted so the scroll happens after the new text is
                                                // laid out; scrolling earlier would be clamped to
                                                // the old height.
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
                        if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
                        if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
                    }
                }
                break;

            case 3:
                final AudioItem currentItem = pendingTrackInfoItem;

                if (currentItem != null) {
                    if (currentItem.trackType.isLiveStream()) {
                        // A stream whose fetch already failed skips the network and shows the
                        // item's own data with empty stream info.
                        if (isNewFailedUrl(currentItem.url)) {
                            pendingTrackInfoItem = currentItem;

                            StreamInfoTask.Callback callback =
                                    new StreamInfoTask.Callback() {

                                        public void onResult(final TrackInfo2 trackInfo) {
                                            // A failure has been told to onError already
                                            if (trackInfo != null) {
                                                showTrackInfo(currentItem, trackInfo, null);
                                            }
                                        }

                                        public void onError(String html, int code) {
                                            if (handler != null) {
                                                handler.post(
                                                        new Runnable() {
                                                            public void run() {
                                                                removeDialog(3);
                                                                // Recorded so the next request for this same stream
                                                                // takes the offline path above.
                                                                lastFailedUrl = currentItem.url;
                                                                String errorText =
                                                                        getString(R.string.unable_to_get_track_info);
                                                                Toast.makeText(Audio622886.this, errorText, Toast.LENGTH_LONG).show();
                                                            }
                                                        });
                                            }
                                        }
                                    };

                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(currentItem.url);
                        } else {
                            TrackInfo2 emptyInfo = TrackInfo2.empty();
                            showTrackInfo(currentItem, emptyInfo, null);
                        }

                    } else {
                        pendingTrackInfoItem = currentItem;

                        final TrackInfoCallback fallbackCallback =
                                new TrackInfoCallback() {
                                    public void onTrackInfo(final TrackInfo tags) {
                                        // Null when the tags could not be read
                                        if (tags == null) {
                                            onError();
                                            return;
                                        }
                                        showTrackInfo(currentItem, TrackInfo2.empty(), tags);
                                    }

                                    public void onError() {
                                        pendingTask = null;
                                        pendingTrackInfoItem = null;
                                        if (handler != null) {
                                            handler.post(
                                                    new Runnable() {
                                                        public void run() {
                                                            removeDialog(3);
                                                            String errorText =
                                                                    getString(R.string.unable_to_get_track_info);
                                                            Toast.makeText(Audio622886.this, errorText, Toast.LENGTH_LONG).show();
                                                        }
                                                    });
                                        }
                                    }
                                };

                        if (currentItem.isAsset()) {

                            AssetInfoTask task = new AssetInfoTask(fallbackCallback);
                            pendingTask = task;

                            String declaredFileName = currentItem.url;

                            // Example: folder "Audio622886/playlist_8" and name "track.mp3" give
                            // "Audio622886/playlist_8/track.mp3"; with a null or empty folder the
                            // declared name is used alone.
                            String subfolder = (playlist != null) ? playlist.folder : "Audio622886/playlist_8";
                            String fullAssetName =
                                    (subfolder != null && !"".equals(subfolder))
                                            ? subfolder + "/" + declaredFileName
                                            : declaredFileName;

                            try {
                                AssetFileDescriptor afd =
                                        getAssets().openFd(fullAssetName);

                                task.execute(afd);

                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                public void run() {
                                                    removeDialog(3);
                                                    String errorText =
                                                            getString(R.string.unable_to_get_track_info);
                                                    Toast.makeText(Audio622886.this, errorText, Toast.LENGTH_LONG).show();
                                                }
                                            });
                                }
                            }
                        } else {

                            UrlInfoTask task = new UrlInfoTask(fallbackCallback);
                            pendingTask = task;

                            task.execute(currentItem.url);
                        }
                    }

                } else {
                    // No item, as when dialog 3 is shown again after recreation without a pending
                    // item, removes the progress and toasts.
                    if (handler != null) {
                        handler.post(
                                new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        String errorText = getString(R.string.unable_to_get_track_info);
                                        Toast.makeText(Audio622886.this, errorText, Toast.LENGTH_LONG).show();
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
     * Clears the pending fetch, then on the main thread removes the progress dialog, fills the
     * fields and shows dialog 2. Stream info is detected by reference comparison with
     * TrackInfo2.empty(). Example: item "Radio One" with song "Tune" gives the title "Radio One",
     * two line separators, then "Tune"; the stream block lists status, current, peak and maximum
     * listeners and bitrate, one per line.
     */
    private void showTrackInfo(final AudioItem currentItem, final TrackInfo2 trackInfo, final TrackInfo tags) {
        pendingTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(3);

                            if (trackInfo == null || trackInfo == TrackInfo2.empty()) {
                                trackInfoTitle = currentItem.title;
                                trackInfoShoutcast = "";
                            } else {
                                String sep = System.getProperty("line.separator");

                                String trackTitle = trackInfo.getSongTitle();
                                if (trackTitle.length() > 0) {
                                    trackTitle = currentItem.title + sep + sep + trackTitle;
                                } else {
                                    trackTitle = currentItem.title;
                                }
                                trackInfoTitle = trackTitle;

                                String content = "";
                                // A non-zero status reads as online; 0 reads as offline.
                                String status = getString(
                                        trackInfo.status != 0
                                                ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline);
                                String currentListeners = getString(
                                        R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                                String peakListeners = getString(
                                        R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners);
                                String maxListeners = getString(
                                        R.string.metadata_max_listeners,
                                        trackInfo.maxListeners);
                                String bitrate = getString(
                                        R.string.metadata_bitrate, trackInfo.bitrate);

                                content += status;
                                content += sep;
                                content += currentListeners;
                                content += sep;
                                content += peakListeners;
                                content += sep;
                                content += maxListeners;
                                content += sep;
                                content += bitrate;

                                trackInfoShoutcast = content;
                            }

                            // The tags of an asset or a file; without them those rows are hidden.
                            trackInfoArtist = tags != null ? tags.artist : "";
                            trackInfoAlbum = tags != null ? tags.album : "";
                            trackInfoYear = tags != null ? tags.year : "";
                            trackInfoDescription = currentItem.description;
                            // The next showing starts at the top; a saved offset is restored only
                            // across recreation.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;

                            showDialog(2);

                            isNewFailedUrl(currentItem.url);
                        }
                    });
        }
    }

    /**
     * A primary color of -1 leaves the controls' background as it is; tints are reapplied in every
     * case from the secondary color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;

            LinearLayout musicControls = (LinearLayout)
                    findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(secondaryColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The menu item id carries the row index and the group id picks the action. Groups 1 to 3 set
     * a system sound after the write-settings and storage permissions; 4 shares; 6 shows track
     * info; 11 and 12 download (11 starts playback on completion); 13 cancels; 19 deletes; 16, 17
     * and 18 pause, stop and restart the service's current track; 14 and 15 play. An id of -1, or
     * an unknown group, goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemIndex = item.getItemId();
        if (itemIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 2:
                    if (contextNotificationEnabled) {
                        if (canWriteSettings()) {
                            setAsSystemSoundAfterPermission(
                                    REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION, itemIndex);
                        }
                    }
                    break;

                case 1:
                    if (contextRingtoneEnabled) {
                        if (canWriteSettings()) {
                            setAsSystemSoundAfterPermission(
                                    REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_FOR_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case 3:
                    if (contextAlarmEnabled) {
                        if (canWriteSettings()) {
                            setAsSystemSoundAfterPermission(
                                    REQUEST_STORAGE_PERMISSION_FOR_ALARM, itemIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    REQUEST_STORAGE_PERMISSION_FOR_ALARM, itemIndex);
                        }
                    }
                    break;

                case 4:
                    if (contextShareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem currentItem = playlist.getItem(itemIndex);
                            if (currentItem != null) {
                                String title = buildNowPlayingText(currentItem);
                                String text;
                                // An item with nothing to show falls back to listening_to with the
                                // app name.
                                if (title.length() == 0) {
                                    String appName = AppInfo.getAppName(this, fallbackIconRes);
                                    text = getString(R.string.listening_to, appName);
                                } else {
                                    text = title;
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                            } else {
                                String errorMsg = getString(R.string.error_could_not_get_selected_item);
                                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            String errorMsg = getString(R.string.error_no_playlist);
                            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                case 6:  // Track info
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            pendingTrackInfoItem = currentItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). Intents differing only in extras would
                            // otherwise resolve to the same PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;

                            Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622886_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                            }

                            // The manager's load intent goes inside the play intent as its own
                            // PendingIntent, under a separate IdGenerator code so it can't collide
                            // with the play intent.
                            Intent loadIntent = Audio622886_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    // A connected cache service queues the download directly;
                                    // otherwise a DOWNLOAD intent with AUTOPLAY and the play
                                    // PendingIntent starts the service.
                                    audioCacheService.queueDownload(currentItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent serviceIntent =
                                            new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", currentItem.url);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(serviceIntent);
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

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistSame =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrackSelected =
                                playlist.isCurrentIndex(itemIndex);
                        // Stop applies only when the row is the current track of the playlist the
                        // service holds; any other row does nothing.
                        if (servicePlaylistSame && currentTrackSelected) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                    Audio622886.this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null && currentItem.isDownloadable() &&
                                !currentItem.trackType.isLiveStream()) {
                            // Without a connected cache service the download is requested by
                            // intent with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", currentItem.url);
                                serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.downloadFile(currentItem.url);
                            }
                        }
                    }
                    break;

                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            audioCacheService.cancelDownload(currentItem.url);
                        }
                    }
                    break;

                case 19:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(itemIndex);
                        if (currentItem != null) {
                            if (audioCacheService == null) {
                                Intent serviceIntent =
                                        new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", currentItem.url);
                                startService(serviceIntent);
                            } else {
                                audioCacheService.deleteCached(currentItem.url);
                            }
                        }
                    }
                    break;

                case 16:
                    if (audioService != null && playlist != null) {
                        boolean servicePlaylistSame =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrackSelected =
                                playlist.isCurrentIndex(itemIndex);

                        if (servicePlaylistSame && currentTrackSelected) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio622886.this, audioService.getClass());

                            startService(serviceIntent);
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean restartRequired = false;
                        boolean servicePlaylistSame =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean currentTrackSelected =
                                playlist.isCurrentIndex(itemIndex);
                        // The current track of the service's playlist seeks to 0 and has its saved
                        // progress reset; any other row only has its saved progress reset, and
                        // only with a connected cache service. Either path redraws the rows.
                        if (servicePlaylistSame && currentTrackSelected) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.updateProgress(
                                        playlist.getUrl(itemIndex), 0);
                            }
                            restartRequired = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.
                                    updateProgress(playlist.getUrl(itemIndex), 0);
                            restartRequired = true;
                        }
                        if (restartRequired) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 14:
                case 15:
                    playTrack(itemIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the row menu only for a valid index. Track info is offered only when the row has an
     * item, and the ringtone entry only on a phone; each entry's id is the row index that
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem currentItem = playlist.getItem(index);

            if (currentItem != null) {
                menu.setHeaderTitle(currentItem.title);

                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (contextRingtoneEnabled && isPhone()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (contextNotificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (contextAlarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (contextShareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Scroll position is saved here so restoreScrollPosition can use it when the list is next
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveScrollPosition();

        retainingForConfigChange = false;
    }

    /**
     * The request code is the sound type chosen in setAsSystemSoundAfterPermission; on grant the
     * pending track is set as that sound. The pending pair is cleared afterwards whatever the
     * outcome, denial included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_STORAGE_PERMISSION_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_STORAGE_PERMISSION_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * stops blinking, unbinds the playback service, unregisters every receiver registered in
     * onStart and hides refresh progress. onStart restores the binding and receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio622886_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Restarted by onServiceConnected after onStart rebinds, if still paused.
        if (blinker != null) {
            blinker.stop();
        }

        if (serviceBound || serviceBinding) {
            unbindService(playlistServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are cleared so later updates look them up again; the Stopped case and
        // refreshPlayerUi re-find seekBar.
        trackTitleView = null;
        seekBar = null;

        disableRefresh();
    }

    @Override
    public void onDestroy() {

        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;

        // The cache binding made in onCreate is released here, matching the activity's lifetime.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingForConfigChange = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(id);
                if (shuffleModeItem != null) {
                    shuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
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
                MenuItem repeatModeItem = repeatMenu.findItem(id);
                if (repeatModeItem != null) {
                    repeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refresh saves the scroll position and re-expands; the repeat items act only with a playlist
     * and otherwise fall through to super; the shuffle items don't set handled, so super's result
     * is returned for them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            Audio622886.this, audioService.getClass());

                    startService(serviceIntent);
                }
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            // With a prepared service the text is the now-playing title plus a shareable URL;
            // otherwise it comes from the playlist's current item through buildNowPlayingText. An
            // empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";

                if (audioService != null && audioService.isPrepared()) {
                    String currentTitle = audioService.getNowPlayingText();

                    if (currentTitle != null &&
                            currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += currentItem.url;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    String appName = AppInfo.getAppName(this,
                            fallbackIconRes);
                    shareText = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);

                startActivity(intent);

                handled = true;
                break;
            }

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The refresh item is kept only when needRefreshAction is set, and a progress request deferred
     * by enableRefresh starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                enableRefresh();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The scroll offset is captured only while the info dialog is showing; every key written here
     * is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);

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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Only for expandable playlists: a manager status of EXPANDED expands again, SAVED reloads a
     * file up to a day old (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio622886_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistFromFile(maxAgeMillis);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Reads the player type, binds AudioService with the START action unless already bound or
     * binding, and registers the three local receivers. refreshPlayerUi runs with whatever
     * audioService holds; onServiceConnected refreshes again once the binding completes.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent =
                    new Intent("com.mivorio.dev731714.app796862.audio.action.START", null,
                            Audio622886.this, AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

            bindService(
                    serviceIntent,
                    playlistServiceConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622886.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Playback can change while the activity is stopped and its receivers are unregistered, so
        // the controls are rebuilt from the service here.
        refreshPlayerUi();
    }
}
