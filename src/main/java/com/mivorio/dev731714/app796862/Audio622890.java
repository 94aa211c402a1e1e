/*
 * Displays one fixed audio playlist and plays it through a bound AudioService, while a second
 * bound AudioCacheService tracks downloaded copies of tracks. The playlist is either built
 * straight from resource arrays or, when it needs expanding, comes from
 * Audio622890_PlaylistManager, which answers load, expand and save requests with local broadcasts.
 * The service connection and refreshAdapter share the autoplay flags, and whichever first has both
 * a playlist and a service plays the requested track once. AudioServiceReceiver mirrors playback
 * into the seek bar, title and buttons only while the service plays this list. Row context menus
 * lead to track info, sound settings, sharing and cache actions.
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
 * Listens to its own control buttons. Through the three this arguments given to PlaylistAdapter in
 * refreshAdapter, it also handles row clicks and row context menus, so row positions arrive here
 * as plain indexes into playlist.
 */
public class Audio622890 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // Preference name
    private static final String PREFERENCE_NAME = "com.mivorio.dev731714.app796862.AudioActivity";

    /**
     * Shared by every instance as a static field and consulted only by isParentReachable, with the
     * fixed "material" argument.
     */
    private static MivorioActivity.ActivityChecker themeChecker = new MivorioActivity.ActivityChecker();

    // Context menu groups
    private static final int CONTEXT_MENU_RINGTONE = 1;
    /**
     * Each group id also serves as the runtime permission request code in checkPermissionThenSet,
     * and onRequestPermissionsResult switches on the same values. The ringtone, notification and
     * alarm groups must therefore stay distinct from any request code the base class handles. The
     * menu item id, not the group, carries the track index.
     */
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_INFO = 6;
    /**
     * Groups 11 to 19 are dispatched in onContextItemSelected to the cache, download, play, pause,
     * stop, restart and purge actions.
     */
    private static final int CONTEXT_MENU_CACHE_AND_PLAY = 11;
    private static final int CONTEXT_MENU_CACHE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_CACHED = 14;
    private static final int CONTEXT_MENU_PLAY_STREAMED = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESTART = 18;
    private static final int CONTEXT_MENU_PURGE = 19;

    /**
     * Managed dialog ids for showDialog. Showing TRACK_PROGRESS_DIALOG is what starts a lookup,
     * because onPrepareDialog launches the task; the task's result then shows TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen. It lies outside the context menu group
     * values, so onActivityResult can tell this result apart.
     */
    private static final int RC_WRITE_SETTINGS = 50;

    // Track info dialog
    String trackInfoTitle;
    /**
     * The trackInfo strings are written together by setTrackInfo, read by onPrepareDialog and
     * carried across recreation through onSaveInstanceState and onCreate. An empty string hides
     * the matching dialog section.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the info dialog. It is captured from the live view in onSaveInstanceState
     * and reapplied after layout in onPrepareDialog, and showTrackInfo resets it to 0 for each new
     * result.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being looked up; non-null means a lookup is pending. It is saved as a
     * parcelable, and it is cleared by showTrackInfo, by cancelling the progress dialog and in
     * onDestroy.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Url of the last live stream whose lookup gave null or the empty result. isNewHtml compares
     * against it, so the same stream is not queried again and shows title-only info instead. It is
     * written inside the StreamInfoTask callback and survives recreation through the saved state.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * True while the info dialog should be visible. The OK button and cancelling both clear it,
     * and onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;

    // Pending selection (for permissions)
    private int pendingRequestCode = -1;
    /**
     * Together with pendingRequestCode, keeps the chosen menu group and track index while
     * permission dialogs or the system settings screen are open. A value of -1 in either means
     * nothing is pending, and every path that finishes or abandons an attempt puts both back to
     * -1.
     */
    private int pendingIndex = -1;

    // Members
    int defaultTextId = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The list shown by the adapter. It is replaced wholesale when the playlist manager reports a
     * loaded or expanded list, and after onServiceConnected it may be the very instance the
     * service plays from.
     */
    private Playlist playlist;
    /**
     * One toast is reused, so repeated mode toggles replace the visible text instead of queuing
     * several toasts.
     */
    private Toast toast = null;
    /**
     * accentColor colours the transport buttons, title, times and active mode indicators, and
     * tintColor colours inactive mode indicators. Both are overwritten by applyTheme, which
     * onCreate calls with -1.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and
     * several places compare it with the no_track string to decide whether the title needs
     * replacing.
     */
    private String statusText;
    private int toolbarColor;

    // Service binding
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStart binds only when both are false, so a bind in flight is not
     * repeated, and onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean serviceBinding = false;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession trackLoader;
    /**
     * Cancelled and dropped in onStop; the task's activity field must be set before it runs.
     */
    private CacheSyncTask cacheTask;

    // Components
    protected RecyclerView playlistView;
    /**
     * Used to read the first fully visible row in saveListIndex and to scroll back to it in
     * restoreListIndex.
     */
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;

    /**
     * True when the track type array requires the playlist manager to expand the playlist. It
     * decides between loading and building directly in onCreate, enables the save in onStop and
     * the reload in onRestart, and is carried across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch that did not come from a notification. It asks for track 0 to be
     * played once a playlist and the service are both present.
     */
    private boolean autoPlayPending;
    private boolean retaining;

    // Menu item to show progress indicator
    private MenuItem refreshMenuItem;
    /**
     * refreshStarted records that showRefresh ran before the refresh menu item existed, so
     * onCreateOptionsMenu can expand the item later. refreshNeeded decides whether the refresh
     * item stays in the menu at all, and both are saved with the instance state.
     */
    private boolean refreshStarted;
    private boolean refreshNeeded;

    // Custom menu stuff
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate both the entries added in onCreateItemContextMenu and the handlers in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;

    // UI elements
    private SeekBar seekBar;
    /**
     * Views are looked up lazily and cached. onStop clears titleView and seekBar so they are found
     * again, and playTrack clears titleView to force updateSeekBar to refresh the title text.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Toggled on each blink tick; it starts false, so the first tick hides the current time.
     */
    private boolean blinkVisible = false;

    // UI events
    private final Handler handler = new Handler();

    // Rotation
    private int rotation = -1;

    // Playlist configuration
    private int autoPlayTrack = -1;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while its receiver is registered: onStart creates
     * and registers it, and onStop unregisters and clears it.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * On connection, takes the service, shows its state, reconciles the two playlists and performs
     * any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // The service reference is taken through the binder's serviceRef. Its get() can yield
            // null, which is why the following steps test audioService before use.
            audioService = (AudioService)((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Called first, so a track already playing from this list shows at once; for any other
            // list it shows the no_track state.
            updateSeekBar();

            // The current time blinks while the service is paused on this activity's playlist.
            if (audioService != null && isPlayingCurrent()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTitleBlink();
            }

            // Set the playlist if the service has one.
            if (playlist != null && audioService != null) {
                // There are three cases. If the service has a non-empty list that isSameAs this
                // one, the activity adopts the service's instance so both share index and state.
                // If the service has no list or an empty one, it is handed this playlist. If it
                // has another non-empty list, that list is left alone.
                Playlist list = audioService.getPlaylist();
                if (list != null && list.size() != 0) {
                    if (playlist.isSameAs(list)) {
                        playlist = list;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(list);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Autoplay is allowed only when the service is stopped, or paused on a different
                // playlist. Example: returning while the service is paused on this same list gives
                // false, so nothing restarts, but the flags below are still cleared.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                // An explicit autoPlayTrack from the launching intent takes precedence over the
                // pending play of track 0. Both paths clear their flags whether or not playback
                // started, so autoplay is attempted at most once.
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

            // The mode indicators can fall back to the service for their values, so they are
            // refreshed now that it is connected.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // cacheBound and audioCacheService become usable here. Until then, context menu cache
            // actions fall back to startService intents and isCachedFilePresent returns false.
            audioCacheService = (AudioCacheService)((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // The shared audio_cache.dat is selected before mergeAndDelete is given this
            // activity's own cache file, so whatever is merged goes into the selected cache.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622890_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the current time between visible and invisible. startTitleBlink
            // starts the timer, and resetTitleBlink stops it and leaves the view visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time once and, while the service is playing, posts itself
     * again after 1000 ms. The loop ends when playback stops, when the service reference is null,
     * or when onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int position = audioService.getPosition();
            // A position of -1 means the service has none, and 0:00 is shown.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * True only when the service's playlist isSameAs this activity's. The receivers, seeking, the
     * transport buttons and autoplay all use it to ignore playback that belongs to another list.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as -1, are ignored before anything is played.
        if (index < 0) return;

        playTrack(index);

        // Analytics event
        String type = getEventType();
        String label = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {

        // An out-of-range index yields no menu entries at all. Each entry uses the track index as
        // its item id, which onContextItemSelected reads back with getItemId.
        if (playlist == null || !playlist.isValidIndex(index)) return;

        AudioItem item = playlist.getItem(index);
        // A missing item gets the generic title and no info entry, while the other entries are
        // still added.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(CONTEXT_MENU_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // The ringtone entry needs a phone radio as reported by hasPhoneService; the notification
        // and alarm entries do not.
        if (ringtoneMenuEnabled && hasPhoneService())
            menu.add(CONTEXT_MENU_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

        if (Audio622890.this.notificationMenuEnabled)
            menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

        if (alarmMenuEnabled)
            menu.add(CONTEXT_MENU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

        if (shareMenuEnabled)
            menu.add(CONTEXT_MENU_SHARE, index, 0, R.string.audio_context_menu_share);
    }

    /**
     * Stream details are shown only for a non-null TrackInfo2 that is not the empty one. Example:
     * item title "Morning Mix" and song title "Live Set" give "Morning Mix", two line separators
     * and "Live Set", while an empty song title gives "Morning Mix" alone. The status text lists
     * online or offline from track.status, then current and unique listeners, peak listeners,
     * maximum listeners and bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 track, TrackInfo tags) {
        String shoutcast;
        // TrackInfo2.empty() is compared by identity and treated like null: no stream details are
        // shown.
        if (track != null && track != TrackInfo2.empty()) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = track.getSongTitle().length() > 0
                    ? item.title + sep + sep + track.getSongTitle() : item.title;

            shoutcast =
                    getString(track.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + sep +
                    getString(R.string.metadata_current_listeners,
                            track.currentListeners, track.uniqueListeners) + sep +
                    getString(R.string.metadata_peak_listeners, track.peakListeners) + sep +
                    getString(R.string.metadata_max_listeners, track.maxListeners) + sep +
                    getString(R.string.metadata_bitrate, track.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year come from the tags of an asset or a file; without tags they are
        // blank, so their rows are hidden in onPrepareDialog.
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoYear = tags != null ? tags.year : "";
        // The description always comes from the playlist item itself, whatever the lookup
        // returned.
        trackInfoDescription = item.description;
    }

    /**
     * Called from task callbacks and from the asset error path. It first clears currentTask and
     * trackInfoItem, so the lookup no longer counts as pending, then posts the rest through the
     * handler so the dialog work runs on the main thread. Inside, the progress dialog is removed,
     * and the fields are set and showingTrackInfo raised before showDialog, because
     * onPrepareDialog reads them when the info dialog appears.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 track, final TrackInfo tags) {
        currentTask = null;
        trackInfoItem = null;
        if (handler == null) return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(TRACK_PROGRESS_DIALOG);
                setTrackInfo(item, track, tags);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG);
                isNewHtml(item.url);
            }
        });
    }

    /**
     * Returns false for a null url and for the url stored in lastBadHtml. Example: after a stream
     * at some url gave an empty result, that same url returns false, and onPrepareDialog shows
     * title-only info without a new request.
     */
    private boolean isNewHtml(String pageUrl) {
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    /**
     * Managed dialogs are created once per id and reused. The info dialog's view is inflated once
     * into trackInfoView and refilled by onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        switch (id) {

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(Audio622890.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag here stops onSaveInstanceState from recording
                                // the dialog as showing.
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

            case TRACK_PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(Audio622890.this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup, drops the pending item and removes the dialog, so
                // the next showDialog creates a fresh progress dialog and onPrepareDialog starts a
                // new task. When no task is set, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // Only the info dialog is filled here, and only while the shown flag is set and the view
        // is inflated; the progress dialog branch below starts the lookup.
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            TextView value = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (value != null)
                value.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Artist, album, year, stream status and description follow one pattern. Heading,
            // divider line and value are made visible together when the text is non-empty, and all
            // three are set to GONE otherwise, so no empty heading appears. Each view is checked
            // for null on its own.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            value = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line  != null) line.setVisibility(View.VISIBLE);
                if (value  != null) {
                    value.setText(trackInfoArtist);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (value  != null) value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            value = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoAlbum);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading  != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            value = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoYear);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading  != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            // The stream status text is non-empty only for live streams that returned details, as
            // built by setTrackInfo.
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoShoutcast);
                    value.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading  != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            value = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading  != null) heading.setVisibility(View.VISIBLE);
                if (line != null) line.setVisibility(View.VISIBLE);
                if (value != null) {
                    value.setText(trackInfoDescription);
                    value.setVisibility(View.VISIBLE);
                    // The scroll offset is applied in a posted runnable, after layout with the new
                    // text, because a ScrollView limits scrollTo to its current content height.
                    // The offset is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });

                    }
                }
            }
            else {
                if (heading  != null) heading.setVisibility(View.GONE);
                if (line != null) line.setVisibility(View.GONE);
                if (value != null) value.setVisibility(View.GONE);
            }
        }
        else if (id == TRACK_PROGRESS_DIALOG) {

            // A null item means there is nothing to look up. The removal is posted rather than
            // done inside this callback.
            final AudioItem item = trackInfoItem;
            if (item == null) {
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(TRACK_PROGRESS_DIALOG);
                    }
                });
                return;
            }

            // Live streams get their info from the stream server
            if (item.trackType.isLiveStream()) {
                // Live streams are queried from the stream url through StreamInfoTask, unless that
                // url already gave nothing last time. A null or empty result marks the url in
                // lastBadHtml before the dialog is shown, so the next request for it skips the
                // network.
                if (isNewHtml(item.url)) {
                    trackInfoItem = item;
                    StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                        @Override
                        public void onResult(TrackInfo2 track) {
                            if (track == null || track == TrackInfo2.empty())
                                lastBadHtml = item.url;
                            showTrackInfo(item, track, null);
                        }

                        // A failure reaches onResult as null
                        @Override
                        public void onError(String html, int code) {
                        }
                    };

                    StreamInfoTask task = new StreamInfoTask(callback);
                    currentTask = task;
                    task.execute(new String[]{item.url});
                    return;
                }
                // A known-bad stream shows the title and description only.
                showTrackInfo(item, TrackInfo2.empty(), null);
                return;
            }

            // Files and assets deliver tags through TrackInfoCallback. The empty TrackInfo2 passed
            // with them keeps the stream status section hidden.
            trackInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
                @Override
                public void onTrackInfo(TrackInfo tags) {
                    showTrackInfo(item, TrackInfo2.empty(), tags);
                }
            };

            // Assets are read locally
            if (item.isAsset()) {
                // The asset path is the playlist folder, a slash and the item url. Example: folder
                // "Audio622890/playlist_12" and url "intro.mp3" give
                // "Audio622890/playlist_12/intro.mp3", while a null or empty folder leaves the url
                // unchanged. Without a playlist, the same folder as in onCreate is assumed.
                AssetInfoTask task = new AssetInfoTask(callback);
                currentTask = task;
                try {
                    String fileName = item.url;
                    String folder = playlist != null ? playlist.folder : "Audio622890/playlist_12";
                    if (folder != null && !"".equals(folder))
                        fileName = folder + "/" + fileName;
                    task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                } catch (IOException e) {
                    // When the asset cannot be opened, the pending state is cleared and the info
                    // is shown without tags, so the progress dialog does not stay open.
                    e.printStackTrace();
                    currentTask = null;
                    trackInfoItem = null;
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    });
                }
                return;
            }

            // Any other item is read from its url by UrlInfoTask, which reports tags through the
            // same callback.
            UrlInfoTask task = new UrlInfoTask(callback);
            currentTask = task;
            task.execute(new String[]{item.url});
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed "material" argument.
        return themeChecker.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622890_activity_title);
    }

    /**
     * Returns the class names from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts. Any other value
     * throws IllegalArgumentException, and setRingtone only passes these three.
     */
    private String getRingtoneTypeName(int type) {
        int id = 0;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED
                .equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 (M) the check always passes. From M on, it asks Settings.System.canWrite, and
     * a false result sends the user to the write-settings screen first.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Defaults to true when no TelephonyManager is available, so only a reported phone type of
     * NONE counts as having no phone.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephoneManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager != null)
            hasService = telephoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasService;
    }

    /**
     * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
     * checks whether a file exists at the path the cache service gives for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * The second argument is the track index, stored in pendingIndex. Without the storage write
     * permission, the method either shows the rationale dialog, whose OK button requests the
     * permission with pendingRequestCode, or requests it directly; either way it returns with the
     * pending values kept for onRequestPermissionsResult. With the permission granted, it calls
     * setRingtone at once for the matching type and clears the pending values.
     */
    private void checkPermissionThenSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingIndex = type;
        int hasWriteExternalStoragePermission =
                ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                // One listener serves both buttons: OK requests the permission, while Cancel and
                // any other button drop the pending request.
                DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio622890.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                showConfirmDialog(message, handler, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // A request code other than the three sound groups does nothing here, but the pending
        // values are still cleared below.
        switch (requestCode) {
            case CONTEXT_MENU_ALARM_SOUND:
                setRingtone(type, RingtoneManager.TYPE_ALARM);
                break;

            case CONTEXT_MENU_RINGTONE:
                setRingtone(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                setRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Checks run in order, and each failure shows a long toast and stops. External storage must be
     * mounted, a playlist must exist, the index must name an item, the item must not be a live
     * stream, and a ringtone needs a phone radio. The work itself goes to SetRingtoneService with
     * the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        // Sanity check - we are reading from external storage
        if (!isExternalStorageMounted()) {
            Toast.makeText(Audio622890.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(Audio622890.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(Audio622890.this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (item.trackType.isLiveStream()) {
            Toast.makeText(Audio622890.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds are allowed on devices without a phone radio.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Audio622890.this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(Audio622890.this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * One listener handles both buttons and must switch on the button id. Dismissing the dialog
     * with back or an outside touch calls onCancel instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(Audio622890.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    // Applies the toolbar colours to the music controls
    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 leaves the control bar colour unchanged. The text colour goes to
        // applyTheme, where -1 means take it from the theme.
        if (background != -1) {
            toolbarColor = background;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyTheme(text);
    }

    /**
     * With text -1, the accent colour becomes the toolbar theme's text colour; if the
     * toolbar_theme attribute does not resolve, accentColor keeps its previous value. tintColor
     * starts equal to accentColor and becomes the theme's secondary text colour, derived from it,
     * when the theme resolves. Every view lookup may return null, so each is checked before use.
     */
    private void applyTheme(int text) {
        if (text == -1) {
            int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0) {
                text = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbar_theme));
                accentColor = text;
            }
        } else
            accentColor = text;
        tintColor = accentColor;

        int toolbar_theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbar_theme),
                    accentColor);
        }

        ImageView imageView;

        imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView status = (TextView)findViewById(R.id.track_title);
        if (status != null)
            status.setTextColor(accentColor);

        status = (TextView)findViewById(R.id.time_current);
        if (status != null)
            status.setTextColor(accentColor);

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        // The shuffle and repeat indicators start with tintColor; updateShuffleIndicator and
        // updateRepeatIndicator recolour them by mode afterwards.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        status = (TextView)findViewById(R.id.time_total);
        if (status != null)
            status.setTextColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The expander carries only folder, modes, load mode and id, with no tracks; the track
     * resource ids travel in the intent instead. The built list is placed in the manager's static
     * slot before startService. The manager replies with PLAYLIST_EXPANDED or ERROR, and
     * showRefresh starts the progress indicator that hideRefresh ends on either reply.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio622890_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622890/playlist_12";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The id is the class name, the same id the directly built playlist gets in onCreate.
        expander.id = getClass().getName();

        Playlist list = expander.build();
        Audio622890_PlaylistManager.setLoadedPlaylist(list);

        int resId = R.array.Audio622890_track_files;
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", resId);

        resId = R.array.Audio622890_track_titles;
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", resId);

        resId = R.array.Audio622890_track_descriptions;
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", resId);

        resId = R.array.Audio622890_track_types;
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", resId);

        String filename = "Audio622890_playlist.json";
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);

        // This flag asks the manager to save after expanding. The PLAYLIST_EXPANDED handler,
        // unlike the PLAYLIST_LOADED one, does not call savePlaylist.
        boolean saveAfter = true;
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", saveAfter);

        startService(intent);
        showRefresh();
    }

    /**
     * Asks the manager to read the JSON file, passing the maximum age in milliseconds. The answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, on which the receiver falls back to
     * expandPlaylist.
     */
    private void loadPlaylist(long milliseconds) {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.action.LOAD",
                null, this, Audio622890_PlaylistManager.class);

        String filename = "Audio622890_playlist.json";
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);

        startService(intent);
    }

    /**
     * The current playlist is placed in the manager's static slot before startService, because the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.action.SAVE",
                null, this, Audio622890_PlaylistManager.class);

        String filename = "Audio622890_playlist.json";
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", filename);

        Audio622890_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then scrolls
     * to the saved row. If the service is connected, it applies the same autoplay rule as
     * onServiceConnected: an explicit autoPlayTrack is played when the service is stopped or
     * paused on another list; otherwise track 0 is played if autoPlayPending is set. Without a
     * service, the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {

        if (playlistView == null) return;

        if (playlistView.getAdapter() == null)
            playlistView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist,
                            R.layout.audio_list_row_audio622890));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListIndex();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {

                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (!autoPlayPending)
                return;
            else {

                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused() && !isSame) {

                    playTrack(0);
                }
            }

            // Reached after either branch, so a requested track also cancels the pending play of
            // track 0.
            autoPlayPending = false;
        }
    }

    // Hands the loaded playlist to the audio service, keeping the track it plays current
    private void syncServicePlaylist(Playlist list) {
        // Callers assign the loaded list to playlist first, so list and playlist are the same
        // object here. If the service has no playlist, the list is handed over directly. If the
        // service's list neither matches nor isSameAs the new list, the service is left alone.
        // Otherwise the track the service is on is made current in the new list, and the service's
        // playback state is copied before the service receives the list with start position 0.
        if (audioService == null || list == null)
            return;

        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.checkConsistency();

            if (!current.matches((Object)playlist)) {
                if (!current.isSameAs(list))
                    return;

                // The old list's index is kept when its item is the service's current item.
                // Otherwise that item is searched for in the new list, first with indexOf and then
                // by url. Example: if the old index no longer points at the playing item and that
                // item sits at index 5 of the new list, indexOf gives 5. An index that stays -1 or
                // invalid leaves the new list's index unchanged.
                int index = current.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = list.indexOf(item);
                        if (index == -1)
                            index = list.indexOfUri(item.url);
                    } else
                        index = -1;
                }

                if (list.isValidIndex(index))
                    list.setCurrentIndex(index);
            }
            list.playerState = audioService.getState();
        }
        audioService.setPlaylist(list);
        audioService.startPosition = 0;
    }

    /**
     * Holds PLAYLIST_MODE and REPEAT_MODE under PREFERENCE_NAME; the list position is stored
     * separately, in getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // getSavedShuffleMode defaults to SEQUENTIAL whenever preferences exist. The fallbacks to
        // the playlist, then the service, then SEQUENTIAL therefore apply only when getPrefs
        // returns null.
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode: the stored value, defaulting to OFF, wins whenever
        // preferences exist.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String shuffleString = preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            // The stored string must be a ShuffleMode constant name; Enum.valueOf throws
            // IllegalArgumentException for any other text.
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleString);
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String repeatString = preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            // The same rule holds for RepeatMode names.
            repeatMode = Playlist.RepeatMode.valueOf(repeatString);
        }
        return repeatMode;
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * SHUFFLE uses the accent colour and keeps the current drawable. SEQUENTIAL uses the tint
     * colour with the shuffle drawable, and any other value sets the drawable and tint, then
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffle) {
        ImageButton image = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (image == null)
            return;

        int color;
        switch (shuffle) {
            case SHUFFLE:
                color = accentColor;
                break;
            case SEQUENTIAL:
                color = tintColor;
                image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                break;
            default:
                image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies the mode to both the activity's list and the service's list, shuffling where needed.
     * It then updates the indicator, stores the mode and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText) {
        // Read before any change, because after onServiceConnected adopted it, the service's list
        // may be the same object as playlist.
        Playlist list = (audioService != null) ? audioService.getPlaylist() : null;

        if (playlist != null) {
            playlist.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list is shuffled only when hasSameOrder reports it differs from the
        // activity's list; the mode is set on it in every case.
        if (list != null) {
            list.shuffleMode = shuffle;
            if (shuffle == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !list.hasSameOrder(playlist)))
                list.shuffle();
        }

        updateShuffleIndicator(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffle.name());
                // commit returns after the write. getShuffleMode reads this value first, so from
                // now on it decides the indicators and menu checks.
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF uses the tint colour and the repeat icon, ONE_TRACK the accent colour and the repeat-one
     * icon, and ALL_TRACKS the accent colour and the repeat icon. The filter applied after the
     * switch sets the final colour, and any other value gets the repeat icon in the tint colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeat) {
        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image == null)
            return;

        int color;
        switch (repeat) {
            case OFF:
                color = tintColor;
                image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                color = accentColor;
                image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                color = accentColor;
                image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                break;
            default:
                image.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }

        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Unlike shuffle, the service receives the repeat mode through setRepeatMode rather than
     * through its playlist. The activity's list, the indicator and the stored preference follow,
     * then the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText) {
        if (audioService != null)
            audioService.setRepeatMode(repeat);

        if (playlist != null)
            playlist.repeatMode = repeat;

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * The share item is forced into the action bar with its icon when shareActionVisible is set,
     * and removed otherwise. The refresh item stays only while refreshNeeded is set; if
     * showRefresh ran before this menu existed, refreshStarted is true and the progress view is
     * expanded now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareActionVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshStarted)
                showRefresh();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Checks the submenu entries that match the current modes, read through getShuffleMode and
     * getRepeatMode so the stored preference decides. Any shuffle mode other than SEQUENTIAL
     * checks the on entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            int id = 0;
            SubMenu repeatMenu = shuffle.getSubMenu();
            if (repeatMenu != null) {
                MenuItem repeatSelect;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    id = R.id.shuffle_mode_off;
                else
                    id = R.id.shuffle_mode_on;
                repeatSelect = repeatMenu.findItem(id);
                if (repeatSelect != null) repeatSelect.setChecked(true);
            }
        }

        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode besides ONE_TRACK and ALL_TRACKS checks the off entry.
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                repeat = repeatMenu.findItem(id);
                if (repeat != null) repeat.setChecked(true);
            }

        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries count as handled only when a playlist exists. Shuffle entries change the
        // mode but leave handled false, so super.onOptionsItemSelected is called for them as well.
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                gotoCurrentTrack();
                handled = true;
                break;

            case R.id.refresh:
                refreshTracks();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;

            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;

            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;

            case R.id.share:
                shareCurrentTrack();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                stop();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the no_current_track message as a long toast.
     */
    void gotoCurrentTrack() {

        Context context = this;
        Toast.makeText(context, R.string.no_current_track, Toast.LENGTH_LONG).show();
    }

    /**
     * With a prepared service, the text is listening_to around the now-playing text, unless that
     * text is the no_track string, followed by a space and the url for remote items. Without one,
     * it is built from the playlist's current item by getListeningText. Example: now-playing
     * "Song" on a remote item gives the listening_to text for "Song", a space and the url. An
     * empty result becomes listening_to with the app name.
     */
    void shareCurrentTrack() {

        Context context = Audio622890.this;

        String text;
        if (audioService != null && audioService.isPrepared()) {
            text = "";
            String trackName = audioService.getNowPlayingText();
            if (trackName != null && trackName.length() > 0) {
                if (!trackName.equals(getString(R.string.no_track)))
                    text = getString(R.string.listening_to, trackName);
            }

            AudioItem item = audioService.getCurrentItem();
            if (item != null && item.isRemote()) {
                if (text.length() > 0) text = text + " ";
                text += item.url;
            }
        } else {
            text = playlist != null && playlist.getCurrentIndex() != -1
                    ? getListeningText(playlist.getCurrentItem())
                    : "";
        }

        if (text.length() == 0) {
            text = getString(R.string.listening_to, AppInfo.getAppName(context, defaultTextId));
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(share);
    }

    /**
     * Title "Song", album "Album" and artist "Band" give "Song (Album, Band)". Remote items add a
     * space and the uri. With no title the uri is used. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                // The third detail is item.year. Example: title "Song", no album, artist "Band"
                // and year "1999" give "Song (Band, 1999)", while a title alone stays "Song".
                String shoutcastStream = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasStream = shoutcastStream != null
                        && shoutcastStream.length() > 0;

                if (hasAlbum || hasArtist || hasStream) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details += album;
                        if (hasArtist)
                            details += ", " + artist;
                        if (hasStream)
                            details += ", " + shoutcastStream;
                    } else if (hasArtist) {
                        details += artist;
                        if (hasStream)
                            details += ", " + shoutcastStream;
                    } else
                        details += shoutcastStream;

                    title = details + ")";
                }

                // Remote items get a space and the url appended; the title is non-empty at this
                // point, so the space is always added.
                if (item.isRemote())
                    text = (title.length() > 0 ? title + " " : title) + item.url;
                else
                    text = title;
            } else if (item.url != null && item.url.length() > 0) {
                text = item.url;
            }
        }
        // An empty result is returned as is, so callers can substitute the app name.
        return text.length() > 0 ? getString(R.string.listening_to, text) : text;
    }

    /**
     * Sends the service's stop action to the service class; nothing happens before the service is
     * connected.
     */
    void stop() {
        if (audioService != null)
            startService(new Intent(audioService.getStopAction(),
                    null, Audio622890.this, audioService.getClass()));
    }

    /**
     * The visible row is saved before expanding, because refreshAdapter, run when the expanded
     * list arrives, scrolls back to the saved row.
     */
    void refreshTracks() {
        saveListIndex();
        expandPlaylist();

        String type = getEventType();
        String label = getActivityTitleForAnalytics();
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text == null || text.length() <= 0)
            return;

        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view cannot be found, so the saved state and the
        // no_track comparisons still see the latest title.
        statusText = title;
        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {

        // The pause button shows only while playing and while the service's list is this one;
        // otherwise the play button shows.
        isPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private void restoreListIndex() {
        // Reads the per-activity preferences, not those from getPrefs; with nothing saved, the
        // list scrolls to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(position);
        }
    }

    private void saveListIndex() {
        if (layoutManager == null)
            return;

        // NO_POSITION, returned when no row is completely visible, is stored as row 0. When a
        // playlist exists, the player state name and current track index are stored alongside the
        // row.
        int top = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (top == RecyclerView.NO_POSITION)
            top = 0;

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", top);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * The activity's list is first made current at the index, and then the track is read through
     * the adapter; with no track or no service, nothing is played. The play intent carries
     * TRACK_INDEX and goes through startService, and titleView is cleared so updateSeekBar
     * re-reads the now-playing text. If the service is not bound, the same intent is used to bind,
     * and the seek bar update waits for onServiceConnected.
     */
    private void playTrack(int index) {
        // Make sure playlist is current
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = adapter != null
                ? (AudioItem)adapter.getItem(index) : null;
        if (track == null || audioService == null)
            return;

        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);

        startService(intent);
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        updateSeekBar();
    }

    /**
     * seekBar is looked up anew on each call, because onStop clears it. Without a service, or when
     * the service plays another list, the bar is disabled and zeroed, both times read 0:00, the
     * title becomes no_track and the rows are refreshed. Otherwise a prepared service sets the
     * maximum to its duration and fills both times, and a playing one starts progressUpdater.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        if (audioService == null || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetTitleBlink();

            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();

            return;
        }

        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the cached view was cleared, as by playTrack or
            // onStop, or when no title or the no_track text is shown. An error message set by the
            // receiver is therefore not overwritten on every update.
            if (titleView == null || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            String text;
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormatter.format(position);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTime(text);

            // A duration of -1 shows 0:00 as the total time.
            position = audioService.getDuration();
            if (position != -1)
                text = TimeFormatter.format(position);
            else
                text = "0:00";
            setTotalTime(text);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags seek; progress set by the receivers and by progressUpdater
                // arrives with fromUser false and is ignored. The service seeks only while it
                // plays this list; otherwise only the time label moves.
                if (!fromUser) return;
                if (audioService != null) {

                    // Set the position, or just save it
                    if (isPlayingCurrent())
                        audioService.seekTo(progress);

                    setCurrentTime(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The buttons are set from the service state last, after the bar has been set up.
        updatePlayPauseButtons((audioService != null) && audioService.isPlaying());
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventType() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen. If writing is now allowed and a request is pending,
        // the storage permission step continues with the saved group and index; otherwise the
        // pending request is dropped. Other request codes go only to super.
        if (requestCode == RC_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1)
                    checkPermissionThenSet(pendingRequestCode, pendingIndex);
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stores the group and index, then asks for confirmation. OK opens the system write-settings
     * screen for this package with RC_WRITE_SETTINGS, and onActivityResult continues from there.
     * Cancel, any other button or dismissing drops the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(settingsIntent, RC_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        showConfirmDialog(message, handler, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes here are the sound menu groups that checkPermissionThenSet passed to
        // requestPermissions. An empty grant array, which Android delivers when the request is
        // interrupted, does nothing, and so does a denial. The pending values are cleared for
        // every code, including those passed to super.
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingIndex = -1;
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions and unregistered in
     * onStop.
     */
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
     * Collapses the progress action view if the menu item exists, and clears refreshStarted so a
     * recreated menu does not expand it again.
     */
    private void hideRefresh() {

        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshStarted = false;
    }

    private void showRefresh() {

        if (refreshMenuItem != null)
            MenuItemCompat.expandActionView(refreshMenuItem);
        // The flag stays true only when the menu item does not exist yet, so onCreateOptionsMenu
        // expands it when the menu is built. With the item present, it is expanded at once and the
        // flag is false.
        refreshStarted = refreshMenuItem == null;
    }

    private void startTitleBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Receives the playlist manager's answers to load, expand and save requests, plus its errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrent;

            if ("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one: true when the service has no list or plays this activity's list.
                isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                // The stored modes are read before the loaded list replaces playlist and are then
                // applied to it, so they override whatever modes the file held.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio622890_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    // The loaded list is written back through savePlaylist with the modes just
                    // applied.
                    savePlaylist();

                    // When isCurrent holds, the service receives the new list again after
                    // syncServicePlaylist, with startPosition 0.
                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingCurrent()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved list, the playlist is expanded from the resource arrays,
                // which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that no save is requested and the seek bar
                // and blink are not updated. The refresh progress ends in every case, even when no
                // list is available.
                isCurrent = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist list = Audio622890_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateModeIndicators();

                    if (isCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                hideRefresh();
            }
            else if ("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, or valueOf throws; only
                // ERROR_EXPANDING ends the refresh progress.
                String status = intent
                        .getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefresh();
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
     * Reacts to the audio service's broadcasts, all of which pass through isPlayingCurrent first,
     * so playback of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlayingCurrent()) return;

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent
                        .getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    // Preparing already shows the pause button, resets the position and time, and
                    // puts the now-playing text in the title.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    // Stopped zeroes the bar, shows the play button and blanks the title unless it
                    // already reads no_track. seekBar is looked up again because onStop may have
                    // cleared it.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }

                // Make sure status indicator is updated
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                // Position updates are dropped while seekBar is null, for example after onStop.
                if (seekBar != null) {
                    position = intent.getIntExtra(
                            "com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty one is blanked while the service is
                // stopped and the title does not read no_track, matching the Stopped handling
                // above.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                // Service errors are shown in place of the track title.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    private void resetTitleBlink() {
        // Does nothing until the current time view has been found. Otherwise it stops the timer
        // and leaves the time visible, whichever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and both services
         * through it.
         */
        Audio622890 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {

            Playlist playlist = activity.playlist;
            boolean didAnything = false;
            if (playlist == null || activity.audioCacheService == null)
                return didAnything;

            // Both checks are read once per run and applied to every item.
            boolean online = NetworkState.isStorageAvailable();
            boolean wifi = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
                // Items are compared with the service's current item only when the service plays
                // this list; otherwise playingItem is AudioItem.empty().
                boolean forPlayer = activity.playlist.isSameAs(
                        activity.audioService.getPlaylist());
                AudioItem playingItem = forPlayer
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item == null) continue;

                    String uri = item.url;
                    boolean isCurrent = item.isSameAs(playingItem);
                    // Only items the cache service knows are reconciled; the cached flag and the
                    // DOWNLOADED state are checked against the file on disk first.
                    if (activity.audioCacheService.hasItem(uri)) {
                        CacheItem ci =
                                activity.audioCacheService.getCacheItem(uri);
                        // Unreadable storage alone clears the cached flag, even when the file is still
                        // on disk.
                        if (ci.cached) {
                            if (!(online && activity.isCachedFilePresent(ci.fileName))) {
                                activity.audioCacheService.setItemFlag(uri, false);
                                didAnything = true;
                            }
                        } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                            if (online && activity.isCachedFilePresent(ci.fileName))
                                activity.audioCacheService.setItemFlag(uri, true);
                            else
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                            didAnything = true;
                        }
                        // state holds the value read before the updates above, so an item reset
                        // from DOWNLOADED to NONE in this pass is neither queued nor stopped here.
                        CacheItem.CacheState state = ci.state;
                        // Queued items start downloading only when isDownloadAllowed holds and the
                        // item is downloadable and not a live stream. A PLAYING or STREAMING item
                        // that is not the service's current one is set to STOPPED.
                        if (wifi && state == CacheItem.CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                activity.audioCacheService.downloadFile(item.url);
                            }
                        } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                && (!forPlayer || !isCurrent)) {
                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                            didAnything = true;
                        }
                    }

                    // The item the service is on gets STREAMING or PLAYING while playing and
                    // PAUSED while paused, whether or not the cache service already had an entry
                    // for it.
                    if (forPlayer && isCurrent) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming())
                                activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(
                                        uri, CacheItem.CacheState.PLAYING);
                            didAnything = true;
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(
                                    uri, CacheItem.CacheState.PAUSED);
                            didAnything = true;
                        }
                    }
                }
                return didAnything;
            }

            // Without the audio service only the cached files are checked
            int count = activity.playlist.size();
            // Without the audio service, only the cached flags are checked against the files, and
            // playback states are left as they are.
            for (int i = 0; i < count && !isCancelled(); i++) {
                AudioItem item = activity.playlist.getItem(i);
                if (item == null) continue;

                String uri = item.url;
                if (!activity.audioCacheService.hasItem(uri))
                    continue;

                CacheItem ci = activity.audioCacheService.getCacheItem(uri);
                if (ci.cached) {
                    if (online && activity.isCachedFilePresent(ci.fileName))
                        continue;
                    activity.audioCacheService.setItemFlag(uri, false);
                }
                else {
                    if (ci.state != CacheItem.CacheState.DOWNLOADED)
                        continue;
                    if (online && activity.isCachedFilePresent(ci.fileName))
                        activity.audioCacheService.setItemFlag(uri, true);
                    else
                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                }
                didAnything = true;
            }

            return didAnything;
        }

        @Override
        protected void onPostExecute(Object result) {

            // The result is always the Boolean from doInBackground; a cancelled task skips the row
            // refresh.
            Boolean didAnything = (Boolean)result;
            if (isCancelled()) return;

            if (didAnything && activity.playlistView != null) {

                // Make sure status indicator is updated
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and -1 goes to super
     * unchanged. Most groups return directly; the play groups and a started cache-and-play break
     * out to the shared end.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {

        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        String label;
        int groupId = item.getGroupId();
        switch (groupId) {

            // Showing the progress dialog triggers onPrepareDialog, which starts the lookup for
            // trackInfoItem, so the item must be set first.
            case CONTEXT_MENU_INFO:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(index);
                    if (track != null) {

                        trackInfoItem = track;
                        showDialog(TRACK_PROGRESS_DIALOG);
                    }
                }
                return true;

            // The three sound groups check write-settings access first. When it is missing, they
            // send the user to the system screen, which later continues through onActivityResult
            // into checkPermissionThenSet; otherwise they go straight to the storage permission
            // check.
            case CONTEXT_MENU_RINGTONE:
                if (!ringtoneMenuEnabled)
                    return true;

                if (canWriteSettings())
                    checkPermissionThenSet(CONTEXT_MENU_RINGTONE, index);
                else
                    requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, index);
                return true;

            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (!notificationMenuEnabled)
                    return true;

                if (canWriteSettings())
                    checkPermissionThenSet(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                else
                    requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, index);
                return true;

            case CONTEXT_MENU_ALARM_SOUND:
                if (!alarmMenuEnabled)
                    return true;

                if (canWriteSettings())
                    checkPermissionThenSet(CONTEXT_MENU_ALARM_SOUND, index);
                else
                    requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, index);
                return true;

            // Builds the share text for the chosen row with getListeningText, falling back to
            // listening_to with the app name. A missing item or playlist shows an error toast and
            // shares nothing.
            case CONTEXT_MENU_SHARE:
                if (!shareMenuEnabled)
                    return true;

                String text;
                Intent share = null;
                if (playlist != null) {
                    AudioItem trackSel = playlist.getItem(index);
                    if (trackSel != null) {
                        text = getListeningText(trackSel);
                        if (text.length() == 0)
                            text = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTextId));
                        share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        share.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else {
                        label = getString(R.string.error_could_not_get_selected_item);
                        Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    label = getString(R.string.error_no_playlist);
                    Toast.makeText(this, label, Toast.LENGTH_LONG).show();
                }

                if (share != null)
                    startActivity(share);
                return true;

            case CONTEXT_MENU_CACHE_AND_PLAY:
                // The service plays the track once the download is done.
                if (playlist != null) {
                    // Only downloadable, non-stream tracks qualify. The play intent names the
                    // track index, player type 0, playlist id, manager action prefix, title and a
                    // PendingIntent that reloads the playlist file, and it is wrapped in a service
                    // PendingIntent for the cache service. Each PendingIntent gets a fresh
                    // IdGenerator request code, because with flags 0 a matching existing
                    // PendingIntent would be returned with its old extras.
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622890_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                        Intent loadIntent = Audio622890_PlaylistManager.createLoadIntent(this,
                                "Audio622890_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service queues the download directly; otherwise the
                        // DOWNLOAD action is sent with the url, the autoplay flag and the
                        // PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.queueDownload(track.url, false, true, autoplayIntent);
                        else {
                            Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    track.url);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            // Uses the same checks as cache-and-play, but the download starts without autoplay.
            case CONTEXT_MENU_CACHE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(track.url);
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    track.url);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                return true;

            // Removes the cached copy of the track, either through the bound service or with a
            // DELETE intent.
            case CONTEXT_MENU_PURGE:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null) {
                        if (audioCacheService != null)
                            audioCacheService.deleteCached(track.url);
                        else {
                            Intent intent = new Intent(
                                    "com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI",
                                    track.url);
                            startService(intent);
                        }
                    }
                }
                return true;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist; other rows are ignored.
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            Audio622890.this, audioService.getClass()));
                }
                return true;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {

                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio622890.this, audioService.getClass()));
                }
                return true;

            // On the service's current row, this seeks to 0 and resets the stored progress. On any
            // other row, only the stored progress is reset, which needs the bound cache service.
            // Rows are refreshed only when something changed.
            case CONTEXT_MENU_RESTART:
                if (audioService != null && playlist != null) {
                    boolean updateList = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        updateList = true;

                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                    }
                    else {
                        if (audioCacheService != null) {
                            updateList = true;
                            audioCacheService.updateProgress(playlist.getUrl(index), 0);
                        }
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;

            // Both play groups take the same playTrack path; the group itself is not passed to the
            // service.
            case CONTEXT_MENU_PLAY_CACHED:
            case CONTEXT_MENU_PLAY_STREAMED:
                playTrack(index);
                break;

            // Cancelling needs the bound cache service; without it, nothing happens.
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                        audioCacheService.cancelDownload(track.url);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        String type = getEventType();
        String label2 = getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, reads autoplay
     * requests from the intent, and either starts loading the playlist or builds it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Local receivers are registered through this manager in onStart and unregistered in
        // onStop.
        broadcastManager = LocalBroadcastManager.getInstance(Audio622890.this);

        setToolbarTitle(R.string.Audio622890_activity_title);

        // The stub inflates the music controls layout. NO_ID as the inflated id leaves the
        // inflated root with the id from its own layout file.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null)
                stub.setVisibility(View.GONE);
        }

        // Play, pause, previous, next, shuffle and repeat all report to onClick; a missing view is
        // skipped.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat modes
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Create recyclerview
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is used without a null check here and in playTrack, so the layout must
        // contain the recycler.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get settings saved in activity
        boolean keepTrackInfo;
        // keepTrackInfo is true when the info dialog was showing or a lookup was pending at save
        // time; it makes the playlist load below use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            keepTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                keepTrackInfo = true;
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
            refreshStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            keepTrackInfo = false;

        // Get track to autoplay
        Intent intent = getIntent();
        // autoPlayTrack is read only on a fresh start, so recreation never replays. A launch
        // marked fromNotification suppresses the pending play of track 0 but still honours an
        // explicit AutoPlayTrack extra.
        boolean handled = false;
        if (intent != null) {
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            handled = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = savedInstanceState == null && !handled;

        // Set up playlist - only if it is not already loading
        if (!Audio622890_PlaylistManager.isLoading(this)) {

            // The playlist is set up only when the manager is not already loading; a load in
            // progress answers through the receiver registered in onStart.
            int resId = R.array.Audio622890_track_types;
            playlistExpandable = Playlist.isExpandable(this,
                    resId, R.array.Audio622890_track_files);
            if (playlistExpandable) {

                refreshNeeded = true;
                // Kick off loading
                long milliseconds = !showingTrackInfo && !keepTrackInfo
                    ? 86400000L : 0L;

                // 86400000 ms is 24 hours, the maximum age used normally; with the info dialog
                // showing or pending, 0 is passed instead.
                loadPlaylist(milliseconds);
            } else {

                // Without expansion, the playlist is built at once from the files, titles,
                // descriptions and types arrays, with the stored modes and the class name as id.
                // refreshAdapter then shows it, and any autoplay waits for the service if it is
                // not connected yet.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622890/playlist_12";
                Playlist.PlaylistExpander resources = expander.addTracks(this,
                        R.array.Audio622890_track_files,
                        R.array.Audio622890_track_titles,
                        R.array.Audio622890_track_descriptions,
                        resId);
                resources.loadMode = Playlist.LoadMode.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = getRepeatMode();
                resources.id = getClass().getName();
                playlist = resources.build();
                refreshAdapter();
            }
        } else {

            // While the manager is still loading, a fresh start recomputes the expandable and
            // refresh flags, which a recreation takes from the saved state instead. A running
            // expansion shows the refresh progress.
            if (savedInstanceState == null) {
                int resId = R.array.Audio622890_track_types;
                boolean hasTypes = Playlist.isExpandable(this,
                        resId, R.array.Audio622890_track_files);

                playlistExpandable = hasTypes;
                refreshNeeded = hasTypes;
            }

            if (Audio622890_PlaylistManager.isExpanding(this)) {
                showRefresh();
            }
        }

        // Force volume controls to use the media audio stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load and display banner ad
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation is recorded when a display is available.
        if (display != null)
            rotation = display.getRotation();

        // With -1, the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Only expandable playlists are refreshed on restart. An EXPANDED status expands again, a
     * SAVED status reloads with a 24-hour maximum age, and any other status leaves the list as it
     * is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refresh();

            PlaylistStatus pstats = Audio622890_PlaylistManager.readStatus(this);
            if (pstats == PlaylistStatus.EXPANDED) {

                expandPlaylist();
            } else {
                if (pstats == PlaylistStatus.SAVED) {
                    long milliseconds = 86400000L;

                    loadPlaylist(milliseconds);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here keeps the visible row for restoreListIndex after a reload or recreation.
        saveListIndex();

        retaining = false;
    }

    /**
     * The dialog scroll offset is taken from the live view at save time, and the pending lookup
     * item is stored only when one exists.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", refreshStarted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // retaining is set here and cleared again in onPause.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service unless a bind is done or in flight, registers the three local
     * receivers once each, and then shows the current playback state. The START intent carries
     * player type 0. audioService is not cleared in onStop, so updateSeekBar can already show the
     * earlier service's state before the new connection arrives.
     */
    @Override
    public void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622890.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        updateSeekBar();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save playlist unless a save is already running
        if (playlistExpandable
                && !Audio622890_PlaylistManager.isSaving(this)) {

            // The save is skipped while the manager is still saving.
            savePlaylist();
        }

        // The cache task is cancelled so that it does not outlive the visible activity.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding also covers a bind still in flight, and clearing both flags lets onStart bind
        // again; audioService itself is kept.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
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

        // Cached views are dropped so they are looked up again after a restart, and the refresh
        // progress is collapsed.
        titleView = null;
        seekBar = null;
        hideRefresh();
    }

    @Override
    public void onDestroy() {

        // A running lookup is cancelled and the pending item is dropped.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        // Released after the lookup and the blink timer have been stopped.
        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Play hands the current playlist to the service and plays its current index, or index 0
     * without a playlist. Previous and next go to the service when it plays this list; otherwise
     * they only move this list's current index and refresh the rows. Shuffle toggles between
     * SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each
     * with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, Audio622890.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX",
                              playlist != null ? playlist.getCurrentIndex() : 0)
                      .putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                startService(intent);

                String type = getEventType();
                String label = getActivityTitleForAnalytics();

            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(),
                        null, Audio622890.this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(),
                        null, Audio622890.this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null, Audio622890.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(new Intent(audioService.getNextAction(),
                        null, Audio622890.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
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
                default:
                    break;
            }
        }
    }
}
