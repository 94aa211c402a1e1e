/*
 * Shows a list of audio tracks with playback controls and keeps it in step with a bound
 * AudioService and a bound AudioCacheService. The playlist is built at once from resource arrays
 * or, when expandable, loaded or expanded by Audio622917_PlaylistManager, which hands it back
 * through a static slot and announces the result with local broadcasts. Playback changes arrive as
 * other local broadcasts that redraw the seek bar, times, title and play or pause button. Shuffle
 * and repeat modes live in shared preferences and are copied onto both the local and the service
 * playlist. The audio binding and the receivers last from onStart to onStop, the cache binding
 * from onCreate to onDestroy.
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
import android.graphics.drawable.Drawable;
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
 * Acts as click listener for the control buttons and as PlaylistAdapter's item-click and
 * context-menu listener; refreshList passes this activity for both listener roles when it creates
 * the adapter.
 */
public class Audio622917
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * key.
     */
    private static MivorioActivity.ActivityChecker sharedHelper = new MivorioActivity.ActivityChecker();

    /**
     * Holds the last swatch color from onToolbarSwatchReady, which also paints the music controls
     * bar with it.
     */
    private int toolbarColor;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions that follow a
     * SetRingtoneService request started by setRingtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playback broadcasts registered in onStart and turns them into control updates
     * on this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service holds this activity's playlist, so
            // broadcasts about another list cannot overwrite these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                // The extra must name a PlaybackState constant: Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException for a
                // missing one.
                String stateString = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state) {
                    // refreshControls rereads duration and position from the service and restarts
                    // the one-second progress updater.
                    case Playing:
                        refreshControls();
                        updatePlayPause(true);
                        stopBlink();
                        break;
                    // A pause leaves the position shown and starts the blinker, which flashes the
                    // current-time label until stopBlink.
                    case Paused:
                        updatePlayPause(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast arriving after a
                        // restart looks the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id
                                    .seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPause(false);
                        stopBlink();

                        // The title is blanked only when it shows a real track; the no-track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // The pause button is shown while the service is still preparing, so the user
                    // can stop a slow start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPause(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                }

                // Rows are rebound after every state change so each row is redrawn against the new
                // player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar maximum, which
                    // refreshControls takes from audioService.getDuration.
                    int pos = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);

                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no-track string instead of a blank title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        // When the service is stopped and a real title is showing, the new text is
                        // dropped and the title blanked, matching the Stopped branch above.
                        if (state == AudioService.PlaybackState.Stopped
                                && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                // A broadcast error without a message leaves the current title unchanged.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the results of load, expand and save requests sent to Audio622917_PlaylistManager;
     * the playlist itself is fetched from the manager's static getLoadedPlaylist, not from the
     * intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service list
                // with the old list; it is also true when the service has no playlist yet.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // The stored modes are read first and then forced onto the loaded list, so the
                // user's current choice wins over whatever the saved file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622917_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Both callers assign the field before this call, so syncServicePlaylist sees
                    // the new list in both its argument and the playlist field.
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // savePlaylist puts the list back into the manager's static slot and writes it
                    // to the json file.
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    // If the service is paused on this list, the blinker is restarted because
                    // refreshControls does not start it.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved copy can be loaded, the list is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, minus the save: expandPlaylist already asks the
                // manager to save after expanding.
                boolean isPlaying = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio622917_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The refresh spinner is collapsed even when no playlist came back, so it cannot
                // stay spinning.
                hideRefreshItem();
            } else if ("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // needs a reaction, since only expansion shows the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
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
     * Each receiver is null while unregistered; onStart creates one only when null and onStop
     * nulls it after unregistering, so none is registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onCreate before onStart uses it to register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Passed to AppInfo.getAppName when a share message falls back to the app name; stays -1
     * unless assigned elsewhere.
     */
    int accentColor = -1;
    /**
     * Holds the request code 1, 2 or 3 (ringtone, notification, alarm) and the track index while a
     * permission prompt or the settings screen is open; -1 in both means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending ringtone request.
     */
    private static final int RC_SET_RINGTONE = 50;

    /**
     * Ids for the legacy managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused, so a new message replaces the text of one still on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * Set when the binding connects and cleared in onDestroy; nearly every use checks it for null
     * first.
     */
    private AudioService audioService;
    /**
     * Both tints start mostly opaque white and are replaced by applyTint; primary colors the main
     * controls and text, secondary the mode indicators in their off state.
     */
    private int primaryTint = 0xDFFFFFFF;
    private int secondaryTint = 0xDFFFFFFF;

    /**
     * serviceBound is true once the connection arrives; bindRequested is true from bindService
     * onward, so onStart does not bind twice and onStop unbinds even if the connection has not
     * arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Feature switches for the context-menu actions; each is checked both when the menu is built
     * and when an entry is handled.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareVisible = true;

    /**
     * Flipped on every blinker tick, so the current-time label alternates between visible and
     * invisible.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posted work runs on the thread that created the activity;
     * showTrackInfo posts its dialog changes through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 for none; whichever of
     * refreshList or the service connection runs with both list and service present plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    // Brings the service's playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound and a list is given.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.checkConsistency();

                // The service's list is left alone when it differs from the new one and is not the
                // same playlist by isSameAs; the early return also skips setPlaylist below.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when the item there is still the service's current
                    // item; otherwise the current item is searched in the new list, first as an
                    // item and then by its url. For example, if the current track sat at 3 and now
                    // sits at 5, newPos becomes 5.
                    int newPos = serviceList.getCurrentIndex();
                    if (newPos == -1 || !AudioItem.areSame(serviceList.getItem(newPos), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newPos = newPlaylist.indexOf(currentItem);
                            if (newPos == -1) {
                                newPos = newPlaylist.indexOfUri(currentItem.url);
                            }
                        } else {
                            newPos = -1;
                        }
                    }

                    // An index of -1 or outside the new list leaves the new list's own cursor
                    // untouched.
                    if (newPlaylist.isValidIndex(newPos)) {
                        newPlaylist.setCurrentIndex(newPos);
                    }
                }

                // Copies the service's player state so the new list knows whether its current
                // track is playing.
                newPlaylist.playerState = audioService.getState();
            }

            // Reached also when the service had no list, so a fresh service receives the new list
            // directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Second step of setting a track as a system sound, after the write-settings check. Codes 1, 2
     * and 3 map to ringtone, notification and alarm types; the pending fields carry the request
     * through the asynchronous permission prompt to onRequestPermissionsResult, which calls
     * setRingtone.
     */
    private void requestPermissionAndSet(int requestCode, int track) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = track;
        int req = ContextCompat.checkSelfPermission(
                Audio622917.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog is shown first when the system asks for
        // one, otherwise the permission is requested at once.
        if (req != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio622917.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is taken from pendingPermissionType, which
                                // still equals requestCode because it was set at the top of this
                                // method.
                                ActivityCompat.requestPermissions(Audio622917.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        },
                                        pendingPermissionType);

                                break;
                            // Cancel and back both clear the pending request so a later grant
                            // cannot act on a stale track.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dlg) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio622917.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        requestCode);
            }
        } else {
            // Permission is already held, so the sound is set now; unknown codes do nothing, and
            // the pending fields are cleared either way.
            switch (requestCode) {
                case 1:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type only, that the device has telephony.
     * Passing all, it hands the item, the playlist folder and the type to SetRingtoneService; each
     * failure shows a toast naming the reason.
     */
    private void setRingtone(int track, int ringtoneType) {
        boolean externalStorageMounted = isStorageMounted();
        if (externalStorageMounted) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ?
                        playlist.getItem(track) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(ringtoneType));
                        Toast.makeText(Audio622917.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // hasTelephony counts a missing TelephonyManager as telephony, so only devices
                    // reporting PHONE_TYPE_NONE are refused, and only for the ringtone type.
                    boolean isWifi = !hasTelephony();
                    if ((isWifi && ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Audio622917.this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent msgIntent = new Intent(Audio622917.this, SetRingtoneService.class);
                    msgIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder travels with the item because asset tracks are addressed relative
                    // to it, as in onPrepareDialog.
                    msgIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    msgIntent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(msgIntent);
                } else {
                    Toast.makeText(Audio622917.this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio622917.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // ringtoneTypeName throws for any type other than the three RingtoneManager types used
            // here.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(Audio622917.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to read the playlist from its json file, sending the argument as the
     * max-age extra; callers pass 86400000 ms (24 hours) or 0. The answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter triggering an expansion.
     */
    private void loadPlaylist(long minAgeMsecs) {
        Intent msgIntent = new Intent("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.action.LOAD", null,
                this, Audio622917_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622917_playlist.json");
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", minAgeMsecs);
        startService(msgIntent);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button argument; back or
     * outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * The saved preference wins; loadShuffleMode returns SEQUENTIAL when nothing is saved, so the
     * playlist and service fallbacks are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode pm = loadShuffleMode();
        if (pm == null) {
            if (playlist != null) {
                pm = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    pm = audioService.getShuffleMode();
                } else {
                    pm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return pm;
    }

    /**
     * Same order as getShuffleMode: saved preference, then playlist, then service, then OFF; the
     * default in loadRepeatMode means the later steps apply only without a preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatMode();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    rm = audioService.getRepeatMode();
                } else {
                    rm = Playlist.RepeatMode.OFF;
                }
            }
        }

        return rm;
    }

    /**
     * App-wide preferences file holding the shuffle and repeat modes; the scroll position goes to
     * the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved by saveScroll, or to the top when nothing was saved.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String playlistModeStr
                    = prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            // The saved value must be a ShuffleMode constant name; any other string makes valueOf
            // throw.
            Playlist.ShuffleMode pm = Playlist.ShuffleMode.valueOf(playlistModeStr);
            mode = pm;
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode rm = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeStr
                    = prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            // The saved value must be a RepeatMode constant name; any other string makes valueOf
            // throw.
            Playlist.RepeatMode mode = Playlist.RepeatMode.valueOf(modeStr);
            rm = mode;
        }
        return rm;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resTypeName;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resTypeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resTypeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resTypeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resTypeName);
    }

    /**
     * The write-settings screen reports no useful result code, so the permission is checked again
     * directly. When granted and a request is pending, the flow continues to the storage step;
     * otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_SET_RINGTONE: {
                boolean granted = canWriteSettings();
                if (granted) {
                    if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                        requestPermissionAndSet(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The null check is repeated inside; either way the share item is pinned to the toolbar
        // with the share icon.
        if (shareVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (mi != null) {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; if a spinner was requested
        // before the menu existed, progressWhenReady replays it now that the item can be found.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls MivorioActivity's three-argument overload with the inflater and a true flag rather
        // than the framework method.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always come from
     * getShuffleMode and getRepeatMode at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem parent = menu.findItem(R.id.shuffle_mode);
        if (parent != null) {
            SubMenu shuffleSubMenu = parent.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode pm = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                int itemId = pm == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem child = shuffleSubMenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }
        parent = menu.findItem(R.id.repeat_mode);
        if (parent != null) {
            // Reuses the shuffleSubMenu name for the repeat submenu.
            SubMenu shuffleSubMenu = parent.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int itemId;
                switch (rm) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                }

                MenuItem child = shuffleSubMenu.findItem(itemId);
                if (child != null) {
                    child.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The icon encodes the mode: the plain repeat icon in the secondary tint for OFF, the plain
     * icon in the primary tint for ALL_TRACKS, and the repeat-one icon in the primary tint for
     * ONE_TRACK.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            int tint;
            Drawable drawable;
            switch (mode) {
                case OFF:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    tint = secondaryTint;
                    break;
                case ALL_TRACKS:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = primaryTint;
                    break;
                case ONE_TRACK:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    icon.setImageDrawable(drawable);
                    tint = primaryTint;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    icon.setImageDrawable(drawable);
                    icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            // This filter replaces any filter set inside the switch, so the tint chosen there is
            // what is shown.
            icon.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the secondary tint; SHUFFLE keeps the current drawable
     * and only switches to the primary tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton mb = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (mb != null) {
            int tint;
            Drawable drawable;
            switch (mode) {
                case SEQUENTIAL:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    mb.setImageDrawable(drawable);
                    tint = secondaryTint;
                    break;
                case SHUFFLE:
                    tint = primaryTint;
                    break;
                default:
                    drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    mb.setImageDrawable(drawable);
                    mb.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            mb.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator, the saved
     * preference and an optional toast, in that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reorders the local list at once.
                playlist.shuffle();
            }
        }

        Playlist sl = null;
        if (audioService != null) {
            sl = audioService.getPlaylist();
        }
        if (sl != null) {
            sl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when there is no local list or hasSameOrder
                // reports a different order; when it is the same list just shuffled above, it is
                // not shuffled a second time.
                if (playlist == null || !sl.hasSameOrder(playlist)) {
                    sl.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so a getShuffleMode right after this returns the
                // new mode.
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent; the indicator button passes a text and gets a
        // toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service through its setter and onto the local list, then redraws the
     * indicator, saves the preference and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Context entries are added with the action code as group id and the track index as item id,
     * so both are read back from the MenuItem here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        // An id of -1 carries no track, so such items go straight to the superclass.
        if (trackIndex != -1) {
            boolean handled = true;
            int groupId = item.getGroupId();
            switch (groupId) {
                // Setting a system sound first needs write-settings permission, from Android 6
                // onward; without it the settings screen is opened and the request resumes from
                // onActivityResult.
                case 1:     // Ringtone
                    if (ringtoneAllowed) {
                        boolean granted = canWriteSettings();
                        if (granted) {
                            requestPermissionAndSet(1, trackIndex);
                        } else {
                            final int trackIdx = trackIndex;
                            requestWriteSettings(1, trackIdx);
                        }
                    }
                    break;
                case 2:     // Notification sound
                    if (notificationAllowed) {
                        boolean granted = canWriteSettings();
                        if (granted) {
                            requestPermissionAndSet(2, trackIndex);
                        } else {
                            final int trackIdx = trackIndex;
                            requestWriteSettings(2, trackIdx);
                        }
                    }
                    break;
                case 3:     // Alarm sound
                    if (alarmAllowed) {
                        boolean granted = canWriteSettings();
                        if (granted) {
                            requestPermissionAndSet(3, trackIndex);
                        } else {
                            final int trackIdx = trackIndex;
                            requestWriteSettings(3, trackIdx);
                        }
                    }
                    break;
                case 4:     // Share
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            // getItem is given the raw index; a null result is reported with a
                            // toast.
                            AudioItem items = this.playlist.getItem(trackIndex);
                            if (items != null) {
                                String message = describeTrack(items);
                                // describeTrack returns an empty string when the item has neither
                                // title nor url; the app name is then shared instead.
                                if (message.length() == 0) {
                                    String linkText = AppInfo.getAppName(this, accentColor);
                                    message = getString(R.string.listening_to, linkText);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:     // Track info
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO /* dialog id */);
                        }
                    }
                    break;
                case 11:     // Download and play
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            // A fresh request code per download keeps each PendingIntent distinct,
                            // so a later download does not replace the auto-play intent of an
                            // earlier one.
                            int requestCode = IdGenerator.next();
                            // The PLAY intent for this track is wrapped so the cache service can
                            // start playback once the download finishes.
                            Intent intent = onAutoPlayRequested(audioItem, trackIndex);

                            PendingIntent pendingIntent = PendingIntent.getService(
                                    this,
                                    requestCode,
                                    intent,
                                    0);

                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise the same
                                // request is sent as a DOWNLOAD intent to start the service.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.url, false, true, pendingIntent);
                                } else {
                                    Intent msgIntent = new Intent(
                                            "com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                                    msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                    msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", pendingIntent);

                                    startService(msgIntent);
                                }
                                sendAnalyticsEvent();
                                String activityTitle = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:     // Download
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        // Only remote tracks that are not live streams can be downloaded.
                        if (audioItem != null && audioItem.isRemote() && !audioItem.trackType.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.downloadFile(audioItem.url);
                            } else {
                                Intent msgIntent = new Intent(
                                        "com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                                msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);

                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; no intent fallback exists for it.
                    if (this.playlist != null && cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                case 14:
                // Both codes play the chosen track.
                case 15: {     // Play
                    playTrack(trackIndex);
                    sendAnalyticsEvent();
                    String activityTitle = getActivityTitleForAnalytics();
                    break;
                }
                case 16:     // Pause
                    if (audioService != null && this.playlist != null) {
                        // Pause, stop and restart act only when the service holds this list and
                        // the chosen track is its current one.
                        boolean isPlaying = this.playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaying && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());

                            startService(msgIntent);
                        }
                    }
                    break;
                case 17:     // Stop
                    if (audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(audioService.getPlaylist());
                        if (isPlaying && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent msgIntent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());

                            startService(msgIntent);
                        }
                    }
                    break;
                case 18:     // Restart
                    if (audioService != null && this.playlist != null) {
                        boolean isPlaying = this.playlist.isSameAs(audioService.getPlaylist());
                        boolean refreshNeeded = false;
                        // The current track is sought back to 0; for any track the cache service's
                        // stored progress for its url is reset to 0 when the cache is bound.
                        if (isPlaying && this.playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.updateProgress(this.playlist.getUrl(trackIndex), 0);
                            }
                            refreshNeeded = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.updateProgress(this.playlist.getUrl(trackIndex), 0);
                                refreshNeeded = true;
                            }
                        }

                        // Rows are rebound only when something was reset, so the list shows the
                        // cleared progress.
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:     // Delete cached file
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent
                            // starts the service with the track url.
                            if (cacheService != null) {
                                cacheService.deleteCached(audioItem.url);
                            } else {
                                Intent msgIntent = new Intent(
                                        "com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);

                                startService(msgIntent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            // An unrecognised group leaves handled false, so the superclass gets the item.
            return handled || super.onContextItemSelected(item);
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        boolean handled = true;
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved before expansion so restoreScroll in refreshList
                // can return to it once the new list arrives.
                saveScroll();
                expandPlaylist();
                sendAnalyticsEvent();
                String activityTitle = getActivityTitleForAnalytics();

                break;
            case R.id.share:
                // Builds the share text from the service when it is prepared: the listening_to
                // text with the now-playing text, then a space and the url when it can be shared.
                // For example, now-playing "Song" and a shareable url u give listening_to("Song")
                // followed by " u".
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String statusText = audioService.getNowPlayingText();
                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, statusText);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.hasShareableUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }

                        String linkText = item.url;
                        message += linkText;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                }

                // With nothing to describe, the app name is shared.
                if (message.length() == 0) {
                    String linkText = AppInfo.getAppName(this, accentColor);
                    message = getString(R.string.listening_to, linkText);
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle entries are applied and then still passed on to the superclass.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries are applied only with a playlist; otherwise they pass to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(msgIntent);
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Puts the current list in the manager's static slot before starting SAVE, so the manager
     * saves this list; the two steps must stay in this order.
     */
    private void savePlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.action.SAVE", null,
                this, Audio622917_PlaylistManager.class);
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622917_playlist.json");
        Audio622917_PlaylistManager.setLoadedPlaylist(playlist);
        startService(msgIntent);
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount is treated as unavailable.
     */
    private static boolean isStorageMounted() {
        String extStorState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(extStorState);
    }

    /**
     * True when the TelephonyManager is missing or reports any phone type other than
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telMgr == null
                || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The list on screen; replaced by load and expand results, and by the service's own object
     * when both are the same playlist.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession pendingCache;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * refreshNeeded keeps the refresh menu item for expandable playlists; progressWhenReady
     * records a spinner request made before that item existed; refreshItem is null until the menu
     * is built or when the item is removed.
     */
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The cache service is bound from onCreate to onDestroy; on connection its cache is switched
     * to the shared file and this activity's own cache file is merged in, in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be a ServiceBinder; the service is taken from its serviceRef.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio622917_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * autoPlayPending is true on a fresh launch not from a notification and starts track 0 once
     * list and service are both present; resuming is true from
     * onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean autoPlayPending;
    private boolean resuming;
    /**
     * Binding for AudioService, requested in onStart or by playTrack and released in onStop.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Controls are redrawn as soon as the service is reachable so they show its current
            // state.
            refreshControls();

            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    // An empty service receives this list; when both are the same playlist, this
                    // activity adopts the service's object so the list, adapter and service share
                    // one cursor and state.
                    if (svcPlaylist == null || svcPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        if (playlist.isSameAs(svcPlaylist)) {
                            playlist = svcPlaylist;
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(svcPlaylist);
                            }
                        }
                    }

                    // Auto-play may start only when the service is stopped, or paused on a
                    // different list; a service already playing is not interrupted. For example, a
                    // service paused on this same list gives false.
                    boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                    // An explicit track from the launch intent takes priority over the default
                    // track 0; both are consumed whether or not playback started.
                    if (autoPlayTrack >= 0) {
                        if (canAutoPlay) {
                            playTrack(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else {
                        if (autoPlayPending) {
                            if (canAutoPlay) {
                                playTrack(0);
                            }
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // Indicators are drawn after binding so their fallback modes can come from the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // bindRequested stays true, so onStart does not bind again; the system reconnects a
        // BIND_AUTO_CREATE binding by itself.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * A url that hasNewHtml treats as already seen; saved and restored with the instance state.
     */
    volatile String lastHtml;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622917_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities MivorioActivity can treat as parents.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * When the activity comes back from stopped with an expandable playlist, the ad is refreshed
     * and the list re-expanded or reloaded depending on the manager's last status; the reload uses
     * a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio622917_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long minAgeMsecs = 86400000L;
                loadPlaylist(minAgeMsecs);
            }
        }
    }

    /**
     * Saves what onCreate needs to rebuild the track-info dialogs, the refresh spinner and the
     * title after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            // The item still being fetched is saved so the progress dialog's fetch can start again
            // after recreation.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                // The scroll offset is read from the live dialog at save time; trackInfoScrollY
                // otherwise only holds the last restored value.
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All restoring happens in onCreate from the same bundle.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 0, playlist id,
     * manager action prefix and title when present. It also carries a PendingIntent that starts
     * the manager's load of the same json file.
     */
    private Intent onAutoPlayRequested(AudioItem item, int trackIndex) {
        Playlist currentPlaylist = this.playlist;
        String title = item.title;
        Intent resultIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this,
                AudioService.class);
        resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
        resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

        if (currentPlaylist != null) {
            resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", currentPlaylist.id);
        }

        resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                Audio622917_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
        }

        Intent intent = Audio622917_PlaylistManager.createLoadIntent(this, "Audio622917_playlist.json");
        // A new request code from IdGenerator keeps this PendingIntent from matching an earlier
        // one.
        PendingIntent pendingIntent = PendingIntent.getService(this, IdGenerator.next(), intent, 0);
        resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", pendingIntent);
        return resultIntent;
    }

    /**
     * The running metadata task; cancelled by the progress dialog's cancel and by onDestroy.
     */
    TrackInfoTask metadataTask;

    /**
     * Item whose info is being fetched while the progress dialog is up; null when no fetch is
     * pending.
     */
    AudioItem pendingItem;
    /**
     * Called when metadata is ready: clears the pending fetch, then on the handler's thread
     * replaces the progress dialog with the track-info dialog filled from the item, stream info
     * and tags.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO /* dialog id */);
                    String itemTitle = item.title;
                    String trackInfoShoutcastText = "";
                    // TrackInfo2.empty() is matched by identity. For it, the plain title is shown
                    // without server status. With a stream title the heading reads title, a blank
                    // line, then the stream title.
                    if (info != null && info != TrackInfo2.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String titleBuf;
                        if (info.getSongTitle().length() > 0) {
                            String trackTitle = item.title;
                            String streamTitle = info.getSongTitle();
                            titleBuf = trackTitle + newLine + newLine + streamTitle;
                        } else {
                            titleBuf = item.title;
                        }

                        itemTitle = titleBuf;

                        // Builds five lines from the stream info: online or offline status,
                        // current and unique listeners, peak, maximum and bitrate, with no
                        // separator after the last.
                        trackInfoShoutcastText = getString(info.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + newLine;
                        trackInfoShoutcastText += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + newLine;
                        trackInfoShoutcastText += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        trackInfoShoutcastText += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        trackInfoShoutcastText += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    infoTitle = itemTitle;
                    infoShoutcast = trackInfoShoutcastText;
                    // Tags are null for live streams, so artist, album and year become empty and
                    // onPrepareDialog hides those sections.
                    infoArtist = tags != null ? tags.artist : "";
                    infoAlbum = tags != null ? tags.album : "";
                    infoYear = tags != null ? tags.year : "";
                    infoDescription = item.description;

                    // A newly shown dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO /* dialog id */);
                    boolean newHtml = hasNewHtml(item.url);
                }
            });
        }
    }
    /**
     * True only for a non-null url that differs from lastHtml; for example, a null url or one
     * equal to lastHtml returns false.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }
    /**
     * Builds the two managed dialogs once per id; onPrepareDialog fills them on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                result = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog so
                        // the next showDialog builds it again and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dlg, int choice) {
                                // Both closing paths clear showingTrackInfo so a recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                result = dlg;
                break;
            }
            default:
                result = super.onCreateDialog(id);
                break;
        }

        return result;
    }
    private View trackInfoView;
    int trackInfoScrollY;
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    boolean showingTrackInfo;

    /**
     * Builds "title (artist, album, year)" using only the parts that are present, then appends the
     * uri when the item has a link. For example, title Song, artist A and year 2000 give "Song (A,
     * 2000)". A blank title falls back to the uri. A non-empty result is wrapped in the
     * listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                String desc;
                if (hasArtist || hasAlbum || hasYear) {
                    desc = itemTitle + " (";
                    if (hasArtist) {
                        desc += artist;
                        if (hasAlbum) {
                            desc += ", " + album;
                        }
                        if (hasYear) {
                            desc += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            desc += album;
                            if (hasYear) {
                                desc += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                desc += year;
                            }
                        }
                    }

                    desc += ")";
                    itemTitle = desc;
                }

                if (item.hasShareableUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.url;
                }

                description = itemTitle;
            } else {
                // A blank title falls back to the url; with neither, the description stays empty.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    description = item.url;
                }
            }
        }
        // An empty result is returned unwrapped, and the share paths replace it with the app name.
        String message = description.length() > 0 ? getString(R.string.listening_to, description) : description;
        return message;
    }

    /**
     * Runs every time a managed dialog is shown: the info dialog gets its sections filled from the
     * info fields, while the progress dialog starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title shows the track_has_no_title string.
                        String titleBuf = infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleBuf);
                    }

                    View trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText
                            = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text are shown or hidden together,
                    // depending on whether its field is empty.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(infoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText
                            = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(infoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText
                            = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(infoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText
                            = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(infoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View trackInfoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView trackInfoDescriptionText
                            = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setText(infoDescription);
                            trackInfoDescriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout through post, and
                            // only when the description section is shown.
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (trackInfoDescriptionHeading != null) {
                            trackInfoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionLine != null) {
                            trackInfoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (trackInfoDescriptionText != null) {
                            trackInfoDescriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    // Live streams query stream info only for a url that hasNewHtml accepts;
                    // otherwise the dialog opens at once with empty stream info.
                    if (pendingItem.trackType.isLiveStream()) {
                        String url = pendingItem.url;
                        if (hasNewHtml(url)) {
                            final AudioItem item = pendingItem;
                            pendingItem = item;

                            StreamInfoTask.Callback callback = new StreamInfoTask.Callback() {
                                @Override
                                public void onResult(TrackInfo2 info) {
                                    showTrackInfo(item, info, null);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // The track is then shown without stream info: onResult gets null
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            metadataTask = streamTask;
                            // The stream task's callback receives the stream info and opens the
                            // info dialog without tags.
                            streamTask.execute(new String[]{url});
                        } else {
                            showTrackInfo(pendingItem, TrackInfo2.empty(), null);
                        }
                    } else {
                        // Other tracks read tags instead of stream info: assets from an open file
                        // descriptor, everything else by url.
                        final AudioItem item = pendingItem;
                        pendingItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(item, TrackInfo2.empty(), info);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            metadataTask = task;
                            try {
                                String url = pendingItem.url;
                                // Asset paths are relative to the playlist folder, or to the fixed
                                // default folder without a playlist. For example, folder
                                // "Audio622917/playlist_36" and url "a.mp3" open
                                // "Audio622917/playlist_36/a.mp3".
                                String folder = playlist != null ? playlist.folder : "Audio622917/playlist_36";
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }

                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();

                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackInfo2.empty(), null);
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask task = new UrlInfoTask(callback);
                            metadataTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation with nothing left to
                    // fetch, the progress dialog is removed through a post.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Empty or null messages are ignored.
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
     * PREFS_KEY names the app-wide preferences file; KEY_LIST_INDEX, KEY_STATE and
     * KEY_CURRENT_TRACK are written by saveScroll to the activity's own preferences.
     */
    private static final String PREFS_KEY = "com.mivorio.dev731714.app796862.AudioActivity";
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    private static final String KEY_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    @Override
    public void onPause() {
        // The scroll position, player state and cursor are saved on each pause.
        super.onPause();

        saveScroll();

        resuming = false;
    }
    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept through a configuration change; onPause clears it.
        resuming = true;

        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * A swatch of -1 leaves the controls bar color alone; the tints are always recomputed, from
     * the theme when primaryColor is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(primaryColor);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same layout onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Decided from the track type and file arrays; saved with the instance state and used to
     * choose between loading through the manager and building the list directly.
     */
    private boolean playlistExpandable;
    /**
     * Last text given to setTrackTitle; compared with the no_track string to tell a real title
     * from the placeholder.
     */
    private String statusText;
    /**
     * Before Android 6 there is no runtime check for writing system settings, so it counts as
     * granted.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }
    /**
     * Stores the pending request, explains why, and on OK opens the system write-settings screen
     * for this package; the return lands in onActivityResult under RC_SET_RINGTONE.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingPermissionType = requestCode;
        pendingPermissionTrack = trackIndex;
        final String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int choice) {
                switch (choice) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent requestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        requestIntent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(requestIntent, RC_SET_RINGTONE);
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dlg) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing this activity's
     * list. Both views are looked up lazily and cached.
     */
    private void updatePlayPause(boolean playing) {
        boolean flag = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (flag) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (flag) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the list cursor, then sends the play request with the index. An index with no adapter
     * item sends nothing. The service is bound if not already bound.
     */
    private void playTrack(int trackIndex) {
        PlaylistAdapter adapter = null;
        if (playlist != null) {
            // The cursor moves even when the item lookup below fails.
            playlist.setCurrentIndex(trackIndex);
        }
        adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackIndex);
        }
        if (item != null) {
            // Nothing is sent without a bound service.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                Intent resultIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                resultIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                startService(resultIntent);
                // Clearing the cached title view makes the next setTrackTitle look it up again.
                titleView = null;
                // If unbound, the play intent is also used to bind; once the connection arrives,
                // refreshControls runs there.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(resultIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshControls();
                }
            }
        }
    }

    /**
     * False when unbound or without a playlist; otherwise whatever isSameAs reports for the
     * service's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Each tick shows or hides the current-time label and flips blinkOn, so the label flashes
     * while playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Leaves the label visible after stopping; does nothing if the label was never looked up.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The label is looked up on first use and cached until the activity drops it.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even if the title view cannot be found, so the saved state and the
     * placeholder checks stay right.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Polls the service once a second while it is playing: a position of -1 shows 0:00, and
     * rescheduling stops once the service no longer reports playing.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String text = TimeFormatter.format(pos);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Without a menu item yet, progressWhenReady asks onCreateOptionsMenu to show the spinner
     * later.
     */
    private void showRefreshItem() {
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * seekBar is looked up again on each call because onStop clears it. With the service on this
     * list, the bar is enabled and filled from the service when prepared; otherwise every control
     * is reset to the no-track state.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The title is replaced from the service only when none is shown or the
                    // placeholder is showing, so a custom title survives a refresh.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        String text;
                        seekBar.setProgress(pos);
                        text = TimeFormatter.format(pos);
                        setCurrentTime(text);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    pos = audioService.getDuration();
                    if (pos != -1) {
                        String text = TimeFormatter.format(pos);
                        setTotalTime(text);
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormatter.format(progress);
                                setCurrentTime(timeText);
                            }
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPause(isPlaying);

            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPause(false);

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

    @Override
    public void onItemClick(int trackIndex) {
        // Negative indices are ignored.
        if (trackIndex >= 0) {
            playTrack(trackIndex);
            sendAnalyticsEvent();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * Entries use the action code as group id and the track index as item id, which
     * onContextItemSelected reads back. Track info needs an item; the ringtone entry also needs
     * telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
            int menuTitle = R.string.audio_context_menu_title;
            boolean trackValid = playlist.isValidIndex(trackIndex);
            if (trackValid) {
                AudioItem item = playlist.getItem(trackIndex);

                String text;
                if (item != null) {
                    text = item.title;
                    menu.setHeaderTitle(text);

                    menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(menuTitle);
                }

                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Stores a playlist built with folder, modes and id in the manager's static slot, then starts
     * EXPAND with the four resource arrays, the json file and save-after-expanding; the result
     * arrives as PLAYLIST_EXPANDED. The spinner shows until then.
     */
    private void expandPlaylist() {
        Intent msgIntent = new Intent("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622917_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622917/playlist_36";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        Playlist.ShuffleMode pm = getShuffleMode();
        expander.shuffleMode = pm;

        Playlist.RepeatMode rm = getRepeatMode();
        expander.repeatMode = rm;
        // The class name is the playlist id here and in onCreate's direct build.
        String playlistId = getClass().getName();
        expander.id = playlistId;
        Playlist loadingPlaylist = expander.build();
        Audio622917_PlaylistManager.setLoadedPlaylist(loadingPlaylist);

        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622917_track_files);
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622917_track_titles);
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622917_track_descriptions);
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622917_track_types);
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622917_playlist.json");
        msgIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(msgIntent);

        showRefreshItem();
    }

    /**
     * Creates the adapter on first use, otherwise points it at the current list, then restores the
     * scroll and may start auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            int rowLayoutId = R.layout.audio_list_row_audio622917;

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this,
                    playlist, rowLayoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScroll();

        // Auto-play needs both list and service, so it runs in whichever of refreshList and the
        // service connection finds both present; it plays only when the service is stopped, or
        // paused on another list.
        if (playlist != null) {
            if (audioService != null) {
                boolean isPlaying = false;
                if (autoPlayTrack >= 0) {
                    isPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !isPlaying)) {
                        playTrack(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                } else {
                    if (autoPlayPending) {
                        isPlaying = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped()
                                || (audioService.isPaused()
                                && !isPlaying)) {
                            playTrack(0);
                        }
                    } else {
                        // Without any auto-play request there is nothing to reset.
                        return;
                    }
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with the player
     * state and cursor index.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, pos);
                    if (playlist != null) {
                        editor.putString(KEY_STATE, playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Codes 1 to 3 come from requestPermissionAndSet; a grant sets the sound for the stored track.
     * The pending request is cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingPermissionTrack,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Binds the audio service once with a START intent, registers the three receivers on the local
     * broadcast manager, then redraws the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this,
                        AudioService.class);
                intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622917.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Runs before the binding connects, so the controls show the no-track state until the
        // connection refreshes them.
        refreshControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy, cancels syncTask,
     * unbinds the audio service, unregisters the receivers and drops cached views so the next
     * refresh looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio622917_PlaylistManager.isBusy(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinds when only a request was made, because bindService was already called.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    /**
     * Cancels the metadata task, stops the blinker and releases the cache binding made in onCreate
     * before the superclass runs.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;

        if (blinker != null) {
            blinker.stop();
        }

        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        super.onDestroy();
    }

    /**
     * Binds the cache service, sets up the controls and list, restores saved state, reads
     * auto-play options from the intent and starts either a manager load or a direct build of the
     * playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622917_activity_title);

        // The stub is replaced by the controls layout; NO_ID lets the inflated view keep the id
        // from its own layout.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            int layoutId = R.layout.music_controls;
            musicControlsStub.setLayoutResource(layoutId);
            musicControlsStub.setInflatedId(View.NO_ID);
            View inflated = musicControlsStub.inflate();
            if (inflated == null) {
                musicControlsStub.setVisibility(View.GONE);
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

        // The recycler view is required and used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // pendingItem also counts as showing info, so the playlist load below uses a max age
            // of 0.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Auto-play from the intent applies only on a fresh creation, not after recreation.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch from a notification gives false, a fresh normal launch true,
        // and any recreation false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // When the manager is not already loading, an expandable list is loaded through it;
        // otherwise the list is built directly from the four resource arrays and shown.
        if (!Audio622917_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622917_track_types,
                    R.array.Audio622917_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long minAgeMsecs = showingInfo ? 0L : 86400000L;
                loadPlaylist(minAgeMsecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622917/playlist_36";
                expander = expander.addTracks(this, R.array.Audio622917_track_files,
                        R.array.Audio622917_track_titles,
                        R.array.Audio622917_track_descriptions,
                        R.array.Audio622917_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                Playlist.ShuffleMode pm = getShuffleMode();
                expander.shuffleMode = pm;
                Playlist.RepeatMode rm = getRepeatMode();
                expander.repeatMode = rm;
                String playlistId = getClass().getName();
                expander.id = playlistId;
                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // The manager is already loading, so its broadcast will deliver the list; the spinner
            // is shown if it is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622917_track_types,
                        R.array.Audio622917_track_files);
                refreshNeeded = playlistExpandable;
            }
            boolean expanding = Audio622917_PlaylistManager.isExpanding(this);
            if (expanding) {
                showRefreshItem();
            }
        }

        // Volume keys then adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the tints from the toolbar theme.
        applyTint(-1);
    }
    private SyncTask syncTask;


    /**
     * The primary tint comes from primaryColor or, for -1, from the toolbar theme's text color;
     * the secondary tint is the theme's secondary text color derived from it. Play, pause,
     * previous, next and all text use primary, the mode indicators secondary.
     */
    private void applyTint(int primaryColor) {
        if (primaryColor == -1) {
            int parentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (parentTheme != 0) {
                primaryTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, parentTheme));
            }
        } else {
            primaryTint = primaryColor;
        }

        secondaryTint = primaryTint;
        int secondaryParentTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (secondaryParentTheme != 0) {
            secondaryTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, secondaryParentTheme),
                    primaryTint);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(primaryTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryTint);
        }
    }
    private static String sendAnalyticsEvent() {
        // Returns "audio_event" for the type "Audio".
        return "Audio".toLowerCase() + "_event";
    }
    /**
     * Play sends the cursor index, or 0 without a playlist. Pause and stop go to the service.
     * Previous and next go to the service only when it holds this list; otherwise they just move
     * the local cursor and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent msgIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
                    msgIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

                    startService(msgIntent);

                    sendAnalyticsEvent();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent msgIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(msgIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());

                    startService(msgIntent);
                } else {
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
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent msgIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(msgIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between two modes; the toast names the new mode.
                Playlist.ShuffleMode pm = getShuffleMode();
                String modeString;
                int resId;
                if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
                    resId = R.string.audio_shuffle_is_on;
                    modeString = getString(resId);
                    pm = Playlist.ShuffleMode.SHUFFLE;
                } else {
                    resId = R.string.audio_shuffle_is_off;
                    modeString = getString(resId);
                    pm = Playlist.ShuffleMode.SEQUENTIAL;
                }
                setShuffleMode(pm, modeString);
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; the toast names
                // the new mode.
                Playlist.RepeatMode rm = getRepeatMode();
                String modeString;
                int resId;
                boolean showMessage = true;
                switch (rm) {
                    case OFF:
                        resId = R.string.repeating_current_song;
                        modeString = getString(resId);
                        rm = Playlist.RepeatMode.ONE_TRACK;
                        break;

                    case ONE_TRACK:
                        resId = R.string.repeating_all_songs;
                        modeString = getString(resId);
                        rm = Playlist.RepeatMode.ALL_TRACKS;
                        break;

                    case ALL_TRACKS:
                        resId = R.string.repeat_is_off;
                        modeString = getString(resId);
                        rm = Playlist.RepeatMode.OFF;
                        break;

                    default:
                        modeString = null;
                        showMessage = false;
                        break;
                }

                if (showMessage) {
                    setRepeatMode(rm, modeString);
                }
            }
        }
    }

    // Reconciles the cache state of each playlist item with the files on disk and the player state
    final class SyncTask
            extends AsyncTask<Object, Void, Object> {
        /**
         * Must be set before execute; the background thread reads the activity's playlist and
         * services through it.
         */
        Audio622917 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentItem;
                // With storage unavailable no file counts as present, so cached flags are cleared
                // and downloaded entries reset to NONE.
                boolean allowed = NetworkState.isStorageAvailable();
                boolean queueEnabled = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With this list playing, its current item is marked by state; otherwise the
                    // current item is AudioItem.empty().
                    if (isPlaying) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = activity.playlist.size();

                    int i = 0;
                    // The loop stops early when the task is cancelled.
                    for (CacheItem.CacheState state; i < count;) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;
                                boolean idMatch = item.isSameAs(currentItem);

                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem cachedItem = activity.cacheService.getCacheItem(url);

                                    // An item flagged as cached whose file is missing loses the
                                    // flag.
                                    if (cachedItem.cached) {
                                        boolean cacheExists = false;
                                        if (allowed) {
                                            if (activity.cacheService != null) {
                                                if (cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                                    cacheExists =
                                                        new File(activity.cacheService.getFilePath(cachedItem.fileName))
                                                            .exists();
                                                }
                                            }
                                        }
                                        if (!cacheExists) {
                                            activity.cacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else {
                                        CacheItem.CacheState cacheState = cachedItem.state;
                                        // A DOWNLOADED item not yet flagged gets the flag if its
                                        // file exists, or is reset to NONE if not; either way
                                        // counts as a change.
                                        if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                            boolean cacheExists = false;
                                            if (allowed) {
                                                if (activity.cacheService != null) {
                                                    if (cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                                        cacheExists =
                                                            new File(activity.cacheService.getFilePath(cachedItem.fileName))
                                                                .exists();
                                                    }
                                                }
                                            }
                                            if (cacheExists) {
                                                activity.cacheService.setItemFlag(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                    state = cachedItem.state;
                                    // Queued remote items that are not live streams are started
                                    // when downloads are allowed.
                                    if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                        if (item.isRemote()) {
                                            if (!item.trackType.isLiveStream()) {
                                                activity.cacheService.downloadFile(item.url);
                                            }
                                        }
                                    } else if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        // A row still marked as playing or streaming is set to
                                        // STOPPED unless it is the current item of this list.
                                        if (!isPlaying || !idMatch) {
                                            activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }

                                // The current item takes its state from the service: playing and
                                // streaming gives STREAMING, playing gives PLAYING, paused gives
                                // PAUSED.
                                if (isPlaying && idMatch) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            state = CacheItem.CacheState.STREAMING;
                                        } else {
                                            state = CacheItem.CacheState.PLAYING;
                                        }
                                    } else {
                                        if (activity.audioService.isPaused()) {
                                            state = CacheItem.CacheState.PAUSED;
                                        } else {
                                            // The index is advanced here because continue skips
                                            // the increment at the bottom of the loop; without it
                                            // the loop would repeat the same item.
                                            i++;
                                            continue;
                                        }
                                    }

                                    activity.cacheService.setItemStatus(url, state);
                                    changed = true;
                                }
                            }
                        } else {
                            break;
                        }
                        i++;
                    }
                } else {
                    // Without the audio service only the file checks run; no playing states are
                    // changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (!isCancelled()) {
                            AudioItem item = activity.playlist.getItem(i);
                            if (item != null) {
                                String url = item.url;

                                if (activity.cacheService.hasItem(url)) {
                                    CacheItem cachedItem = activity.cacheService.getCacheItem(url);
                                    if (cachedItem.cached) {
                                        boolean cacheExists = false;
                                        if (allowed) {
                                            if (activity.cacheService != null) {
                                                if (cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                                    cacheExists =
                                                            new File(activity.cacheService.getFilePath(cachedItem.fileName))
                                                                    .exists();
                                                }
                                            }
                                        }
                                        if (!cacheExists) {
                                            activity.cacheService.setItemFlag(url, false);
                                            changed = true;
                                        }
                                    } else {
                                        CacheItem.CacheState cacheState = cachedItem.state;
                                        if (cacheState == CacheItem.CacheState.DOWNLOADED) {
                                            boolean cacheExists = false;
                                            if (allowed) {
                                                if (activity.cacheService != null) {
                                                    if (cachedItem.fileName != null && cachedItem.fileName.length() > 0) {
                                                        cacheExists =
                                                                new File(activity.cacheService.getFilePath(cachedItem.fileName))
                                                                        .exists();
                                                    }
                                                }
                                            }
                                            if (cacheExists) {
                                                activity.cacheService.setItemFlag(url, true);
                                            } else {
                                                activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                            }
                                            changed = true;
                                        }
                                    }
                                }
                            }
                        } else {
                            break;
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.cacheService == null) {
                    }
                }
            }
            // The result is boxed to a Boolean that onPostExecute unboxes.
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                // Rows are redrawn only when something changed and the task was not cancelled.
                if (changed && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
