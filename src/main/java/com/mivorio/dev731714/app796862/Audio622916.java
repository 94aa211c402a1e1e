/*
 * Shows one playlist of audio tracks with a player bar and routes list taps, context-menu picks
 * and button clicks to the playback service as intents. AudioService is bound in onStart and
 * AudioCacheService in onCreate, and both connections publish their service into fields that most
 * methods check for null. The playlist is loaded, expanded or saved by
 * Audio622916_PlaylistManager, a started service that hands the list over through its static
 * current playlist and reports back with local broadcasts. Shuffle and repeat modes are kept in
 * shared preferences and pushed to both the local and the service playlist. Setting a sound and
 * fetching track info are multi-step flows whose state lives in the pending fields, so the order
 * of callbacks matters.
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
 * The activity is its own click, item-click and context-menu listener, which is why refreshAdapter
 * hands this to the PlaylistAdapter three times. Playback state shown here always comes from the
 * bound AudioService, while the list and its current index come from the local playlist field.
 */
public class Audio622916 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Stays -1 in the shown code and is passed to AppInfo.getAppName to build the fallback share
     * text when a track yields no now-playing text.
     */
    int appId = -1;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ActivityChecker activityChecker = new MivorioActivity.ActivityChecker();
    private LocalBroadcastManager localBroadcast;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private Playlist playlist;
    private CacheSession cacheSession;

    private String statusText;
    private int toolbarColor;

    /**
     * Context-menu group ids. Each entry is added with the track position as its item id, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     * onCreateItemContextMenu adds groups 1, 2, 3, 4 and 6; onContextItemSelected also handles the
     * download and playback groups.
     */
    private final static int CONTEXT_GROUP_RINGTONE=1;
    private final static int CONTEXT_GROUP_NOTIFICATION=2;
    private final static int CONTEXT_GROUP_ALARM=3;
    private final static int CONTEXT_GROUP_SHARE=4;
    private final static int CONTEXT_GROUP_TRACKINFO=6;
    private final static int CONTEXT_GROUP_DOWNLOAD_AND_PLAY=11;
    private final static int CONTEXT_GROUP_DOWNLOAD=12;
    private final static int CONTEXT_GROUP_CANCEL_DOWNLOAD=13;
    private final static int CONTEXT_GROUP_PLAY_STREAMING=14;
    private final static int CONTEXT_GROUP_PLAY_DOWNLOADED=15;
    private final static int CONTEXT_GROUP_PAUSE=16;
    private final static int CONTEXT_GROUP_STOP=17;
    private final static int CONTEXT_GROUP_RESET_PROGRESS=18;
    private final static int CONTEXT_GROUP_DELETE_DOWNLOADED=19;

    /**
     * REQUEST_WRITE_SETTINGS tags the system settings screen started with startActivityForResult.
     * The three FILE_PERMISSION_REQUEST values serve both as runtime-permission request codes and
     * as the kind of sound kept in pendingRequestCode, and are mapped to RingtoneManager types in
     * setSoundWithPermission and onRequestPermissionsResult.
     */
    private final static int REQUEST_WRITE_SETTINGS=50;
    private final static int FILE_PERMISSION_REQUEST_RINGTONE=1;
    private final static int FILE_PERMISSION_REQUEST_NOTIFICATION=2;
    private final static int FILE_PERMISSION_REQUEST_ALARM=3;

    /**
     * Ids for the showDialog/onCreateDialog mechanism. Showing DIALOG_GETTING_TRACK_INFO is what
     * starts the fetch, because onPrepareDialog launches the task for pendingTrackItem.
     */
    private final static int DIALOG_TRACK_INFO =2;
    private final static int DIALOG_GETTING_TRACK_INFO =3;

    /**
     * Refreshed from PodcastPreferences in each onStart; the intents built here still pass
     * PLAYER_TYPE 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Carry the sound kind and row across the asynchronous permission steps; -1 means nothing
     * pending. Every dialog button, cancel and permission result resets both, so a stale request
     * cannot fire later.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one on
     * screen instead of queuing another.
     */
    private Toast toast = null;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Placeholder tints replaced by applyControlColors in onCreate and again when the toolbar
     * swatch is ready.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * bindingStarted becomes true as soon as bindService is called and serviceBound only in
     * onServiceConnected. onStop unbinds when either is set, so a bind still in progress is
     * released too.
     */
    private boolean serviceBound = false, cacheBound;
    private boolean bindingStarted = false;

    /**
     * Each flag gates both adding its context-menu entry and acting on it in
     * onContextItemSelected; showShareAction decides whether the toolbar share item is kept.
     */
    private boolean showRingtoneMenu = true, showNotificationMenu = true, showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    /**
     * Toggled on each BlinkTimer tick so the current-time label alternates between visible and
     * invisible while playback is paused; stopBlinking leaves it visible.
     */
    private boolean blinkOn = false;
    /**
     * The tick does nothing until currentTimeView has been looked up by setCurrentTime, so
     * blinking needs at least one time update first.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override public void run() {
            if(currentTimeView!=null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created while the activity is constructed, on the main thread, so results from background
     * track-info tasks are posted through it before touching dialogs or fields shown in the UI.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton, pauseButton;
    private TextView totalTimeView, currentTimeView, titleView;
    private SeekBar seekBar;
    private int lastRotation = -1;

    //If not -1, play track at this index in our playlist once binding to the audio service already started or finishes.
    private int autoPlayTrack = -1;
    //If true, play first track in our playlist once binding to the audio service already started or finishes.
    private boolean autoPlayFirst;

    /**
     * True when the track resources need PlaylistManager to expand them; it drives the refresh
     * action, the reload in onRestart and the save in onStop, and survives recreation through the
     * saved state.
     */
    private boolean playlistExpandable;
    /**
     * True while the track-info dialog should be on screen; saved and restored so the dialog
     * content and scroll position can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Set when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean retainingConfig;

    /**
     * The track whose info is being fetched; parcelled in onSaveInstanceState so a fetch
     * interrupted by recreation restarts when the dialog is prepared again.
     */
    AudioItem pendingTrackItem;
    int trackInfoScrollY;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it and
     * clear this field.
     */
    TrackInfoTask trackInfoTask;

    private View trackInfoView;
    /**
     * Volatile, as it is read when onPrepareDialog decides whether a live stream's url counts as
     * new via isNewBadHtml.
     */
    volatile String lastBadHtml;
    /**
     * Text shown by onPrepareDialog; a null or empty value hides that section's heading, divider
     * and text.
     */
    String trackInfoTitle, trackInfoDescription, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast;

    /**
     * refreshItem is null until the menu keeps the refresh item. startProgressWhenReady records a
     * request to animate made before then, and needRefreshAction decides whether the item is kept
     * at all.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Builds the share text for one track. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)", followed by a space and the url when hasShareableUrl is true.
     * A track without a title yields only its url. Non-empty text is wrapped in
     * R.string.listening_to; a null track, or one with neither title nor url, gives "".
     */
    private String getNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            boolean hasTitle = title != null && title.length() > 0;
            if (hasTitle) {
                String artistName = track.artist, albumName = track.album, albumYear = track.year;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasAlbumName = albumName != null && albumName.length() > 0;
                boolean hasAlbumYear = albumYear != null && albumYear.length() > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty, and the parts are joined with ", " in that order.
                if (hasArtistName || hasAlbumName || hasAlbumYear) {
                    title += " (";
                    if (hasArtistName) {
                        title += artistName;
                        if (hasAlbumName)
                            title += ", " + albumName;
                        if (hasAlbumYear)
                            title += ", " + albumYear;
                    } else if (hasAlbumName) {
                        title += albumName;
                        if (hasAlbumYear)
                            title += ", " + albumYear;
                    } else if (hasAlbumYear) {
                        title += albumYear;
                    }
                    title += ")";
                }
                nowPlayingText = title;
                if (track.hasShareableUrl()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += track.url;
                }
            } else {
                // Without a title the url is used as is, whether or not it is shareable.
                String uri = track.url;
                if (uri != null && uri.length() > 0)
                    nowPlayingText = track.url;
            }
        }
        // An empty string is returned unwrapped so callers can detect it and substitute the app
        // name.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : nowPlayingText;
    }

    /**
     * Stores the request first so the dialog and permission callbacks know which sound and row to
     * set. Without storage permission it either explains with a dialog or requests directly, using
     * the sound kind as request code; with it, the sound is set at once.
     */
    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this one listener to both buttons, so which
                        // tells OK from Cancel; only OK keeps the pending request alive and asks
                        // for the permission.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio622916.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };
                // Back or a touch outside the dialog also drops the pending request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Any other ringtoneType sets nothing, yet the pending fields are still cleared below.
            switch(ringtoneType) {
                case FILE_PERMISSION_REQUEST_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case FILE_PERMISSION_REQUEST_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case FILE_PERMISSION_REQUEST_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks PlaylistManager to read the stored playlist JSON, passing the maximum age it may have.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.action.LOAD", null, this, Audio622916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622916_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Preference file for the repeat and shuffle modes only; list position and player state go to
     * getPreferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns OFF when nothing is stored and null only when no preferences object exists. valueOf
     * throws IllegalArgumentException for a stored name that no RepeatMode constant has.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            String key = "REPEAT_MODE";
            String modeStr = prefs.getString(key, Playlist.RepeatMode.OFF.name());
            return Playlist.RepeatMode.valueOf(modeStr);
        } else {
            return null;
        }
    }

    /**
     * The playlist, service and OFF fallbacks are reached only when getSavedRepeatMode returns
     * null, since a stored or default value is otherwise always returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode==null) {
            if(playlist!=null) {
                mode = playlist.repeatMode;
            } else if(audioService!=null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the icon and stores it with
     * a synchronous commit. The toast appears only for a non-empty message; the options menu
     * passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if(audioService!=null)
            audioService.setRepeatMode(mode);
        if(playlist!=null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage!=null && toastMessage.length()>0)
            showToast(toastMessage);
    }

    /**
     * Same scheme as getSavedRepeatMode, with SEQUENTIAL as the default when nothing is stored.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            String key = "PLAYLIST_MODE";
            String modeStr = prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(modeStr);
        } else {
            return null;
        }
    }

    /**
     * The playlist, service and SEQUENTIAL fallbacks are reached only when no preferences object
     * exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode==null) {
            if(playlist!=null) {
                mode = playlist.shuffleMode;
            } else if(audioService!=null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Switching to SEQUENTIAL only changes the mode field on both lists; no reordering call is
     * made here. Switching to SHUFFLE shuffles the local list first so hasSameOrder below can
     * compare against it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if(playlist!=null) {
            playlist.shuffleMode = mode;
            if(mode==Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService!=null ? audioService.getPlaylist() : null;
        if(servicePlaylist!=null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when hasSameOrder says it does not share
            // order with ours, which was just shuffled above. The service list also needs no
            // shuffle when there is no local playlist to share with.
            if(mode==Playlist.ShuffleMode.SHUFFLE && (playlist==null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage!=null && toastMessage.length()>0)
            showToast(toastMessage);
    }

    /**
     * Creates the adapter on first use and later just swaps its playlist, then scrolls back to the
     * saved row. Any requested autoplay runs only when both the playlist and the service exist;
     * otherwise the flags stay set for onServiceConnected.
     */
    private void refreshAdapter() {
        if(recyclerView==null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio622916));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter!=null)
                adapter.setPlaylist(playlist);
        }
        restoreListIndex();
        if(playlist!=null && audioService!=null) {
            // autoPlayTrack takes precedence over autoPlayFirst. Example: AutoPlayTrack 3 while
            // the service is playing another list is neither stopped nor paused, so nothing plays,
            // yet both flags are cleared and no later retry happens.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if(message==null || message.length()==0)
            return;
        if(toast==null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if(toast!=null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * True for any non-null value differing from lastBadHtml; with lastBadHtml null, every
     * non-null url counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html!=null && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty key, then checks that the file at the service's
     * path for that key exists on disk.
     */
    private boolean isCachedFileAvailable(String key) {
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getFilePath(key)).exists();
    }

    /**
     * Asks before opening the system screen that grants modifying system settings for this
     * package. Its return is handled in onActivityResult with REQUEST_WRITE_SETTINGS, which
     * resumes the stored request.
     */
    private void requestWriteSettingsPermission(int ringtonePermissionRequest, int position) {
        pendingRequestCode = ringtonePermissionRequest;
        pendingTrackIndex = position;
        DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener permissionCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), permissionListener, permissionCancelListener);
    }

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new list to the playlist field beforehand, so matches and
        // isSameAs below compare the service's list with this same new object.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    // If the service plays a different playlist the method returns here, and the
                    // service keeps its own list untouched.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise that item is looked up in the new list, first as an
                    // item and then by url, with -1 when the service has no current item.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            index = newPlaylist.indexOf(serviceTrack);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(serviceTrack.url);
                        } else
                            index = -1;
                    }
                    // An index that is still invalid leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list inherits the service's playback state, which saveListState later
                // stores.
                newPlaylist.playerState = audioService.getState();
            }
            // The service gets the new list whenever it has no playlist or plays this one.
            // startPosition is reset to 0 together with it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads the activity-private "listIndex", defaulting to 0, and scrolls there; nothing happens
     * before the layout manager exists.
     */
    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs!=null) {
            int position = prefs.getInt("listIndex", 0);
            if(layoutManager!=null)
                layoutManager.scrollToPosition(position);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, plus the player
     * state and current track when a playlist exists.
     */
    private void saveListState() {
        if(layoutManager==null)
            return;
        int firstCompletelyVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(firstCompletelyVisiblePosition==-1)
            firstCompletelyVisiblePosition = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs!=null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor!=null) {
                editor.putInt("listIndex", firstCompletelyVisiblePosition);
                if(playlist!=null) {
                    AudioService.PlaybackState state = playlist.playerState;
                    editor.putString("playerState", state.name());
                    int trackIndex = playlist.getCurrentIndex();
                    editor.putInt("currentTrack", trackIndex);
                }
                editor.commit();
            }
        }
    }

    /**
     * The same listener serves both buttons, and the cancel listener handles back or outside
     * touches, so every way of leaving the dialog reaches one of the two.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener)
            .setNegativeButton(android.R.string.cancel, okListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * True only when both service and playlist exist and the service's list is the same playlist
     * as ours.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this activity's playlist,
     * play in every other case. The buttons are looked up lazily.
     */
    private void updatePlayButtons(boolean playing) {
        final boolean showPlay = !playing || !isPlayingCurrentPlaylist();
        if(playButton==null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton!=null)
            playButton.setVisibility(showPlay ? View.VISIBLE : View.GONE );
        if(pauseButton==null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton!=null)
            pauseButton.setVisibility(showPlay ? View.GONE : View.VISIBLE );
    }

    /**
     * SHUFFLE tints with activeColor; SEQUENTIAL resets the icon and tints with inactiveColor. The
     * default branch covers any other constant.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton view = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(view!=null) {
            int color=inactiveColor;
            switch(mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color=activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. In the ALL_TRACKS branch the primary-color filter is
     * replaced by the activeColor filter applied after the switch, so ONE_TRACK and ALL_TRACKS end
     * with the same tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        final ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view!=null) {
            int color=inactiveColor;
            switch(mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color=activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color=activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * With stream info, the title becomes the track title, two line separators and the song title,
     * and the stream block lists status, listeners, peak, maximum and bitrate on separate lines.
     * Status online is shown for any non-zero status. Artist, album and year are emptied so those
     * sections hide.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo2 info) {
        // TrackInfo2.empty() is compared by identity, so only that exact instance counts as no
        // info.
        if(info!=null && info!=TrackInfo2.empty()) {
            String crlf = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title+crlf+crlf+info.getSongTitle() : item.title;
            trackInfoShoutcast = getString(info.status!=0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist="";
        trackInfoAlbum="";
        trackInfoYear="";
        trackInfoDescription = item.description;
    }

    /**
     * Called from a task callback, so task and pending item are cleared at once while the dialog
     * swap is posted to the main thread. Removing the progress dialog before showDialog makes
     * onPrepareDialog run with the freshly filled fields.
     */
    private void showTrackInfo(final AudioItem track, final TrackInfo2 info) {
        trackInfoTask=null;
        pendingTrackItem=null;
        if(handler !=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(track.url);
                }
            });
        }
    }

    /**
     * Copies the service position into the seek bar and label, then reschedules itself after 1000
     * ms only while the service is playing. A position of -1 shows "0:00". It is posted on the
     * seek bar, so it runs on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService!=null && seekBar!=null) {
                int seekPosition = audioService.getPosition();
                if(seekPosition!=-1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater,1000);
            }
        }
    };

    /**
     * Reads the service instance from the binder's serviceRef, then refreshes the player bar and
     * starts blinking if our playlist is paused. It then reconciles playlists and runs any
     * autoplay that refreshAdapter could not run because the service was not yet bound.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            refreshPlayerView();
            if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            if(playlist!=null && audioService!=null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist receives ours, with autoplay turned off
                // so it does not start playing by itself.
                if(servicePlaylist==null || servicePlaylist.size()==0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already plays this playlist, its instance is adopted so the
                    // activity, adapter and service share one object with one current index. The
                    // adapter cast assumes refreshAdapter has already set it.
                    boolean updated = playlist.isSameAs(servicePlaylist);
                    if (updated) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Binding may finish after the playlist is ready; in that case the requested
                // autoplay runs here, with the same check of the service's state as in
                // refreshAdapter. Both flags are cleared so autoplay happens only once.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()));
                if(autoPlayTrack>=0) {
                    if(canAutoPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    if(canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayFirst = false;
                }
            }
            // Indicators are redrawn from the saved modes, because getShuffleMode and
            // getRepeatMode consult preferences before the playlist.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService still refers to the old instance, so
            // playTrack will bind again while null checks still pass.
            serviceBound = false;
        }
    };

    /**
     * Switches the cache service to the shared cache file, then merges the older activity-specific
     * file into it and deletes that file. The switch runs first, so the merge happens after the
     * service uses the shared name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            final String oldName = "Audio622916_cache.dat";
            final String currentName = "audio_cache.dat";
            audioCacheService.switchCache(currentName);
            audioCacheService.mergeAndDelete(oldName);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The cache session depends on the connection and is dropped with it.
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Negative positions are ignored; RecyclerView reports NO_POSITION as -1 for rows no longer
     * bound.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Every entry uses the row position as item id and its action as group. A null track gets a
     * generic header and no track-info entry. The ringtone entry also requires hasTelephony,
     * matching the refusal in setAsSound.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_GROUP_TRACKINFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony())
                menu.add(CONTEXT_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(CONTEXT_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(CONTEXT_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(CONTEXT_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * A color of -1 means to take the toolbar theme's text color. Play, pause, prev, next, title
     * and both times use activeColor, while shuffle and repeat use the theme's secondary text
     * color derived from it, or activeColor when the theme attribute is missing.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarThemeRes), activeColor);
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeColor);
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(activeColor);
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null)
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null)
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(activeColor);
    }

    /**
     * statusText is saved with the instance state and compared against the no_track placeholder
     * elsewhere, so it is updated even if the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(titleView==null)
            titleView = (TextView)findViewById(R.id.track_title);
        if(titleView!=null)
            titleView.setText(title);
    }

    private void setCurrentTime(String time) {
        if(currentTimeView==null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView!=null)
            currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        if(totalTimeView==null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView!=null)
            totalTimeView.setText(time);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * not a ringtone on a device without telephony. Only then is SetRingtoneService started with
     * the item, the playlist folder and the RingtoneManager type; its outcome is broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item!=null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if(!hasTelephony() && ringtoneType== RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The seek bar is looked up again on each call because onStop drops it. Controls are enabled
     * only when the service plays this playlist; otherwise everything is reset to "0:00", the
     * placeholder title and the play button, and rows are redrawn.
     */
    private void refreshPlayerView() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar!=null) {
            if(audioService!=null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.isPrepared()) {
                    final int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is taken from the service only when no title view is cached,
                    // nothing is shown, or the placeholder is shown. playTrack clears titleView to
                    // force this, while an error text set by the receiver is otherwise kept.
                    if(titleView==null || statusText==null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    final int seekPosition = audioService.getPosition();
                    if(seekPosition!=-1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    final int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is installed on each refresh. Only user drags seek, and only while
                // the service still plays this playlist; the label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                });
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private static String getEventName()
    {
        return "Audio".toLowerCase()+"_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other value; setAsSound only ever passes the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: "+ringtoneType);
    }

    /**
     * Sets the local current index first, then hands the whole playlist and a play intent with
     * TRACK_INDEX to the service through startService. The adapter returns the item, so a null
     * item or unbound service stops after the index change.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            // serviceBound can be false while audioService is still set after a disconnect, so the
            // play intent is sent and a new bind is started as well.
            if (!serviceBound) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlayerView();
        }
    }

    /**
     * The playlist is passed through the manager's static current playlist rather than the intent,
     * so it must be set before the SAVE intent starts the service.
     */
    private void savePlaylistState() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.action.SAVE", null, this, Audio622916_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622916_playlist.json");
        Audio622916_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops only when the time label has been found, and leaves it visible so a pause that ends
     * mid-blink does not hide the time.
     */
    private void stopBlinking() {
        if(blinkTimer!=null && currentTimeView!=null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Expands the refresh action view as a progress indicator; before the menu exists the request
     * is remembered and replayed in onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        startProgressWhenReady = refreshItem==null;
        if(refreshItem!=null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    private void stopRefreshAnimation() {
        if(refreshItem!=null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenReady = false;
    }

    /**
     * Builds an empty playlist with the current modes and the class name as id, publishes it as
     * the manager's current playlist and passes the resource arrays holding track files, titles,
     * descriptions and types. The manager expands and saves it, then broadcasts PLAYLIST_EXPANDED,
     * which stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio622916_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622916/playlist_35";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Playlist currentPlaylist = expander.build();
        Audio622916_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622916_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622916_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622916_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622916_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622916_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Play resends the playlist with its current index, or 0 without a playlist. Prev and next go
     * to the service when it plays this playlist and otherwise only move the local index and
     * redraw. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, back to OFF.
     */
    @Override
    public void onClick(View view) {
        if(view==null)
            return;
        int buttonId = view.getId();
        if(buttonId==R.id.play) {
            if (audioService!=null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play, pause and stop are ignored until the service is bound, since the intents
                // target audioService.getClass().
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if(buttonId==R.id.pause) {
            if (audioService!=null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.stop) {
            if(audioService!=null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (buttonId == R.id.prev) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist!=null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (buttonId == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist!=null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (buttonId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode==Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (buttonId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode) {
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

    /**
     * Below API 23 modifying system settings needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = Settings.System.canWrite(this);
        return canWriteSettings;
    }

    /**
     * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean hasTelephony = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasTelephony;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622916_activity_title);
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
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * resultCode is not consulted; the permission is read again with canWriteSettings. When
     * granted and a request is pending, setSoundWithPermission continues the flow, which may still
     * ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Item id -1 means the entry carries no row and goes to the superclass. Every other id is a
     * playlist position, and the group selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId==-1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        switch (groupId) {
            case CONTEXT_GROUP_TRACKINFO: {
                if(playlist!=null) {
                    AudioItem track = playlist.getItem(itemId);
                    if(track!=null) {
                        // The track is stored before showDialog because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_GROUP_RINGTONE: {
                if (showRingtoneMenu) {
                    // Write-settings permission comes first, then storage permission in
                    // setSoundWithPermission; both steps keep the same sound kind and row.
                    if (canWriteSettings())
                        setSoundWithPermission(FILE_PERMISSION_REQUEST_RINGTONE, itemId);
                    else
                        requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_RINGTONE, itemId);
                }
                break;
            }
            case CONTEXT_GROUP_NOTIFICATION: {
                if (showNotificationMenu) {
                    if (canWriteSettings())
                        setSoundWithPermission(FILE_PERMISSION_REQUEST_NOTIFICATION, itemId);
                    else
                        requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_NOTIFICATION, itemId);
                }
                break;
            }
            case CONTEXT_GROUP_ALARM: {
                if (showAlarmMenu) {
                    if (canWriteSettings())
                        setSoundWithPermission(FILE_PERMISSION_REQUEST_ALARM, itemId);
                    else
                        requestWriteSettingsPermission(FILE_PERMISSION_REQUEST_ALARM, itemId);
                }
                break;
            }
            case CONTEXT_GROUP_SHARE: {
                if (showShareMenu) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track!=null) {
                            String nowPlayingText = getNowPlayingText(track);
                            // A track giving no text falls back to "listening to" the app name, so
                            // the share intent always carries some text.
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent!=null)
                        startActivity(shareIntent);
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY: {
                if(playlist!=null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        // A fresh IdGenerator request code keeps this PendingIntent from being
                        // matched with, and overwriting, one created earlier for another track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String pendingTitle = track.title;
                        // The play intent carries the row, playlist id, manager action prefix,
                        // title and a PendingIntent that reloads the playlist JSON, so playback
                        // can start after the download even if this activity is gone.
                        Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622916_PlaylistManager.getActionPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", pendingTitle);
                        Intent loadIntent = Audio622916_PlaylistManager.createLoadIntent(this, "Audio622916_playlist.json");
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // A bound cache service gets the download queued directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY set starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(track.url, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    // Live streams and tracks that are not downloadable are ignored without any
                    // message.
                    if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(track.url);
                        }
                    }
                }
                break;
            }
            case CONTEXT_GROUP_CANCEL_DOWNLOAD: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null)
                        audioCacheService.cancelDownload(track.url);
                }
                break;
            }
            // Both playback groups call playTrack the same way; this method does not choose
            // between streaming and the downloaded copy.
            case CONTEXT_GROUP_PLAY_STREAMING:
            case CONTEXT_GROUP_PLAY_DOWNLOADED: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_GROUP_PAUSE: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; other rows are ignored.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case CONTEXT_GROUP_RESET_PROGRESS: {
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    // For the track now playing, the player also seeks to 0; for any other row
                    // only the stored progress is zeroed, which needs a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.updateProgress(playlist.getUrl(itemId), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case CONTEXT_GROUP_DELETE_DOWNLOADED: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCached(track.url);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Binds the cache service, inflates the player controls and wires listeners, restores saved
     * state, then decides autoplay and how to obtain the playlist. It ends by recording the
     * rotation and applying theme colors, which the toolbar swatch later refines.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio622916_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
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
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack is honoured only on a fresh start, so recreation after rotation does
            // not restart playback.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Example: a fresh launch from a notification sets autoPlayFirst false, so the service
        // keeps its current track; a fresh launch from elsewhere requests the first track.
        autoPlayFirst = savedInstanceState == null && !fromNotification;
        // If the manager is already loading, for example after recreation, no second load starts;
        // the result arrives through PlaylistManagerReceiver.
        if (!Audio622916_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622916_track_types, R.array.Audio622916_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A stored playlist up to one day old is reused unless track info is being restored.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built directly from the resource arrays and shown
                // at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622916/playlist_35";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this, R.array.Audio622916_track_files,
                        R.array.Audio622916_track_titles, R.array.Audio622916_track_descriptions, R.array.Audio622916_track_types);
                resourceExpander.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // After recreation the saved flags are kept; they are recomputed only on a fresh
            // start.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio622916_track_types, R.array.Audio622916_track_files);
            if (Audio622916_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        applyControlColors(-1);
    }

    /**
     * The track-info view is inflated once and kept in trackInfoView, which onPrepareDialog fills
     * and onSaveInstanceState reads the scroll from. Both OK and cancel clear showingTrackInfo so
     * a recreated activity does not reopen the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels a running task and removes the dialog so
                // it is built anew next time; with no task nothing is removed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share action is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and an animation requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem!=null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Unbinds the cache service bound in onCreate, pairing the two calls over the activity's
     * lifetime; the player connection is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    /**
     * Repeat items need a playlist. Shuffle items leave handled false, so the superclass also sees
     * them. Refresh saves the scroll position before expanding. Share prefers the service's
     * now-playing text while it is prepared, then the local current track, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if(audioService!=null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String nowPlayingText = "";
                if (audioService!=null && audioService.isPrepared()) {
                    String activeTitle = audioService.getNowPlayingText();
                    // The service's no_track placeholder is not shared as a title.
                    if (activeTitle != null && activeTitle.length()>0 && !activeTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, activeTitle);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track!=null && track.hasShareableUrl()) {
                        if (nowPlayingText.length() > 0)
                            nowPlayingText += " ";
                        nowPlayingText += track.url;
                    }
                } else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and player state are saved on every pause so restoreListIndex can return to
     * them later.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingConfig = false;
    }

    /**
     * For the info dialog each of the five sections is shown only when its text is non-empty, and
     * the scroll position is restored after layout through post.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // For a live stream whose uri differs from lastBadHtml, its details are fetched with
            // StreamInfoTask. Otherwise an empty TrackInfo2 is shown straight away.
            final AudioItem track = pendingTrackItem;
            // pendingTrackItem is reassigned before each fetch because showTrackInfo and the
            // callbacks clear it when the result arrives.
            if (track != null) {
                if (track.trackType.isLiveStream()) {
                    if (isNewBadHtml(track.url)) {
                        pendingTrackItem = track;
                        StreamInfoTask infoTask = new StreamInfoTask(new StreamInfoTask.Callback() {
                            @Override
                            public void onResult(TrackInfo2 info) {
                                showTrackInfo(track, info);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // The track is then shown without stream info: onResult gets null
                            }
                        });
                        trackInfoTask = infoTask;
                        infoTask.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, TrackInfo2.empty());
                    return;
                }
                pendingTrackItem = track;
                TrackInfoCallback metadataListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info leaves artist, album and year null, which hides those
                        // sections, and the title falls back to the track's own.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null;
                        final String album = info != null ? info.album : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are read through an AssetFileDescriptor; if openFd fails, the
                // dialog is shown with the track's own data, like an empty stream info.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = track.url;
                        String folder = playlist != null ? playlist.folder : "Audio622916/playlist_35";
                        // Assets live under folder when it is set, e.g. folder "audio" and
                        // uri "a.mp3" give "audio/a.mp3". With a null or empty folder the uri is
                        // used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(track, TrackInfo2.empty());
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track is read from its url by UrlInfoTask, with the same callback as
                // assets.
                UrlInfoTask remoteTask = new UrlInfoTask(metadataListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.url});
                return;
            }
            // Without a pending track there is nothing to fetch, so the progress dialog is removed
            // through a post after this preparation returns.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the current modes; any repeat mode
     * other than ONE_TRACK and ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleModeItem!=null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if(subMenu!=null) {
                Playlist.ShuffleMode currentMode = getShuffleMode();
                int activeSubmenuItemId = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem activeSubmenuItem = subMenu.findItem(activeSubmenuItemId);
                if(activeSubmenuItem!=null)
                    activeSubmenuItem.setChecked(true);
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if(repeatModeItem!=null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if(subMenu!=null) {
                Playlist.RepeatMode currentMode = getRepeatMode();
                int activeSubmenuItemId = R.id.repeat_mode_off;
                switch(currentMode) {
                    case ONE_TRACK:
                        activeSubmenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        activeSubmenuItemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem activeSubmenuItem = subMenu.findItem(activeSubmenuItemId);
                if(activeSubmenuItem!=null)
                    activeSubmenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the sound kind and the row comes from pendingTrackIndex. A denial or
     * empty result sets nothing, and the pending fields are cleared for every request code,
     * including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case FILE_PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case FILE_PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only for expandable playlists: an EXPANDED status triggers another expansion, and SAVED
     * reloads the stored list if it is at most one day old; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio622916_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
     * Marks that the activity is being recreated with retained state; onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is read from the live view only while the info dialog is showing;
     * otherwise it is not written, and onCreate restores it as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService unless bound or binding, then registers each receiver once; onStop
     * unregisters them and nulls the fields so the next start registers them again. The player bar
     * is refreshed last.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindingStarted) {
            bindingStarted = true;
            Intent serviceIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null)
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver==null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
        }
        refreshPlayerView();
    }

    /**
     * The playlist is saved only when no manager load, save or expansion is running. Then the sync
     * task is cancelled, the player is unbound, receivers are removed, cached views dropped and
     * the refresh animation stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio622916_PlaylistManager.isSaving(this)
                && !Audio622916_PlaylistManager.isLoading(this) && !Audio622916_PlaylistManager.isExpanding(this))
            savePlaylistState();
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindingStarted) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingStarted = false;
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
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; text colors are reapplied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles PlaylistManager results. LOADED and EXPANDED adopt the manager's current playlist,
     * restore the saved modes, sync the service and redraw; NOT_LOADED starts an expansion; an
     * ERROR with status ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // previous local one; a service without a list counts as the same.
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622916_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is saved again right away; after EXPANDED this step is
                    // skipped because the expansion was requested with SAVE_AFTER_EXPANDING.
                    savePlaylistState();

                    // samePlaylist implies audioService was non-null when it was computed, so the
                    // service then receives the new list.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerView();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio622916_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev731714.app796862.Audio622916.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if(status!=null) {
                    // valueOf throws IllegalArgumentException for a status string without a
                    // matching PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver  {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * All playback broadcasts are ignored unless the service is playing this activity's playlist,
     * so another player's events never change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio622916.this.isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state string, so the service must send a
                // PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                switch(state) {
                    case Preparing:
                        if(audioService!=null)
                            Audio622916.this.setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        Audio622916.this.stopBlinking();
                        if(Audio622916.this.seekBar!=null)
                            Audio622916.this.seekBar.setProgress(0);
                        Audio622916.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshPlayerView();
                        updatePlayButtons(true);
                        Audio622916.this.stopBlinking();
                        break;
                    // Pause starts the blinking time label; Preparing, Playing and Stopped stop it
                    // again.
                    case Paused:
                        updatePlayButtons(false);
                        if(Audio622916.this.blinkTimer!=null)
                            Audio622916.this.blinkTimer.start();
                        break;
                    case Stopped:
                        if(Audio622916.this.seekBar==null)
                            Audio622916.this.seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(Audio622916.this.seekBar!=null)
                            Audio622916.this.seekBar.setProgress(0);
                        Audio622916.this.setCurrentTime("0:00");
                        updatePlayButtons(false);
                        Audio622916.this.stopBlinking();
                        // On Stop the title is blanked unless it already shows the no_track
                        // placeholder.
                        if(Audio622916.this.statusText!=null && !Audio622916.this.statusText.equals(getString(R.string.no_track)))
                            Audio622916.this.setTrackTitle("");
                        break;
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio622916.this.recyclerView.getAdapter();
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio622916.this.seekBar!=null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    Audio622916.this.seekBar.setProgress(position);
                    Audio622916.this.setCurrentTime(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the placeholder. While stopped and a real title is shown,
                // a new text blanks it, matching the title reset on Stop.
                if(nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if(audioService!=null && audioService.getState()== AudioService.PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }
                Audio622916.this.setTrackTitle(nowPlayingText);
            } else if("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if(errorText!=null)
                    Audio622916.this.setTrackTitle(errorText);
            }
        }
    }

    /**
     * Reconciles the cache service's records for every playlist row with the files on disk and the
     * player state, off the main thread. It reads everything through its activity field, so that
     * field has to refer to this activity before execute. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio622916 activity;

        @Override protected final void onCancelled() {
        }

        @Override protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist!=null && activity.audioCacheService!=null) {
                boolean cacheAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // Bring the cached items' flags and statuses in line with the files on disk and the player state.
                if(activity.audioService!=null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of its current item. No track here then matches, so sameTrack stays
                    // false.
                    AudioItem serviceTrack = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i=0 ; i<count && !isCancelled() ; i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track!=null) {
                            String uri = track.url;
                            boolean sameTrack = track.isSameAs(serviceTrack);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A row flagged as cached loses the flag when storage or its file
                                // is missing. A DOWNLOADED row without the flag gets the flag if
                                // the file exists, and otherwise falls back to NONE.
                                if(cacheItem.cached) {
                                    if (!(cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state==CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // QUEUED rows start downloading when the network allows it. A
                                // PLAYING or STREAMING row that is not the service's current track
                                // becomes STOPPED.
                                if (downloadAllowed && cacheStatus==CacheItem.CacheState.QUEUED) {
                                    if(track.isDownloadable() && !track.trackType.isLiveStream())
                                        activity.audioCacheService.downloadFile(track.url);
                                } else if ((cacheStatus==CacheItem.CacheState.PLAYING || cacheStatus==CacheItem.CacheState.STREAMING) && (!samePlaylist || !sameTrack)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current row gets STREAMING, PLAYING or PAUSED from the
                            // player; if the player is neither playing nor paused, the row is left
                            // unchanged.
                            if(samePlaylist && sameTrack) {
                                CacheItem.CacheState playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    else
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemStatus(uri, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the cached flag and DOWNLOADED state are reconciled;
                    // playback states are not touched.
                    int count = activity.playlist.size();
                    for(int i=0 ; i<count && !isCancelled() ; i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track!=null) {
                            String uri = track.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if(cacheItem.cached) {
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state!=CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(activity.playlist!=null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        /**
         * The result is a Boolean; rows are redrawn only if the task was not cancelled and
         * something changed.
         */
        @Override protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && activity.recyclerView!=null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter!=null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
