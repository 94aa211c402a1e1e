/*
 * Runs an audio playlist screen: a track list, bottom playback controls, and context and option
 * menus for playing, caching, sharing and setting tracks as phone sounds. Playback is handed to a
 * bound AudioService and cache bookkeeping to a bound AudioCacheService, while
 * Audio622913_PlaylistManager loads, expands and saves the playlist on request. onCreate either
 * asks the manager for the playlist or builds it from resource arrays. PlaylistManagerReceiver
 * installs the result and syncs it with the service's copy. The service's state, position and
 * title broadcasts come back through AudioServiceReceiver, which redraws the controls and the
 * list. onStart binds the player and registers the receivers and onStop undoes both, while shuffle
 * and repeat modes persist in SharedPreferences.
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
import android.graphics.Color;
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
 * The activity is its own click listener for the bottom controls and its own item-click and
 * context-menu listener; refreshList passes this for those roles when it creates the
 * PlaylistAdapter.
 */
public class Audio622913 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

    /**
     * Managed-dialog id for the finished track information dialog; showDialog with this id builds
     * it in onCreateDialog and fills it in onPrepareDialog from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog id for the indeterminate progress dialog; its onPrepareDialog branch is what
     * starts the background fetch for pendingTrackItem.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Receives the playlist manager's local broadcasts; onStart registers it and onStop
     * unregisters it. A load or expand result is installed as the current playlist, and an
     * unloadable saved list triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the list that was on screen; true when the service has no playlist yet
                // or holds the same list.
                final boolean playingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Modes are read before the swap so the reloaded list takes the modes the user has
                // now instead of the ones it was saved with; with preferences available they come
                // from the stored values.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes the result through a static holder rather than the intent; a
                // null holder leaves the current playlist and controls untouched.
                final Playlist loadedPlaylist = Audio622913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Set the playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync it with the one the audio service is using so we don't lose the current position.
                    syncWithServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Update the shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Update the repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist
                    savePlaylist();

                    // Sync the player
                    if (playingThisList)
                    {
                        // Only when the service was idle or on this same list is it pointed at the
                        // new object, restarting at position 0; a service playing some other list
                        // is left alone.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Runs after the sync so the seek bar, times and buttons reflect the service's
                    // state against the new list.
                    updateControls();

                    // If playing and paused, start blinking the time text
                    if ((audioService != null) && isPlayingThisPlaylist())
                    {
                        // A paused service keeps the time text blinking after the reload, matching
                        // what the Paused broadcast would have started.
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Needs to be expanded
                expandPlaylist();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same installation steps as the loaded case, but nothing is saved here because
                // expandPlaylist asks the manager to save after expanding, and updateControls is
                // not called.
                final boolean playingThisList = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio622913_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // Set the playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Sync it with the one the audio service is using so we don't lose the current position
                    syncWithServicePlaylist(playlist);

                    // Refresh the list
                    refreshList();

                    // Update the shuffle icon
                    updateShuffleIcon(getShuffleMode());

                    // Update the repeat icon
                    updateRepeatIcon(getRepeatMode());

                    // Sync the player
                    if (playingThisList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner is collapsed even when no playlist came back, so the action
                // view never stays expanded after an expand finishes.
                collapseRefreshAction();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra is the name of a PlaylistStatus constant; valueOf requires an
                // exact constant name.
                final String statusString = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        // Only a failed expand needs UI work, stopping the refresh spinner that
                        // expandPlaylist started; other statuses are ignored.
                        case ERROR_EXPANDING:
                        {
                            collapseRefreshAction();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's success and error broadcasts; both are accepted and leave
     * the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action))
            {
                // Nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives playback broadcasts from AudioService for the actions registered in onStart and
     * updates the bottom controls and list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service is playing this activity's list, so
            // another list's playback never changes these controls.
            if (!isPlayingThisPlaylist())
            {
                // We're not playing the current playlist
                return;
            }

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must be the exact name of an AudioService.PlaybackState constant
                // for the switch below to be chosen.
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                final int playerType = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    // A preparing track shows its title, resets the seek bar and time to 0:00 and
                    // shows the pause button until a later state says otherwise.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Might be a streaming track that will play forever, so show the playing buttons
                        // until we know it's paused or stopped.
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // onStop clears the seekBar field, so a Stopped broadcast arriving afterwards
                    // looks it up again before resetting it.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        // Stop blinking
                        stopBlinking();

                        // The title is blanked only when it currently shows something other than
                        // the no_track text; statusText mirrors the title because setTrackTitle
                        // stores every value it shows.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing calls updateControls first, which reloads duration and position and
                    // schedules progressUpdater, then shows the pause button.
                    case Playing:
                    {
                        // Refresh controls when we've received an error and now are playing again
                        updateControls();
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        stopBlinking();
                        break;
                    }

                    // Paused shows the play button and starts the blinker, which toggles the
                    // current-time view's visibility on each tick until stopBlinking runs.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        // Blink the time text while paused
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }

                    default:
                        break;
                }

                // After any state change the rows are redrawn so the adapter's current-track
                // markers match; recyclerView is set in onCreate before any receiver is
                // registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same units as the seek bar's max, which updateControls
                    // takes from audioService.getDuration, and TimeFormatter turns it into display
                    // text.
                    final int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // An empty or absent text shows the no_track string. Text arriving while the
                // service is stopped and the title is not already no_track is blanked, so a
                // stopped player shows an empty title rather than a stale track name.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                {
                    // Don't show now-playing text while the player is stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action))
            {
                // Service error text replaces the title; a broadcast without a message leaves the
                // title as it is.
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Current cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Background pass that reconciles the cache service's entries for this playlist with the files
     * on disk and with playback state. doInBackground returns Boolean true when any entry was
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute because every step reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio622913 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object o)
        {
            // The result is the Boolean from doInBackground; a cancelled task skips the redraw.
            final Boolean cacheChanged = (Boolean) o;
            if (isCancelled())
            {
                return;
            }

            if (cacheChanged)
            {
                final RecyclerView.Adapter adapter = (activity.recyclerView != null ? activity.recyclerView.getAdapter() : null);
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Without a playlist or a bound cache service there is nothing to compare, so the pass
            // reports no change.
            boolean cacheChanged = false;
            if ((activity.playlist == null) || (activity.audioCacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return cacheChanged;
            }

            // Read once per run. When isStorageAvailable() is false no file is examined, so fileExists stays
            // false and every cached entry is treated as missing.
            final boolean allowCellCache = NetworkState.isStorageAvailable();
            // Read once per run; only entries in the QUEUED state use it, to decide whether to
            // start their download.
            final boolean allowCellDownload = NetworkState.isDownloadAllowed();
            // Two loops follow: with the player bound, entries are also moved between playing,
            // streaming, paused and stopped; without it only file existence is checked.
            if (activity.audioService != null)
            {
                // currentTrack is AudioItem.empty() when the service plays another list, so the
                // isSameAs test below compares against an empty item rather than null.
                final boolean isPlayingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                final AudioItem currentTrack = (isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                final int playlistSize = activity.playlist.size();
                for (int index = 0; index < playlistSize; ++index)
                {
                    // Cancellation is checked before each item; breaking out still returns
                    // whatever changes were made so far.
                    if (isCancelled())
                    {
                        break;
                    }

                    final AudioItem playlistItem = activity.playlist.getItem(index);
                    if (playlistItem == null)
                    {
                        continue;
                    }
                    // Cache entries are keyed by the track's url, and the same key is used for
                    // every lookup and update below.
                    final String filename = playlistItem.url;
                    final boolean isCurrentTrack = playlistItem.isSameAs(currentTrack);

                    // Only tracks the cache service knows are reconciled; others can still be
                    // marked as the current track further down.
                    if (activity.audioCacheService.hasItem(filename))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                        // Make sure the cache itself is still valid
                        if (cacheItem.cached)
                        {
                            // Make sure the cached file still exists
                            boolean fileExists = false;
                            if (allowCellCache && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                            {
                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            // Clearing the flag marks the pass as changed so the rows redraw with
                            // the non-cached look.
                            if (!fileExists)
                            {
                                activity.audioCacheService.setItemFlag(filename, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Make sure the cached file still exists
                            boolean fileExists = false;
                            if (allowCellCache && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                            {
                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            if (fileExists)
                            {
                                activity.audioCacheService.setItemFlag(filename, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                            }

                            // Every DOWNLOADED entry seen here counts as a change, whichever way
                            // it was resolved.
                            cacheChanged = true;
                        }

                        // The state used for the download and stop decisions is taken from the
                        // cacheItem fetched for this track.
                        final CacheItem.CacheState cacheState = cacheItem.state;

                        // A QUEUED entry starts downloading only when downloads are allowed and
                        // the track is downloadable and not a live stream; in that case the stop
                        // check in the else branch is skipped for it.
                        if (allowCellDownload && (cacheState == CacheItem.CacheState.QUEUED))
                        {
                            // Download tracks that should be downloaded
                            if (playlistItem.isDownloadable() && !playlistItem.trackType.isLiveStream())
                            {
                                activity.audioCacheService.downloadFile(playlistItem.url);
                            }
                        }
                        else
                        {
                            // An entry still marked PLAYING or STREAMING is set to STOPPED unless
                            // it is the service's current track in this list.
                            if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING))
                            {
                                // Stop tracks that are playing or streaming but shouldn't be
                                if (!isPlayingThisPlaylist || !isCurrentTrack)
                                {
                                    final String trackFilename = playlistItem.url;
                                    activity.audioCacheService.setItemStatus(trackFilename, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }

                    // Mark the current item as playing, streaming or paused
                    if (isPlayingThisPlaylist && isCurrentTrack)
                    {
                        // Example: a current track whose service is playing but not streaming
                        // becomes PLAYING; one that is paused becomes PAUSED.
                        CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else
                                {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            else
                            {
                                // A current track that is neither playing nor paused keeps its
                                // existing state; continue skips the setItemStatus below.
                                continue;
                            }
                        }
                        // This write happens even for tracks the cache service did not know, using
                        // the url as the key.
                        activity.audioCacheService.setItemStatus(filename, newState);
                        cacheChanged = true;
                    }
                }
            }
            else
            {
                // Audio service isn't bound, only check the cached files
                final int playlistSize = activity.playlist.size();
                // Unbound branch: the same file-existence checks as above, with no downloads
                // started and no playing-state changes.
                for (int index = 0; index < playlistSize; ++index)
                {
                    if (isCancelled())
                    {
                        break;
                    }

                    AudioItem playlistItem = activity.playlist.getItem(index);
                    if (playlistItem == null)
                    {
                        continue;
                    }
                    String filename = playlistItem.url;

                    if (activity.audioCacheService.hasItem(filename))
                    {
                        final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);

                        // Make sure the cache itself is still valid
                        if (cacheItem.cached)
                        {
                            // Make sure the cached file still exists
                            boolean fileExists = false;
                            if (allowCellCache && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                            {
                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            if (!fileExists)
                            {
                                activity.audioCacheService.setItemFlag(filename, false);
                                cacheChanged = true;
                            }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                        {
                            // Make sure the cached file still exists
                            boolean fileExists = false;
                            if (allowCellCache && (activity.audioCacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                            {
                                File cacheFile = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                fileExists = cacheFile.exists();
                            }
                            if (fileExists)
                            {
                                activity.audioCacheService.setItemFlag(filename, true);
                            }
                            else
                            {
                                activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
                            }

                            cacheChanged = true;
                        }
                    }
                }
            }

            // True when any entry was updated, which makes onPostExecute redraw the list.
            return cacheChanged;
        }
    }

    /**
     * True while the track information dialog is open; its buttons and cancel set it false, and it
     * is saved across recreation so onCreate knows track info was up.
     */
    boolean showingTrackInfo;
    /**
     * Inflated content of the track information dialog, kept so onPrepareDialog and
     * onSaveInstanceState can reach its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the dialog's scroll view, saved in onSaveInstanceState and
     * reapplied after the dialog is filled.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the texts the dialog shows; an empty or null value hides that
     * section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose information is being fetched; it is set before the progress dialog is shown,
     * cleared when a result or failure arrives, and saved as a Parcelable so a recreated activity
     * knows a fetch was pending.
     */
    AudioItem pendingTrackItem;

    /**
     * Volatile because the stream fetch's onError writes it on the fetch's thread while
     * isNewTrackInfo reads it on the UI thread.
     */
    volatile String lastPageHtml;

    /**
     * Running info fetch, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Index passed to AppInfo.getAppName when share text falls back to the app name.
     */
    int shareSourceIndex = -1;

    /**
     * Despite the names, pendingRequestCode holds the sound menu group (1, 2 or 3) and
     * pendingRingtoneType the playlist index; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Set from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast so a new message replaces the text of the existing toast.
     */
    private Toast toast = null;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private CacheSession cacheSession;
    /**
     * ARGB tint for the main controls and text; applyThemeColors replaces it from the toolbar
     * theme or the toolbar swatch.
     */
    private int accentColor = 0xdfffffff;
    /**
     * ARGB tint for the shuffle and repeat indicators in their off state; applyThemeColors derives
     * it from the theme's secondary text color.
     */
    private int iconColor = 0xdfffffff;
    /**
     * Background of the bottom controls once a non-white toolbar swatch arrives.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Delivers live-stream info to the track information dialog. The fields are cleared at once,
     * but the dialog work is posted to handler, created with the activity on the UI thread, so it
     * also runs there when the result arrives on a background thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Audio622913.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // No result, or the TrackInfo2.empty() object itself, shows only the track's
                    // own title with no stream section.
                    if (result == null || result == TrackInfo2.empty())
                    {
                        trackInfoTitle = item.title;

                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        final String lineSeparator = System.getProperty("line.separator");
                        // A known song title is appended below the station title with a blank
                        // line; for example "Radio" and "Song" give "Radio", an empty line, then
                        // "Song".
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // A non-zero status picks the online text, zero the offline one; listener
                        // counts and bitrate follow, one per line.
                        sb.append(
                                getString((result.status != 0) ?
                                        R.string.metadata_status_online :
                                        R.string.metadata_status_offline));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        sb.append(lineSeparator);
                        sb.append(getString(R.string.metadata_bitrate, result.bitrate));
                        trackInfoShoutcast = sb.toString();
                    }

                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    // A fresh dialog opens at the top; showingTrackInfo must be true before
                    // showDialog or onPrepareDialog leaves the views unfilled.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    Audio622913.this.isNewTrackInfo(item.url);
                }
            });
        }

    }

    /**
     * Builds share text for a track. Example: title "Song", artist "Ann", album "Live" and no year
     * give "Song (Ann, Live)". A shareable uri is then appended after a space. With no title the
     * uri alone is used, or "" when there is no uri either. A non-empty result is wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(final AudioItem track)
    {
        String trackName = "";
        if (track != null)
        {
            trackName = track.title;
            if ((trackName != null) && (trackName.length() > 0))
            {
                String trackArtist = track.artist;
                String trackAlbum = track.album;
                String trackYear = track.year;
                final boolean hasArtist = ((trackArtist != null) && (trackArtist.length() > 0));
                final boolean hasAlbum = ((trackAlbum != null) && (trackAlbum.length() > 0));
                final boolean hasYear = ((trackYear != null) && (trackYear.length() > 0));
                // Year alone gives "Song (1999)"; album and year without artist give "Song (Live,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName += " (";
                    if (hasArtist)
                    {
                        trackName += trackArtist;
                        if (hasAlbum)
                        {
                            trackName += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackName += trackAlbum;
                        if (hasYear)
                        {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += trackYear;
                    }
                    trackName += ")";
                }
                // The url is added only for titled tracks whose hasShareableUrl is true; untitled
                // tracks fall into the else branch and use the url whether or not it is shareable.
                if (track.hasShareableUrl())
                {
                    String trackDescription = track.url;
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }
                    trackName += trackDescription;
                }

            }
            else
            {
                trackName = track.url;
                if ((trackName == null) || (trackName.length() == 0))
                {
                    trackName = "";
                }
                else
                {
                    trackName = track.url;
                }
            }
        }
        // Example: "Song (Ann, Live)" is passed as the argument to the listening_to string; an
        // empty result is returned as "" so callers can switch to their own fallback.
        return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : trackName;
    }

    /**
     * Sets a track as a phone sound once external storage write permission is held. soundType is
     * the context-menu group: 1 ringtone, 2 notification, 3 alarm. index is the playlist position.
     * Both are stored first because the permission dialog and the system request answer later, in
     * onClick or onRequestPermissionsResult.
     */
    private void setAsSoundWithPermission(final int soundType, final int index)
    {
        // Check for permissions
        pendingRequestCode = soundType;
        pendingRingtoneType = index;
        // Without the permission, either an explanation dialog is shown first or the request is
        // made directly; the sound is then set from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Do we need to put up a dialog box or not?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // default is listed with BUTTON_NEGATIVE, so any button other than OK
                        // drops the pending request.
                        switch (which)
                        {
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored sound group, so
                                // onRequestPermissionsResult's cases 1 to 3 map back to the same
                                // sound type.
                                ActivityCompat.requestPermissions(Audio622913.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                        }
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                // Dismissing the dialog with back drops the pending request just like the negative
                // button.
                showConfirmDialog(message, listener, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
        }
        else
        {
            // We already have permission
            switch (soundType)
            {
                case 1:
                    setAsSound(index, 1);
                    break;

                case 2:
                    setAsSound(index, 2);
                    break;

                case 3:
                    setAsSound(index, 4);
                    break;
            }

            // The sound was handled synchronously, so nothing is left pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved list from Audio622913_playlist.json with
     * the given maximum age in milliseconds; the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.action.LOAD", null, this, Audio622913_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622913_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Points the bound service at a newly loaded list while keeping its current track. When the
     * service's list does not match but is the same list, the loaded copy is moved to the
     * service's track: the service's own index if it still names the current item, otherwise a
     * search of the loaded list by item and then by url. The player state is copied over and the
     * service is handed the loaded list. A service playing an unrelated list is left untouched.
     */
    private void syncWithServicePlaylist(Playlist loadedPlaylist)
    {
        if ((audioService != null) && (loadedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();
                // The call sites assign the field before calling, so playlist and loadedPlaylist
                // are the same object here.
                if (!servicePlaylist.matches(playlist))
                {
                    // Leave the service alone if it's using another playlist
                    if (!servicePlaylist.isSameAs(loadedPlaylist))
                    {
                        return;
                    }

                    // Try to select the same track
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service's index is 4 but its item at 4 is not its current item,
                    // so the current item is searched for in the loaded list; if neither search
                    // finds it the index stays -1.
                    if ((serviceIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null)
                        {
                            serviceIndex = loadedPlaylist.indexOf(serviceTrack);
                            if (serviceIndex == -1)
                            {
                                serviceIndex = loadedPlaylist.indexOfUri(serviceTrack.url);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // The index is applied only when the loaded list accepts it as valid, so the
                    // loaded list keeps its own position when no match was found.
                    if (loadedPlaylist.isValidIndex(serviceIndex))
                    {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }

                // Sync the player state
                loadedPlaylist.playerState = audioService.getState();
            }

            // Reached when the service has no list, a matching list, or the same list; it starts
            // at position 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies a shuffle mode to the activity's list and to the service's list, updates the icon,
     * persists the mode and optionally shows message. Choosing SHUFFLE reorders the lists;
     * SEQUENTIAL only records the mode here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, final String message)
    {
        // This changes the current playlist...
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        // If the service has a different playlist, update it as well
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's list is reshuffled only when it is not already in the activity's
                // order.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Save it to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored with commit, which writes synchronously, so getShuffleMode sees the new
                // value immediately.
                editor.putString(BUNDLE_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null, so only the indicator button shows a toast.
        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Tints the shuffle indicator: SHUFFLE keeps the current drawable in accentColor, SEQUENTIAL
     * resets the drawable and uses iconColor, and any other mode is tinted iconColor and returns
     * early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int colorFilter = 0;
            switch (shuffleMode)
            {
                case SHUFFLE:
                {
                    colorFilter = accentColor;
                    break;
                }

                case SEQUENTIAL:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    colorFilter = iconColor;
                    break;
                }

                default:
                {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Tints the repeat indicator: ALL_TRACKS and ONE_TRACK use accentColor with the repeat and
     * repeat-one drawables, OFF uses iconColor, and any other mode is tinted iconColor and returns
     * early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int colorFilter = 0;
            switch (repeatMode)
            {
                case ALL_TRACKS:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio622913.this, R.attr.colorPrimary));
                    colorFilter = accentColor;
                    break;
                }

                case ONE_TRACK:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    colorFilter = accentColor;
                    break;
                }

                case OFF:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    colorFilter = iconColor;
                    break;
                }

                default:
                {
                    repeatIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            // Applied after the switch for the three named modes, so this tint is what they end up
            // with.
            repeatIcon.setColorFilter(colorFilter, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service, which decides what plays next, then to the activity's
     * list, the indicator and the stored preference; a toast is shown only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, final String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        // Save it to the preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(BUNDLE_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener that tells them apart by the which argument; back or
     * an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Audio622913.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }


    /**
     * Returns true when the given string differs from lastPageHtml, including when lastPageHtml is
     * null, and false for a null argument. onPrepareDialog only starts a stream fetch when this is
     * true, and otherwise shows the empty result.
     */
    private boolean isNewTrackInfo(String lastBad7Url)
    {
        if (lastBad7Url != null)
        {
            return (!lastBad7Url.equals(lastPageHtml));
        }

        return false;
    }

    /**
     * Starts the second step for Android 6 and later: it stores the pending sound request and, on
     * OK, opens the system write-settings screen for this package with request code 50.
     * onActivityResult then retries setAsSoundWithPermission if writing is now allowed.
     */
    private void requestWriteSettingsPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = index;
        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    // Any button other than OK, or a cancel, drops the pending request so a later
                    // result has nothing to act on.
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, 50);
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }


    /**
     * Shows message in the reused toast; null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void applyThemeColors(final int defaultToolbarAccentColor)
    {
        // -1 means "take the color from the toolbar theme". Colors are ARGB ints, so an opaque
        // white argument (0xFFFFFFFF) equals -1 and also takes this path.
        if (defaultToolbarAccentColor == -1)
        {
            int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
            }
        }
        else
        {
            accentColor = defaultToolbarAccentColor;
        }

        // Build icons in the toolbar accent color
        iconColor = accentColor;

        int attr = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, attr), accentColor);
        }


        // Play, pause, previous and next and the time and title texts use accentColor; the shuffle
        // and repeat indicators get iconColor here, and their update methods later retint them by
        // mode.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(accentColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setTextColor(accentColor);
        }

    }


    /**
     * Keys for onSaveInstanceState and onCreate; the last two are SharedPreferences keys under
     * getPrefs instead.
     */
    private final static String BUNDLE_TRACK_INFO_GETTING = "GettingTrackInfo";
    private final static String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private final static String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String BUNDLE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private final static String BUNDLE_REFRESH_NEEDED = "NeedRefreshAction";
    private final static String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private final static String BUNDLE_STATUS_TEXT = "StatusText";
    private final static String BUNDLE_LAST7_HTML = "LastBad7Html";
    private final static String BUNDLE_PLAYLIST_MODE = "PLAYLIST_MODE";
    private final static String BUNDLE_REPEAT_MODE = "REPEAT_MODE";

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Set when the system retains a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * True on a fresh launch not coming from a notification; the first playlist install or service
     * connection may then start track 0, after which it is cleared.
     */
    private boolean autoPlayPending;
    /**
     * serviceBound is true between onServiceConnected and disconnect or onStop, and bindRequested
     * covers the wait after bindService; together they stop onStart and playTrack from binding
     * twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set by the cache connection and cleared on disconnect and in onDestroy.
     */
    private boolean cacheServiceBound;
    /**
     * refreshNeeded keeps the refresh menu item for expandable playlists; progressPending records
     * a spinner start requested before that item existed.
     */
    private boolean refreshNeeded;
    private boolean progressPending;
    /**
     * True when the playlist comes from the manager service rather than being built locally; it
     * decides saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Each flag gates one context-menu entry and its handler; all start true and nothing shown
     * here changes them.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * Next visibility the blinker will apply to the current-time view.
     */
    private boolean blinkVisible = false;
    /**
     * Last text passed to setTrackTitle, saved across recreation and compared with the no_track
     * string to decide when to blank or replace the title.
     */
    private String statusText;

    /**
     * Created on the UI thread with the activity, so runnables posted from background callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();

    // Controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refresh action item, non-null only while the menu keeps it; expandRefreshAction and
     * collapseRefreshAction work through it.
     */
    private MenuItem refreshItem;

    /**
     * displayRotation is read from the default display in onCreate; autoPlayTrack holds a
     * launch-requested track index, -1 meaning none.
     */
    private int displayRotation = -1;
    private int autoPlayTrack = -1;

    private static boolean enabled = true;
    private static MivorioActivity.ActivityChecker activityHelper = new MivorioActivity.ActivityChecker();

    /**
     * Handles the bottom controls. Play, pause and stop are sent as service intents with
     * startService. Previous and next go to the service only when it plays this list, otherwise
     * they move this list's cursor locally. Shuffle and repeat cycle their modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // The service is pointed at this list before the play intent, and the intent
                // carries the current index, or 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                startService(intent);

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();

            }
            // With no bound service the play button does nothing.
            return;
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            return;
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                // When another list, or nothing, is playing, previous only moves this list's
                // current index and redraws the rows, without starting playback.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Any mode other than SEQUENTIAL is treated as on, so a tap turns it to SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its toast.
            switch (repeatMode)
            {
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

    @Override
    public void onItemClick(int position)
    {
        // Negative positions from the adapter are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String category = getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at position. The list's index is set first so the playlist handed to the
     * service already points at it. If the adapter has no item there or the service is not bound,
     * only the index changes.
     */
    private void playTrack(final int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off on the service before the explicit play request.
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null;

            // When the connection is still pending, bindService is called with the play intent and
            // onServiceConnected refreshes the controls once it completes.
            if (serviceBound)
            {
                updateControls();
            }
            else
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }

        }
    }

    /**
     * Builds a track's context menu. The group id selects the action and the item id carries the
     * playlist position, which onContextItemSelected decodes. An invalid position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if ((playlist == null) || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            // Group 6 is track info and is only offered when the playlist has an item at this
            // position.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // A ringtone needs phone hardware, so that entry is hidden when isPhoneAvailable is false.
        if (ringtoneAllowed && isPhoneAvailable())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

    }

    /**
     * Runs the action encoded by the selected item's group id on the playlist position stored as
     * its item id; an item id of -1 is passed to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId())
        {
            case 1:
            {
                // Set as ringtone
                if (ringtoneAllowed)
                {
                    // On Android 6 and later the write-settings grant comes first; only with it
                    // does setAsSoundWithPermission go on to the storage permission.
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(1, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;
            }

            case 2:
            {
                // Set as notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(2, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;
            }

            case 3:
            {
                // Set as alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setAsSoundWithPermission(3, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;
            }

            case 4:
            {
                // Share via Intent selection
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(index);
                        if (track != null)
                        {
                            // An empty share text means the track has neither title nor url, so
                            // the app's name is shared instead.
                            String nowPlayingText = buildNowPlayingText(track);
                            if (nowPlayingText.length() == 0)
                            {
                                // Use the source name as a fallback
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, shareSourceIndex));

                            }

                            // Plain-text ACTION_SEND started directly, letting the system choose
                            // the receiving app.
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            final int errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        final int errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                return true;
            }

            case 6:
            {
                // Show track info
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        // pendingTrackItem must be set before showDialog, because the progress
                        // dialog's onPrepareDialog reads it to start the fetch.
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            // Group 11 downloads the track into the cache and plays it once the download
            // completes, for downloadable non-live tracks only.
            case 11:
            {
                // Cache selected track and play it
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
                    {
                        PendingIntent pendingPlayIntent = null;

                        // Create a pending intent pointing to the AudioService to play the track when the
                        // download completes. Use a new request code so extras don't get overwritten.
                        int requestCode = IdGenerator.next();

                        final Playlist tempPlaylist = playlist;
                        final String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null,
                                Audio622913.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        if (tempPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", tempPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622913_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        }
                        // Create a pending intent to tell the PlaylistManager to load the current
                        // playlist (so it's set before AudioService receives the pending play intent).
                        Intent loadIntent = Audio622913_PlaylistManager.createLoadIntent(
                                Audio622913.this, "Audio622913_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        pendingPlayIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingPlayIntent != null)
                        {
                            // Use AudioCacheService
                            if (audioCacheService != null)
                            {
                                // With the cache service bound the download is queued directly
                                // with the play intent; otherwise the same request goes through a
                                // DOWNLOAD intent with autoplay enabled.
                                audioCacheService.queueDownload(track.url, false, true,
                                        pendingPlayIntent);
                            }
                            else
                            {
                                Intent intent = new Intent(
                                        "com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                                // Pass the track to be queued and cached.
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT",
                                        pendingPlayIntent);
                                startService(intent);
                            }

                            String eventName = getEventName();
                            String category = getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }

            // Group 12 only queues the download, again only for downloadable non-live tracks; a
            // bound cache service is called directly, otherwise a DOWNLOAD intent with autoplay
            // false is sent.
            case 12:
            {
                // Queue for cache
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.downloadFile(track.url);
                            return true;
                        }

                        // Use AudioCacheService
                        Intent intent =
                                new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);

                        // Pass the track to be queued and cached.
                        intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                        intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);

                        startService(intent);
                    }
                }
                return true;
            }

            // Group 13 cancels a queued or running download and needs the cache service to be
            // bound.
            case 13:
            {
                // Cancel queue or download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        audioCacheService.cancelDownload(track.url);
                    }
                }
                return true;
            }

            // Groups 14 and 15 both play the selected track through playTrack.
            case 14:
            case 15:
            {
                playTrack(index);

                String eventName = getEventName();
                String category = getActivityTitleForAnalytics();
                return true;
            }

            // Group 16 pauses only when the selected position is the service's current track in
            // this same list; other rows do nothing.
            case 16:
            {
                // Pause the selected track if it's the one playing
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = isPlayingThisList && playlist.isCurrentIndex(index);

                    if (isPlayingThisList && isThisTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            case 17:
            {
                // Stop the selected track if it's the one playing
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = isPlayingThisList && playlist.isCurrentIndex(index);

                    if (isPlayingThisList && isThisTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                return true;
            }

            // Group 18 rewinds: the service's current track is sought to 0, and the stored resume
            // position is zeroed for any track while the cache service is bound.
            case 18:
            {
                // Rewind the selected track to the start
                if ((audioService != null) && (playlist != null))
                {
                    boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                    boolean isThisTrack = isPlayingThisList && playlist.isCurrentIndex(index);

                    boolean needRefresh = false;
                    if (isPlayingThisList && isThisTrack)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            // The stored resume position is reset as well. It is keyed by
                            // the playlist's getUrl.
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        }
                        needRefresh = true;
                    }
                    else
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                            needRefresh = true;
                        }
                    }

                    // The rows are redrawn only when something was reset, so the stored progress
                    // they show updates.
                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Group 19 deletes the track's cached copy, directly through a bound cache service or
            // by sending a DELETE intent otherwise.
            case 19:
            {
                // Delete selected track from cache
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        if (audioCacheService == null)
                        {
                            // Use AudioCacheService to delete it.
                            Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            // Pass the track to be deleted.
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                            startService(intent);
                            return true;
                        }

                        audioCacheService.deleteCached(track.url);
                        return true;
                    }
                }
                return true;
            }

        }

        return super.onContextItemSelected(item);
    }

    /**
     * Connection to AudioService. On connect it stores the service, refreshes the controls and
     * either gives the service this list or adopts the service's copy of it. It then runs any
     * pending auto-play. The mode icons are redrawn last.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;

            updateControls();

            if ((audioService != null) && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    // Blink the time text while paused
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            // An empty or absent service list is replaced with this one without auto-play; a
            // service holding the same list makes the activity switch to the service's object so
            // both share one position and state.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // Use the service's copy of the same playlist
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                        }
                    }
                }
                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play may start only when the service is stopped, or paused on a different
                // list, so it never interrupts this list's paused or playing track.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList);
                // Example: a launch with AutoPlayTrack 3 while the service is stopped plays track
                // 3. Either way the request is cleared so a later reconnect does not replay it.
                if (autoPlayTrack >= 0)
                {
                    // Auto play the specified track
                    if (canAutoPlay)
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (canAutoPlay)
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service, bound in onCreate and unbound in onDestroy. On connect it
     * switches the service to audio_cache.dat and then calls mergeAndDelete with this activity's
     * own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheServiceBound = true;
            AudioCacheService acs = audioCacheService;
            acs.switchCache("audio_cache.dat"); // Set the cache's filename

            acs.mergeAndDelete("Audio622913_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            // The cache session is dropped along with the bound flag.
            cacheSession = null;
        }
    };

    /**
     * Each tick flips the current-time view between visible and invisible; stopBlinking stops it
     * and leaves the view visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Sets the total-time text, looking the view up once if needed; nothing happens when the
     * layout has no such view.
     */
    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Maps a ringtone type to its display name for error messages. Only 1, 2 and 4 are accepted
     * and any other value throws, so menu group 3 must be mapped to 4 before it gets here.
     */
    private String getSoundTypeName(final int ringtoneType)
    {
        int typeStringResId;
        switch (ringtoneType)
        {
            case 1:
                typeStringResId = R.string.ringtone;
                break;

            case 2:
                typeStringResId = R.string.notification_sound;
                break;

            case 4:
                typeStringResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(typeStringResId);
    }

    /**
     * Checks storage, playlist, index and track type before handing the item to
     * SetRingtoneService. A failed check shows a toast naming the sound type and stops. The
     * service reports back through the broadcasts that SetRingtoneReceiver listens for.
     */
    private void setAsSound(final int index, final int ringtoneType)
    {
        if (!isStorageMounted())
        {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist tempPlaylist = playlist;
        if (tempPlaylist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (tempPlaylist.isValidIndex(index) ? tempPlaylist.getItem(index) : null);
        if (item == null)
        {
            final int errorMessageId = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream())
        {
            final int mess = R.string.unable_to_set_live_stream;
            Toast.makeText(this, getString(mess, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Without phone hardware only a ringtone is refused; notification and alarm sounds
        // continue.
        if (!isPhoneAvailable()) {
            if (ringtoneType == 1) {
                // Only sound types other than ringtone are allowed.
                final int mess = R.string.unable_to_set_ringtone_on_wifi;
                Toast.makeText(this, mess, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // Set the sound from a service
        Intent intent = new Intent(Audio622913.this, SetRingtoneService.class);
        // The item is sent with the playlist's folder and the ringtone type (1, 2 or 4).
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", tempPlaylist.folder);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * A missing TelephonyManager counts as available; otherwise any phone type other than
     * PHONE_TYPE_NONE does.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the two managed dialogs. Android creates each once per id and reuses it until
     * removeDialog, calling onPrepareDialog on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running fetch and removes the
                        // dialog, so the next request builds a fresh one.
                        if (Audio622913.this.trackInfoTask != null)
                        {
                            Audio622913.this.trackInfoTask.cancel(true);
                            Audio622913.this.trackInfoTask = null;
                            Audio622913.this.pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    /**
     * Fills dialogs just before they are shown. For track info, each field becomes a visible
     * section or hides its heading, divider and text when empty. For the progress dialog, this is
     * where the fetch for pendingTrackItem starts, chosen by track type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless a result has been stored and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it is applied after the view has taken the new
                        // text, restoring the saved offset.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, Audio622913.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null)
                {
                    // Live streams use the stream fetch; when isNewTrackInfo reports the url
                    // matches lastPageHtml, the empty result is shown at once without fetching.
                    if (trackItem.trackType.isLiveStream())
                    {
                        if (!isNewTrackInfo(trackItem.url))
                        {
                            showTrackInfo(trackItem, TrackInfo2.empty());
                        }
                        else
                        {
                            pendingTrackItem = trackItem;

                            final StreamInfoTask.Callback listener = new StreamInfoTask.Callback()
                            {
                                @Override
                                public void onResult(final TrackInfo2 result)
                                {
                                    showTrackInfo(trackItem, result);
                                }

                                // Called on the fetch's thread, before onResult gets null. Only codes
                                // -3 and -1 store the page as lastPageHtml.
                                @Override
                                public void onError(String html, int code)
                                {
                                    if (code == -3 || code == -1)
                                    {
                                        lastPageHtml = html;
                                    }
                                }
                            };
                            // The task is stored before execute so a cancel from the progress
                            // dialog or onDestroy can reach it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{trackItem.url});
                        }
                    }
                    else {
                        pendingTrackItem = trackItem;

                        // Shared by the asset and url fetches. It clears the fetch state and posts
                        // the dialog update to the UI thread.
                        final TrackInfoCallback listener1 = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo result) {
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio622913.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            // A null result falls back to the track's own title
                                            // and description with no other sections.
                                            if (result == null) {
                                                trackInfoTitle = trackItem.title;
                                                trackInfoArtist = "";
                                                trackInfoAlbum = "";
                                                trackInfoYear = "";
                                                trackInfoShoutcast = "";
                                                trackInfoDescription = trackItem.description;
                                            } else {
                                                // Null fields become "" so the dialog hides them; an
                                                // empty title falls back to the playlist item's
                                                // title.
                                                trackInfoTitle = result.title;
                                                if (trackInfoTitle == null) {
                                                    trackInfoTitle = "";
                                                }
                                                if (trackInfoTitle.length() == 0) {
                                                    trackInfoTitle = trackItem.title;
                                                }

                                                trackInfoArtist = result.artist;
                                                if (trackInfoArtist == null) {
                                                    trackInfoArtist = "";
                                                }

                                                trackInfoAlbum = result.album;
                                                if (trackInfoAlbum == null) {
                                                    trackInfoAlbum = "";
                                                }

                                                trackInfoYear = result.year;
                                                if (trackInfoYear == null) {
                                                    trackInfoYear = "";
                                                }

                                                trackInfoShoutcast = "";

                                                trackInfoDescription = trackItem.description;
                                                if (trackInfoDescription == null) {
                                                    trackInfoDescription = "";
                                                }
                                            }

                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }

                            }
                        };

                        // Read the track info from the asset file or from the URL
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(listener1);
                            trackInfoTask = assetInfoTask;
                            try {
                                String from_uri = trackItem.url;
                                String playlistFolder = (playlist != null ? playlist.folder : "Audio622913/playlist_32");
                                if ((playlistFolder != null) && !"".equals(playlistFolder)) {
                                    from_uri = playlistFolder + "/" + from_uri;
                                }

                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(from_uri);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();

                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Audio622913.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                                            trackInfoTitle = trackItem.title;
                                            trackInfoArtist = "";
                                            trackInfoAlbum = "";
                                            trackInfoYear = "";
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = trackItem.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                            // Returns so the url fetch below is not also started for assets.
                            return;
                        }
                        else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(listener1);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{trackItem.url});
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Audio622913.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                            Toast.makeText(Audio622913.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                        }
                    });
                }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * opens; the local names are used only as variables here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Shuffle mode
        MenuItem googleMenu = menu.findItem(R.id.shuffle_mode);
        if (googleMenu != null)
        {
            SubMenu android = googleMenu.getSubMenu();
            if (android != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only SEQUENTIAL checks the off entry; any other shuffle mode checks the on
                // entry.
                int sortMenuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on);
                MenuItem sortItem = android.findItem(sortMenuId);
                if (sortItem != null)
                {
                    sortItem.setChecked(true);
                }
            }
        }

        googleMenu = menu.findItem(R.id.repeat_mode);
        if (googleMenu != null)
        {
            SubMenu android = googleMenu.getSubMenu();
            if (android != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuId;
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    // default shares the OFF case, so an unexpected repeat mode checks the off
                    // entry.
                    default:
                    case OFF:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = android.findItem(repeatMenuId);
                if (repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu. Share is kept as a permanent action or removed, and refresh is
     * kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null)
                {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Save the refresh menu item to start the progress after it's
            // ready if loading or reloading.
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending)
            {
                expandRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles option items. Share builds text from the service's now-playing track when it is
     * prepared, otherwise from this list's current item, falling back to the app name. Repeat
     * items need a playlist, refresh re-expands the list, and stop sends the service a stop
     * intent.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        if (item.getItemId() == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (item.getItemId() == R.id.share)
        {
            // Start an Intent to share what's playing
            String nowPlayingText = "";
            // A prepared service supplies its now-playing text, skipped when it is the no_track
            // string, followed by the current track's url when shareable.
            if ((audioService != null) && audioService.isPrepared())
            {
                String trackName = audioService.getNowPlayingText();
                if (trackName != null && (trackName.length() > 0) &&
                        !trackName.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = getString(R.string.listening_to, trackName);
                }

                AudioItem track = audioService.getCurrentItem();
                if ((track != null) && track.hasShareableUrl())
                {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += track.url;
                }
            }
            else
            {
                // Might just be in the playlist
                if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0)
            {
                // Use the source name as a fallback
                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
            handled = true;
        }
        else if (item.getItemId() == R.id.repeat_mode_all)
        {
            // Repeat all songs in the playlist (if possible)
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_single)
        {
            // Repeat the current song
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.repeat_mode_off)
        {
            // Don't repeat songs, just play the current list once
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (item.getItemId() == R.id.shuffle_mode_on)
        {
            // Turn on shuffle mode
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (item.getItemId() == R.id.shuffle_mode_off)
        {
            // Turn off shuffle mode
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (item.getItemId() == R.id.goto_current_track)
        {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (item.getItemId() == R.id.refresh)
        {
            // Save the current list position so it can be restored when the list is refreshed
            saveListPosition();

            // Reload the playlist
            expandPlaylist();

            String eventName = getEventName();
            String category = getActivityTitleForAnalytics();

            handled = true;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 is the return from the write-settings screen; granted access resumes the
     * stored sound request and a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the write settings screen
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingRingtoneType != -1))
                {
                    setAsSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound group, so 1, 2 and 3 map to ringtone types 1, 2 and 4;
     * pendingRingtoneType is the playlist index. A denied or cancelled request has an empty or
     * non-granted result and sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsSound(pendingRingtoneType, 1);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsSound(pendingRingtoneType, 2);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Permission granted
                    setAsSound(pendingRingtoneType, 4);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after every result, including ones passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Save the current list position
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated for a configuration change.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the track information dialog's state and the refresh and title state. The dialog's
     * scroll offset is read from the live view, and only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(BUNDLE_TRACK_INFO_GETTING, pendingTrackItem);
        }
        outState.putString(BUNDLE_LAST7_HTML, lastPageHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(BUNDLE_REFRESH_NEEDED, refreshNeeded);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Sets up the screen in order: binds the cache service, inflates the controls, wires the
     * buttons and list, restores saved state and reads launch extras. It then gets the playlist,
     * either from the manager service or by building it from resource arrays, and applies the
     * theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        setToolbarTitle(R.string.Audio622913_activity_title);

        // The controls layout is inflated into the stub; if inflation returns null the stub is
        // hidden.
        ViewStub bottomControls = ((ViewStub) findViewById(R.id.music_controls));
        if (bottomControls != null)
        {
            // Set the layout to inflate
            bottomControls.setLayoutResource(R.layout.music_controls);

            bottomControls.setInflatedId(View.NO_ID);
            View inflated = bottomControls.inflate();

            if (inflated == null)
            {
                // Should probably never happen, but in case it does...
                bottomControls.setVisibility(View.GONE);
            }
        }

        // Find the common play buttons and attach the common click listener
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Previous button
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Next button
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Shuffle and repeat buttons
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        // Set up the track list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoPending = false;
        // A recreated activity restores the dialog text, title and refresh state; trackInfoPending
        // is true when the dialog was showing or a fetch was pending.
        if (savedInstanceState != null)
        {
            // Restore track info
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastPageHtml = savedInstanceState.getString(BUNDLE_LAST7_HTML);

            // Was info being retrieved before the activity was destroyed?
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_TRACK_INFO_GETTING);
            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(BUNDLE_PROGRESS_PENDING);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_REFRESH_NEEDED);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }

        boolean isFromNotification = false;

        // Was a track specified to start playing?
        Intent launchIntent = getIntent();
        if (launchIntent != null)
        {
            // AutoPlayTrack is honoured only on a fresh launch, never after recreation.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = launchIntent.getBooleanExtra("fromNotification", false);
        }

        // Only start playing automatically on first launch and not when coming back from a notification
        autoPlayPending = (savedInstanceState == null) && !isFromNotification;

        // When the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the list, and an expand in progress shows the spinner.
        if (Audio622913_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio622913_track_types, R.array.Audio622913_track_files);
                refreshNeeded = (playlistExpandable);
            }
            if (Audio622913_PlaylistManager.isExpanding(this))
            {
                expandRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio622913_track_types, R.array.Audio622913_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // The maximum age is 86,400,000 ms, 24 hours, normally, and 0 when track info was
                // showing or pending.
                long maxAgeMilliseconds = (showingTrackInfo || trackInfoPending ? 0 : 86400000);
                loadPlaylist(maxAgeMilliseconds);
            }
            else
            {
                // Non-expandable lists are built locally from the resource arrays with the stored
                // modes and this class's name as id, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622913/playlist_32";
                expander = expander.addTracks(this,
                        R.array.Audio622913_track_files, R.array.Audio622913_track_titles,
                        R.array.Audio622913_track_descriptions, R.array.Audio622913_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adLayout);

        // Get the current screen orientation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (null != display)
        {
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Do nothing because we want to keep playing even if the user presses the Home button
    }

    /**
     * Reads the player type, binds AudioService unless already bound or requested, and registers
     * the three local receivers. onStop nulls them, so each start registers a fresh set.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // Get the player type from the podcast preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind the AudioService
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Follow broadcasts from AudioService so the GUI can be updated
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            {
                audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
                audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
                audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
                audioServiceFilter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
                audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null)
                {
                    broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
                }
            }
        }

        // Follow broadcasts from SetRingtoneService so the GUI can be updated
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Follow broadcasts from the PlaylistManager
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // Draws the controls from whatever is known now; a pending bind refreshes them again on
        // connect.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is saving or expanding, cancels
     * the cache pass, unbinds the player and unregisters the receivers. The view references are
     * cleared and the spinner collapsed.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        // Save the playlist
        if (playlistExpandable && !Audio622913_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the AudioService
        if (serviceBound || bindRequested)
        {
            // A bind still waiting to connect is also released, so the next onStart can bind
            // again.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Stop following broadcasts from the AudioService
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver= null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clear references to controls
        trackTitleView = null;
        seekBar = null;

        collapseRefreshAction();
    }

    /**
     * Cancels any info fetch, drops the service references, unbinds the cache service bound in
     * onCreate and stops the blinker before the superclass runs.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        unbindService(cacheConnection);
        cacheServiceBound = false;
        audioCacheService = null;

        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String
    getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio622913_activity_title);
    }

    @Override
    protected boolean
    getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String
            getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * A white swatch leaves the controls' background alone; the swatch's accent is applied in
     * every case. The accentColor parameter hides the field of the same name.
     */
    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int accentColor)
    {
        if (backgroundColor != Color.WHITE)
        {
            toolbarColor = backgroundColor;

            LinearLayout bottomControls = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomControls != null)
            {
                bottomControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * For expandable lists, an EXPANDED manager status triggers a fresh expand and SAVED a load
     * with a one-day maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Expand or reload the playlist depending on the manager's status
            AdHelper.refresh();

            PlaylistStatus status = Audio622913_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = 86400000;
                loadPlaylist(maxAgeMilliseconds);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Hands the list to the manager through its static holder before starting the SAVE request,
     * because the manager reads the list from there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.action.SAVE", null, this, Audio622913_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622913_playlist.json");
        Audio622913_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty base list with the current modes and this class's id and stores it in the
     * manager's holder. It then starts an EXPAND request with the resource array ids and asks the
     * manager to save afterwards. The spinner starts now and the EXPANDED or ERROR broadcast stops
     * it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622913.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622913_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622913/playlist_32";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist expandSourcePlaylist = expander.build();

        Audio622913_PlaylistManager.setCurrentPlaylist(expandSourcePlaylist);

        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622913_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622913_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622913_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622913_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622913_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        expandRefreshAction();
    }

    /**
     * Before Android 6 no settings grant exists, so writing is treated as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Shows the current playlist: the adapter is created once and reused, the saved scroll
     * position is restored, and a pending auto-play runs if the service is bound.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null)
        {
            // Create the adapter, passing it a reference to the playlist.
            adapter = new PlaylistAdapter(
                    Audio622913.this, Audio622913.this, Audio622913.this,
                    playlist, R.layout.audio_list_row_audio622913
            );
            recyclerView.setAdapter(adapter);
        }
        else
        {
            ((PlaylistAdapter) adapter).setPlaylist(playlist);
        }

        restoreListPosition();

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());

                // Same rule as on service connect: play only when stopped, or paused on another
                // list. For example a paused service on this list keeps its track and the request
                // is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingThisList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisList)) {
                    playTrack(0);
                }
            }
            // Cleared whenever the service is bound, whether or not anything was played.
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean
    isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean
    isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean
    isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Named preferences holding the shuffle and repeat modes, separate from getPreferences, which
     * holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(
                "com.mivorio.dev731714.app796862.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins; the playlist, service and SEQUENTIAL fallbacks apply only when
     * loadShuffleMode returns null, which happens only without preferences. Because the stored
     * lookup defaults to SEQUENTIAL, an unset preference gives SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null)
        {
            // Default to the playlist's mode
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same order as getShuffleMode, with OFF as the stored default and last fallback.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            // Default to the playlist's mode
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString(
                    BUNDLE_REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            // The stored text must be an exact RepeatMode constant name for valueOf.
            return Playlist.RepeatMode.valueOf(modeName);
        }

        return null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String modeName = prefs.getString(
                    BUNDLE_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            return Playlist.ShuffleMode.valueOf(modeName);
        }

        return null;
    }

    /**
     * Scrolls the list to the index saved by saveListPosition, or to 0 if none was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the list's
     * player state and current index.
     */
    private void saveListPosition()
    {
        if (layoutManager == null)
        {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", listIndex);

                if (playlist != null)
                {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * True only when the service is bound, a playlist exists and the service's list isSameAs it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Starts the refresh spinner, or records the request when the menu item does not exist yet so
     * onCreateOptionsMenu can start it.
     */
    private void expandRefreshAction()
    {
        if (refreshItem == null)
        {
            progressPending = true;
        }
        else
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        }
    }


    /**
     * Clears any deferred request even when no menu item exists.
     */
    private void collapseRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Redraws the bottom controls. With no service, or another list playing, everything resets to
     * 0:00 and no_track. Otherwise duration, position and title come from a prepared service, and
     * the seek listener is installed.
     */
    private void updateControls()
    {
        // If we have an audioService, update the controls. This could be called when
        // the service is bound if the track changes.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if ((audioService == null) || (!isPlayingThisPlaylist()))
            {
                // Not playing this playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking
                stopBlinking();

                // Refresh the list since the current track may have changed
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                boolean isPlaying = false;

                seekBar.setEnabled(true);

                isPlaying = (audioService.isPrepared());
                if (isPlaying)
                {
                    seekBar.setMax(audioService.getDuration());

                    // Set the track title
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String currentTimeString = "0:00";
                    // -1 marks an unknown position or duration, shown as 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(currentTimeString);

                    String totalTimeString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTimeString = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(totalTimeString);

                    // If it's playing, start tracking the position so it can be
                    // updated if the seek bar is showing.

                    if (audioService.isPlaying())
                    {
                        // A playing service starts the one-second progress updates, which repost
                        // themselves while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // No player engine yet
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only for this list's playback; the time text follows
                // the drag while the service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Update the play/pause button
                updatePlayPauseButtons(audioService.isPlaying());
            }

            return;
        }
    }

    /**
     * Updates the seek bar and current time from the service once a second, reposting itself while
     * the service reports it is playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            SeekBar tempSeekBar = seekBar;
            if (tempSeekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                // Keep the updates coming if it's playing
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Sets the current-time text, looking the view up once; the blinker uses the same view.
     */
    private void setCurrentTimeText(final String timeString)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeString);
        }

    }

    /**
     * The text is stored in statusText even when the view cannot be found, so the saved state and
     * the no_track checks still see it.
     */
    private void setTrackTitle(final String titleString)
    {
        statusText = titleString;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(titleString);
        }

    }

    /**
     * The pause button shows only when playing is true and this list is the one playing; for
     * example playing true while the service plays another list shows play.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Show the pause button only while this playlist is playing
        boolean controlsEnabled = false;
        if (playing)
        {
            controlsEnabled = isPlayingThisPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setVisibility(controlsEnabled ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setVisibility(controlsEnabled ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs only when the time view has been found, leaving it visible once the blinker stops.
     */
    private void stopBlinking()
    {
        if ((titleBlinker != null) && (currentTimeView != null))
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
}
