/*
 * Shows an audio playlist with transport controls and drives playback through a bound
 * AudioService. Per-row context menus set a track as ringtone, notification or alarm sound, share
 * it, show its tag and stream info, or manage its cached download through AudioCacheService. The
 * playlist is either built directly from resource arrays or loaded and expanded in the background
 * by Audio622905_PlaylistManager, whose local broadcasts reach PlaylistManagerReceiver;
 * syncServicePlaylist then hands the result to the service and PlaylistAdapter displays it.
 * Service events come back through AudioServiceReceiver, and progressUpdater polls the position
 * once a second while playing. The cache service is bound from onCreate to onDestroy, the player
 * service and all three receivers from onStart to onStop, and shuffle and repeat modes are kept in
 * a SharedPreferences file and reapplied to every playlist the activity takes over.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the control buttons and as PlaylistAdapter's listener for row
 * taps and row context menus. Most fields are shared between lifecycle callbacks, service
 * connections and broadcast receivers. Null checks on the service and on views are what keep these
 * callbacks working when they arrive in an unexpected order.
 */
public class Audio622905
extends MivorioActivity
implements View.OnClickListener,
PlaylistAdapter.ItemClickListener,
PlaylistAdapter.ContextMenuListener {
    /**
     * Non-null only between registration in onStart and unregistration in onStop; the null check
     * there keeps a second onStart from registering a duplicate receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Every user checks it for
     * null because clicks, broadcasts and playlist loads can arrive before the binding has
     * completed.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStop unbinds when either is set, because the connection is
     * registered from the moment bindService is called.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * One Toast reused by showToast, so a quick series of shuffle or repeat messages updates a
     * single toast instead of creating one per tap.
     */
    private Toast toast = null;
    /**
     * Local broadcasts stay inside this process; all three receivers register through it.
     */
    private LocalBroadcastManager broadcastManager;

    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. While it is null, the download and delete actions fall
     * back to startService intents to AudioCacheService, and the cancel action does nothing.
     */
    private AudioCacheService cacheService;
    private CacheSession cacheMonitor;

    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Carry the chosen sound code (1 to 3) and playlist row across the asynchronous rationale
     * dialog, system permission prompt and write-settings screen. -1 in either means no request is
     * pending, and onActivityResult only resumes when both are set.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    private PlaylistManagerReceiver playlistReceiver;
    private int toolbarColor;
    private static boolean enabled;
    /**
     * Passed to AppInfo.getAppName when a share text falls back to the app name; -1 is its only
     * value in this code.
     */
    int headerColor = -1;
    /**
     * URL of the last live stream whose info fetch reported an error. It is written by
     * StreamInfoTask's callback off the main thread and read by isNewHtml on the main thread,
     * hence volatile. It is saved with the instance state, so a failing stream is not fetched
     * again after recreation.
     */
    volatile String lastBadHtml;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ActivityChecker parentChecker = new MivorioActivity.ActivityChecker();
    /**
     * The refresh menu item, kept so the refresh animation can be started or stopped later. It is
     * null while the menu has not been created or when the refresh action has been removed.
     */
    private MenuItem refreshItem;
    /**
     * True when the playlist is built by the playlist manager service rather than directly from
     * resources. It enables saving in onStop and reloading in onRestart, and it is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. Whichever of
     * refreshList or onServiceConnected first sees both a playlist and a service uses it to start
     * row 0, then clears it.
     */
    private boolean autoPlayOnStart;
    /**
     * Remembers that the refresh animation was requested before the menu item existed.
     * onCreateOptionsMenu starts the animation when this is set, and the flag is saved across
     * recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; set for expandable playlists.
     */
    private boolean needRefreshAction;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingConfig;
    /**
     * Starting tint for the controls, replaced by applyToolbarTheme once a toolbar theme or swatch
     * color resolves. secondaryColor is the tint used for the shuffle and repeat indicators in
     * their inactive state.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Runs these checks in order: external storage is mounted, a playlist exists, the row is
     * valid, the track is not a live stream and, for ringtones, the device has telephony. The
     * first failing check shows a long toast and stops. Otherwise SetRingtoneService receives the
     * item, the playlist folder and rtype (1, 2 or 4). getSoundTypeName, used for two of the
     * messages, throws for any other rtype.
     */
    private void setRingtone(int trackIndex, int rtype) {
        if (!Audio622905.isExternalStorageMounted()) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{Audio622905.this.getSoundTypeName(rtype)}), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        if (Audio622905.this.playlist != null) {
            // isValidIndex guards getItem, so an out-of-range row ends in the could-not-get-item
            // toast.
            AudioItem item = Audio622905.this.playlist.isValidIndex(trackIndex) ? Audio622905.this.playlist.getItem(trackIndex) : null;
            if (item != null) {
                // Live streams are refused for every sound type.
                if (item.trackType.isLiveStream()) {
                    Toast toast = Toast.makeText((Context)this, (CharSequence)Audio622905.this.getString(R.string.unable_to_set_live_stream, new Object[]{Audio622905.this.getSoundTypeName(rtype)}), (int)1);
                    toast.show();
                    return;
                }
                // Only type 1, the ringtone, needs a phone radio; notification and alarm sounds
                // still go ahead on devices without telephony.
                if (!Audio622905.this.hasTelephony() && rtype == 1) {
                    Toast toast = Toast.makeText((Context)this, (int)R.string.unable_to_set_ringtone_on_wifi, (int)1);
                    toast.show();
                    return;
                }
                // The work happens in SetRingtoneService; SetRingtoneReceiver listens for its
                // RINGTONE_SET and ERROR actions.
                Intent intent = new Intent((Context)Audio622905.this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", Audio622905.this.playlist.folder);
                intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", rtype);
                this.startService(intent);
            } else {
                Toast toast = Toast.makeText((Context)this, (int)R.string.error_could_not_get_selected_item, (int)1);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText((Context)this, (int)R.string.error_no_playlist, (int)1);
            toast.show();
        }
    }

    /**
     * Turns sound type 1, 2 or 4 into the localized name used in error toasts. Callers must
     * translate menu code 3 (alarm) to 4 first, as requestSetSound and onRequestPermissionsResult
     * do; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case 1: {
                return this.getString(R.string.ringtone);
            }
            case 2: {
                return this.getString(R.string.notification_sound);
            }
            case 4: {
                return this.getString(R.string.alarm_sound);
            }
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * From API 23 the user must grant WRITE_SETTINGS access, so this asks
     * Settings.System.canWrite; below API 23 it returns true without checking.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite((Context)this);
        }
        return true;
    }

    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. If the system
     * service is unavailable, the device is treated as having telephony and the ringtone option
     * stays offered.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        boolean result = true;
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Second stage of a sound request, reached once write-settings access is present. It stores
     * the request in the pending fields first, because both permission paths finish asynchronously
     * in onRequestPermissionsResult. Without storage permission it shows a rationale dialog when
     * Android asks for one, or requests the permission directly. With the permission, it maps the
     * menu code to a sound type and sets the sound at once.
     */
    private void requestSetSound(int soundType, int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when storage access is already
        // granted; any other value means it must be requested.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE. showConfirmDialog gives the
                        // Cancel button this same listener, so Cancel arrives as -2, falls into
                        // default and drops the pending request.
                        switch (which) {
                            case -1: {
                                // Uses the stored sound code as the request code, so
                                // onRequestPermissionsResult can tell 1, 2 and 3 apart without
                                // other state.
                                ActivityCompat.requestPermissions(Audio622905.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio622905.this.pendingSoundType);
                                break;
                            }
                            default: {
                                Audio622905.this.pendingSoundType = -1;
                                Audio622905.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    // Back or a touch outside the dialog also drops the pending request, leaving
                    // nothing for a later result to resume.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio622905.this.pendingSoundType = -1;
                        Audio622905.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // The request code carries the sound type back to onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        // Menu codes 1 and 2 match the sound types, but code 3 (alarm) becomes type 4. For
        // example, choosing the alarm entry on row 5 with permission already held calls
        // setRingtone(5, 4).
        switch (soundType) {
            case 1: {
                setRingtone(trackIndex, 1);
                break;
            }
            case 2: {
                setRingtone(trackIndex, 2);
                break;
            }
            case 3: {
                setRingtone(trackIndex, 4);
                break;
            }
        }
        // The request is finished here, so the pending fields return to -1.
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * First stage of a sound request when WRITE_SETTINGS access is missing. After the user
     * confirms, it opens the system page that manages that access for this package, with request
     * code 50. onActivityResult then checks access again and, if granted, resumes through
     * requestSetSound with the stored pair, which may still ask for storage permission.
     */
    private void requestWriteSettings(final int soundType, final int trackIndex) {
        this.pendingSoundType = soundType;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI selects this app's entry on the settings page.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        Audio622905.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio622905.this.pendingSoundType = -1;
                        Audio622905.this.pendingTrackIndex = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public void onCancel(DialogInterface dialog) {
                Audio622905.this.pendingSoundType = -1;
                Audio622905.this.pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio622905_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Both buttons share okListener and are told apart by its which argument; cancelListener
     * covers dismissal without a button.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. The list position and player
     * state go to the activity's own getPreferences(0) file instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", 0);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent activities, read from a resource array for the base class.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks the view up once and caches it; a layout without time_total makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText((CharSequence)text);
        }
    }

    /**
     * May be called from a fetch task's callback thread, so it clears the task state at once and
     * posts all view work to uiHandler. The posted code removes progress dialog 3, fills the
     * trackInfo fields that onPrepareDialog copies into the sheet, and opens dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo2 info, final TrackInfo tags) {
        this.infoTask = null;
        this.pendingInfoItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable(){

                @Override
                public void run() {
                    Audio622905.this.removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    String shoutcast;
                    // TrackInfo2.empty() is compared by identity, so only real server data adds
                    // the listener lines. A result that became the empty instance shows only the
                    // title.
                    if (info != null && info != TrackInfo2.empty()) {
                        // Example: item title "Radio One" and server song title "Evening Show"
                        // give "Radio One", a blank line, then "Evening Show". An empty server
                        // song title leaves just "Radio One".
                        Audio622905.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
                        // A non-zero status shows the server as online; the following lines fill
                        // the listener and bitrate strings from the same info object.
                        shoutcast = Audio622905.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl + Audio622905.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners})
                                + nl + Audio622905.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners})
                                + nl + Audio622905.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners})
                                + nl + Audio622905.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Audio622905.this.trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    Audio622905.this.trackInfoShoutcast = shoutcast;
                    // Artist, album and year come from the tags of an asset or a file; without
                    // tags they are cleared so that values from an earlier track do not appear in
                    // the sheet.
                    Audio622905.this.trackInfoArtist = tags != null ? tags.artist : "";
                    Audio622905.this.trackInfoAlbum = tags != null ? tags.album : "";
                    Audio622905.this.trackInfoYear = tags != null ? tags.year : "";
                    // The description always comes from the playlist item, whatever the fetch
                    // returned.
                    Audio622905.this.trackInfoDescription = item.description;
                    // New info always opens scrolled to the top; only a recreated activity
                    // restores a saved scroll offset.
                    Audio622905.this.trackInfoScrollY = 0;
                    Audio622905.this.showingTrackInfo = true;
                    Audio622905.this.showDialog(2);
                    Audio622905.this.isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Stores the text in statusText even when the view is missing. onSaveInstanceState saves that
     * field, and updatePlaybackUi and AudioServiceReceiver compare it with the no_track string.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText((CharSequence)text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * A customColor of -1 means there is no swatch color. primaryColor then becomes the toolbar
     * theme's text color, or stays unchanged when the theme attribute is missing. secondaryColor
     * is the theme's secondary text color derived from primaryColor, or primaryColor itself when
     * there is no theme. Transport buttons, track title and times take primaryColor. The shuffle
     * and repeat indicators start with secondaryColor and are recolored by their update methods.
     */
    private void applyToolbarTheme(int customColor) {
        if (customColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                customColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext((Context)this, toolbarThemeId));
                this.primaryColor = customColor;
            }
        } else {
            this.primaryColor = customColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId((Context)this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext((Context)this, toolbarThemeId), this.primaryColor);
        }
        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nowPlaying = (TextView)this.findViewById(R.id.track_title);
        if (nowPlaying != null) {
            nowPlaying.setTextColor(this.primaryColor);
        }
        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }
        ImageView prevButton = (ImageView)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Picks icon and tint from the mode. OFF, and any other value, shows the plain repeat icon in
     * secondaryColor and returns early. ONE_TRACK shows the repeat-one icon and ALL_TRACKS the
     * plain icon, both ending in primaryColor, so an active mode stands out from the off state.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView indicator = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.primaryColor;
                    break;
                }
            }
            // Both active modes end here with primaryColor in SRC_IN mode.
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, then stores
     * the mode name, which getRepeatMode reads back first from then on. Menu selections pass null
     * feedback and show no toast; the indicator button passes a message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String feedback) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(newMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = newMode;
        }
        this.updateRepeatIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", newMode.name());
                // commit writes synchronously. The stored name must remain a RepeatMode constant
                // because getSavedRepeatMode parses it with valueOf.
                ed.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            this.showToast(feedback);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it primaryColor; SEQUENTIAL and any other mode
     * show the shuffle icon in secondaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int color;
        ImageButton indicator = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                default: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.primaryColor;
                }
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each when
     * switching to SHUFFLE. The service's list is not shuffled again when it already has the local
     * list's order, for instance when onServiceConnected made both fields refer to the same
     * playlist.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String feedback) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist svcPlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = newMode;
            // Without a local playlist, the service's list is always reshuffled.
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !svcPlaylist.hasSameOrder(this.playlist) : true)) {
                svcPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(newMode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", newMode.name());
                ed.commit();
            }
        }
        if (feedback != null && feedback.length() > 0) {
            this.showToast(feedback);
        }
    }

    /**
     * The stored preference decides whenever getPrefs returns a file. Because getSavedShuffleMode
     * defaults to SEQUENTIAL, the fallback chain (local playlist, then service, then SEQUENTIAL)
     * applies only if that file is unavailable.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        Playlist.ShuffleMode newMode = this.getSavedShuffleMode();
        if (newMode != null) {
            shuffleMode = newMode;
        } else {
            shuffleMode = this.playlist != null ? this.playlist.shuffleMode : (this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
        }
        return shuffleMode;
    }

    /**
     * Returns SEQUENTIAL when nothing is stored; valueOf throws IllegalArgumentException if the
     * stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            savedMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedMode;
    }

    /**
     * Same precedence as getShuffleMode: stored preference first, then local playlist, then
     * service, and finally OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        Playlist.RepeatMode newMode = this.getSavedRepeatMode();
        if (newMode != null) {
            repeatMode = newMode;
        } else {
            repeatMode = this.playlist != null ? this.playlist.repeatMode : (this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
        }
        return repeatMode;
    }

    /**
     * Defaults to OFF when nothing is stored; an unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedMode = null;
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            savedMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return savedMode;
    }

    /**
     * Null or empty messages are ignored. The toast is created once with a short duration, and
     * after that only its text changes.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText((Context)this, (CharSequence)"", (int)0);
            }
            if (this.toast != null) {
                this.toast.setText((CharSequence)msg);
                this.toast.show();
            }
        }
    }

    /**
     * Callers pass true when the service is playing; pause is shown only if the service also holds
     * this activity's playlist. Exactly one of the two buttons is VISIBLE (0) and the other GONE
     * (8). For example, while the service plays another activity's list, play is shown.
     */
    private void updatePlayPauseButtons(boolean visible) {
        boolean isPlaying = visible && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True only when bound and the service's playlist isSameAs the local one. It gates seeking,
     * the routing of prev and next, and every event in AudioServiceReceiver.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * "mounted" is Environment.MEDIA_MOUNTED; read-only or removed storage counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * The playlist is passed through the manager's static setCurrentPlaylist rather than as an
     * intent extra, and the service is told to write it to Audio622905_playlist.json. The
     * PLAYLIST_SAVED action that playlistReceiver listens for is ignored there.
     */
    private void savePlaylist() {
        Intent intent = new Intent(ACTION_SAVE_ASYNC, null, (Context)this, Audio622905_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622905_playlist.json");
        Audio622905_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Builds the share text. Title "Song", artist "Band", year "1999" and a URL give "Song (Band,
     * 1999)", a space, then the URL. Without a title, only the URL is used. A non-empty result
     * is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String desc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one of artist, album and year is set. For
                // example, title "Song" with album "Live" and year "2001" but no artist gives
                // "Song (Live, 2001)"; with only a year it gives "Song (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    desc = title + " (";
                    if (haveArtist) {
                        desc = desc + artist;
                        if (haveAlbum) {
                            desc = desc + ", " + album;
                        }
                        if (haveYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (haveAlbum) {
                        desc = desc + album;
                        if (haveYear) {
                            desc = desc + ", " + year;
                        }
                    } else if (haveYear) {
                        desc = desc + year;
                    }
                    desc = desc + ")";
                } else {
                    desc = title;
                }
                // The URL is appended only when the item reports a shareable URL.
                if (item.hasShareableUrl()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + item.url;
                }
            } else if (item.url != null && item.url.length() > 0) {
                desc = item.url;
            }
        }
        // An empty result stays empty instead of being wrapped, so callers can substitute the
        // app-name message.
        return desc.length() > 0 ? this.getString(R.string.listening_to, new Object[]{desc}) : desc;
    }

    /**
     * Stores the first fully visible row, plus the local playlist's player state name and current
     * track. A result of -1, meaning no row is fully visible as in an empty list, is saved as 0.
     * It is called on every pause and before a manual refresh, so the list can be scrolled back
     * after the adapter is refilled.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                if (this.playlist != null) {
                    ed.putString("playerState", this.playlist.playerState.name());
                    ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Scrolls to the stored row, or 0 if none is stored; refreshList calls it each time the
     * adapter receives a playlist.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * The playlist shown in the list. Manager broadcasts replace it wholesale, and
     * onServiceConnected may swap in the service's own instance, so code should read the field
     * fresh rather than keep a reference.
     */
    private Playlist playlist;
    /**
     * Feature switches for the context menu entries and the share action; onContextItemSelected
     * checks them again before acting.
     */
    private boolean showRingtoneItem = true;
    private boolean showNotificationItem = true;
    private boolean showAlarmItem = true;
    private boolean showShareItem = true;
    private boolean showShareAction = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView totalTimeView;
    private View trackInfoView;
    /**
     * Contents of the track-info sheet. showTrackInfo fills them, onPrepareDialog copies them into
     * views, and they are saved with the instance state so a recreated activity shows the same
     * sheet.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private ImageButton playButton;
    /**
     * The item whose info is being fetched. It is saved as a Parcelable so a recreated activity
     * knows a fetch was running, and it is cleared when the fetch finishes, fails or is cancelled.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch; cancelling the progress dialog or onDestroy cancels it.
     */
    TrackInfoTask infoTask;
    /**
     * True while the info sheet should be visible. The sheet's OK button or a cancel clears it,
     * and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Actions sent to Audio622905_PlaylistManager to save or to expand the playlist in the
     * background.
     */
    private static final String ACTION_SAVE_ASYNC = "com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_ASYNC = "com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.EXPAND";

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText((CharSequence)text);
        }
    }

    /**
     * Request codes 1 to 3 are the sound codes requestSetSound used. A non-empty result whose
     * first entry is 0 (PERMISSION_GRANTED) resumes setRingtone with the stored row, with code 3
     * becoming sound type 4. A denied or empty result does nothing. The pending fields are reset
     * after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setRingtone(this.pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        this.pendingSoundType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Request code 50 comes from requestWriteSettings. The result code is not used; access is
     * checked again instead. If access is granted and a request is still pending, it resumes
     * through requestSetSound; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingSoundType != -1 && this.pendingTrackIndex != -1) {
                    this.requestSetSound(this.pendingSoundType, this.pendingTrackIndex);
                }
            } else {
                this.pendingSoundType = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. While the
     * service plays this playlist and is prepared, the bar's maximum becomes the duration, and its
     * progress, the time labels and the title follow the service. Otherwise everything returns to
     * the idle state with the no_track title, and the rows are redrawn.
     */
    private void updatePlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is overwritten only when none has been set or it still reads
                    // no_track, so text set by an earlier broadcast survives.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    String timeStart = "0:00";
                    int pos = this.audioService.getPosition();
                    // -1 means the position is unknown; the bar and label then show the start.
                    if (pos != -1) {
                        this.seekBar.setProgress(pos);
                        timeStart = TimeFormatter.format(pos);
                    } else {
                        this.seekBar.setProgress(0);
                    }
                    this.setCurrentTimeText(timeStart);
                    String timeEnd = "0:00";
                    int dur = this.audioService.getDuration();
                    if (dur != -1) {
                        timeEnd = TimeFormatter.format(dur);
                    }
                    this.setTotalTimeText(timeEnd);
                    // Starts the once-a-second polling only while actually playing;
                    // progressUpdater stops reposting itself when playback ends.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

                    // Only user drags seek the player, and only for this playlist. The
                    // programmatic setProgress calls from polling and broadcasts arrive with
                    // fromUser false and are ignored. The time label follows a drag either way.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio622905.this.audioService != null) {
                            if (Audio622905.this.isPlayingCurrentPlaylist()) {
                                Audio622905.this.audioService.seekTo(progress);
                            }
                            Audio622905.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Passes the service's playing flag to updatePlayPauseButtons.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Redraws the rows so none keeps showing a playing state.
                RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Binds the cache service, inflates the controls and wires their buttons, sets up the list,
     * and restores saved state. It then obtains the playlist. If the manager is already loading,
     * the activity waits for its broadcast. An expandable playlist is loaded from the saved file.
     * Otherwise the playlist is built directly from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        int activityNameRes = R.string.Audio622905_activity_title;
        this.setToolbarTitle(activityNameRes);
        ViewStub controls = (ViewStub)this.findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
            controls.setInflatedId(-1);
            View controlsView = controls.inflate();
            // Hides the stub if inflation produced no view.
            if (controlsView == null) {
                controls.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener((View.OnClickListener)this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener((View.OnClickListener)this);
        }
        ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener((View.OnClickListener)this);
        }
        this.playlistView = (RecyclerView)this.findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // when items change.
        this.playlistView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager((Context)this);
        this.playlistView.setLayoutManager(this.layoutManager);
        Intent intent = null;
        boolean reloading = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match those written in onSaveInstanceState, including LastBad7Html.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track-info fetch was interrupted; it shortens the
            // reload leeway below.
            reloading = this.pendingInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean fromNotification = false;
        intent = this.getIntent();
        if (intent != null) {
            // The AutoPlayTrack row is honored only on first creation, not after recreation; -1
            // means none.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Auto-play of row 0 applies only to a fresh launch that did not come from the
        // notification.
        this.autoPlayOnStart = savedInstanceState == null && !fromNotification;
        // While the manager is loading, its result arrives as a broadcast to playlistReceiver
        // (registered in onStart), so no second load is started.
        if (!Audio622905_PlaylistManager.isLoading(this)) {
            Playlist.PlaylistExpander expander;
            this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio622905_track_types, R.array.Audio622905_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // 86,400,000 ms is 24 hours. The leeway is sent as MAX_AGE_MILLISECS and drops to
                // 0 when a track-info fetch was interrupted or the info sheet was open.
                long leeway = reloading || this.showingTrackInfo ? 0L : 86400000L;
                this.loadPlaylist(leeway);
            } else {
                // Builds the playlist synchronously from four parallel resource arrays, with the
                // stored shuffle and repeat modes and the class name as its id.
                expander = new Playlist.PlaylistExpander(this);
                expander.folder = "Audio622905/playlist_26";
                expander = expander.addTracks((Context)this, R.array.Audio622905_track_files, R.array.Audio622905_track_titles, R.array.Audio622905_track_descriptions, R.array.Audio622905_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.id = this.getClass().getName();
                this.playlist = expander.build();
                this.refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the expandable flag is computed here; after recreation it comes
                // from the saved state.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable((Context)this, R.array.Audio622905_track_types, R.array.Audio622905_track_files);
            }
            // Shows the refresh animation while an expansion is still running.
            if (Audio622905_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 means no swatch yet; onToolbarSwatchReady reapplies the colors once one exists.
        this.applyToolbarTheme(-1);
    }

    /**
     * Asks the manager to read Audio622905_playlist.json, with leewayMs as the maximum age. The
     * answer comes back as PLAYLIST_LOADED, which adopts the playlist, or as PLAYLIST_NOT_LOADED,
     * which starts a full expansion.
     */
    private void loadPlaylist(long leewayMs) {
        Intent loadIntent = new Intent("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.action.LOAD", null, (Context)this, Audio622905_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622905_playlist.json");
        loadIntent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", leewayMs);
        this.startService(loadIntent);
    }

    // Hands the given playlist to the service, keeping the service's current track where it can be found.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing before the service is bound or without a new playlist.
        if (this.audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = this.audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.checkConsistency();
                // Both callers set this.playlist to newPlaylist first, so this compares the
                // service's playlist with the new one. If they differ and the service's list is a
                // different playlist altogether, the method returns and the service keeps its own
                // list.
                if (!svcPlaylist.matches((Object)this.playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index if it still points at the service's current item.
                    // Otherwise it searches newPlaylist for the current item, first as an item and
                    // then by URL. Example: the service plays item X at index 3, but X now sits at
                    // index 5 of the new list, so index becomes 5.
                    int index = svcPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(svcPlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state into the new playlist.
                newPlaylist.playerState = this.audioService.getState();
            }
            // The service always receives the playlist here, including when it had none before,
            // and its startPosition is reset to 0.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Loads the content ad again once the base class reports the delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * A customColor of -1 means none and leaves the controls' background alone. swatchColor goes
     * to applyToolbarTheme, where -1 again falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int customColor, int swatchColor) {
        if (customColor != -1) {
            this.toolbarColor = customColor;
            LinearLayout controlLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(swatchColor);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Group ids encode the action and item ids the playlist row, and onContextItemSelected decodes
     * both: 6 is info, 1 ringtone, 2 notification, 3 alarm and 4 share. An invalid row yields an
     * empty menu. The ringtone entry also needs telephony, and the info entry needs an item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int rowIndex) {
        if (this.playlist != null && this.playlist.isValidIndex(rowIndex)) {
            AudioItem item = this.playlist.getItem(rowIndex);
            if (item != null) {
                menu.setHeaderTitle((CharSequence)item.title);
                menu.add(6, rowIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.showRingtoneItem && this.hasTelephony()) {
                menu.add(1, rowIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationItem) {
                menu.add(2, rowIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                menu.add(3, rowIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                menu.add(4, rowIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Binds the player service, registers the three receivers and refreshes the controls; onStop
     * undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Read on every start, so a changed player preference applies after returning.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a repeated
        // onStart does not bind twice.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null, (Context)this, AudioService.class);
            // Player type 0 is sent with the bind intent, as it is with the play intents.
            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Shows the idle state until onServiceConnected supplies the service and calls this again.
        this.updatePlaybackUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll row on every pause, so restoreListPosition finds it after returning or
     * after the list is refilled.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read from the live sheet only
     * while it is showing; otherwise no offset is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.refreshPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Acts only for expandable playlists. It refreshes the ad, then the manager's stored status
     * decides: EXPANDED expands again, and SAVED reloads the saved file with a 24-hour leeway.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio622905_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept for a configuration change; onPause resets the
        // flag.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, and cancels
     * the cache sync. It unbinds the player even if binding has not finished, unregisters the
     * receivers and nulls them so onStart registers them anew. It also drops cached views so later
     * calls look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio622905_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * Cancels an info fetch, stops the blinker and unbinds the cache service that onCreate bound.
     * cacheService is cleared so no later action uses it.
     */
    @Override
    public void onDestroy() {
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingInfoItem = null;
        this.audioService = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.unbindService(this.cacheConnection);
        this.cacheBound = false;
        this.cacheService = null;

        super.onDestroy();
    }

    /**
     * Inflates the menu. The share item is either always shown as an action (2 is
     * SHOW_AS_ACTION_ALWAYS) with its own icon, or removed when disabled. The refresh item is kept
     * only when needRefreshAction is set, and a refresh requested before the menu existed starts
     * its animation now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every show, and dialog 3 starts the fetch
     * for pendingInfoItem. A fetch result goes through showTrackInfo, which closes dialog 3 and
     * opens dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String title = this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title);
                    titleView.setText((CharSequence)title);
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // For each of artist, album, year, server info and description, the heading,
                // divider and text are shown only when the value is non-empty. Otherwise all three
                // become GONE (8), so the sheet has no empty sections.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistView != null) {
                        artistView.setText((CharSequence)this.trackInfoArtist);
                        artistView.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumView != null) {
                        albumView.setText((CharSequence)this.trackInfoAlbum);
                        albumView.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearView != null) {
                        yearView.setText((CharSequence)this.trackInfoYear);
                        yearView.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText((CharSequence)this.trackInfoShoutcast);
                        shoutcastView.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText((CharSequence)this.trackInfoDescription);
                        descriptionView.setVisibility(0);
                        // The scroll is posted so it runs after the sheet has been laid out;
                        // scrolling before that would be clamped to the top.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable(){

                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio622905.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(8);
                    }
                }
            }
        } else if (id == 3) {
            // The item chosen from the context menu, or the one restored after recreation; when it
            // is null, the progress dialog is removed.
            final AudioItem item = this.pendingInfoItem;
            if (item != null) {
                // Live streams query the stream URL unless it is the one that failed last, in
                // which case the sheet opens without server data.
                if (item.trackType.isLiveStream()) {
                    if (this.isNewHtml(item.url)) {
                        this.pendingInfoItem = item;
                        StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback(){

                            // Anything that is not a TrackInfo2, including null after an error,
                            // becomes the empty instance and shows no server lines.
                            @Override
                            public void onResult(TrackInfo2 info) {
                                TrackInfo2 info2 = info instanceof TrackInfo2 ? (TrackInfo2)info : TrackInfo2.empty();
                                Audio622905.this.showTrackInfo(item, info2, null);
                            }

                            // Called on the fetch's thread; onResult(null) follows and opens the
                            // sheet without server data.
                            @Override
                            public void onError(String html, int errorCode) {
                                Audio622905.this.lastBadHtml = item.url;
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(streamCallback);
                        this.infoTask = streamTask;
                        streamTask.execute(new String[]{item.url});
                        return;
                    }
                    this.showTrackInfo(item, TrackInfo2.empty(), null);
                    return;
                }
                this.pendingInfoItem = item;
                TrackInfoCallback audioCallback = new TrackInfoCallback(){

                    // A null tag result only closes the progress dialog; no sheet is shown.
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        if (info == null) {
                            this.fail();
                            return;
                        }
                        Audio622905.this.showTrackInfo(item, TrackInfo2.empty(), info);
                    }

                    // The tags could not be read
                    private void fail() {
                        Audio622905.this.infoTask = null;
                        Audio622905.this.pendingInfoItem = null;
                        if (Audio622905.this.uiHandler != null) {
                            Audio622905.this.uiHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    Audio622905.this.removeDialog(3);
                                }
                            });
                        }
                    }
                };
                // Asset tracks are opened from the APK's assets; any other URL is read by
                // UrlInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(audioCallback);
                    this.infoTask = assetTask;
                    try {
                        // The asset path is the playlist folder plus the URL. Folder
                        // "Audio622905/playlist_26" and URL "intro.mp3" give
                        // "Audio622905/playlist_26/intro.mp3"; a null or empty folder leaves the
                        // URL alone.
                        String assetPath = item.url;
                        String folder = this.playlist != null ? this.playlist.folder : "Audio622905/playlist_26";
                        if (folder != null && !"".equals(folder)) {
                            assetPath = folder + "/" + assetPath;
                        }
                        // openFd throws IOException for a missing asset or one stored compressed;
                        // the catch then shows the sheet with only the item's title and
                        // description.
                        AssetFileDescriptor assetFd = this.getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[]{assetFd});
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        this.infoTask = null;
                        this.pendingInfoItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Runnable(){

                                @Override
                                public void run() {
                                    Audio622905.this.showTrackInfo(item, TrackInfo2.empty(), null);
                                }
                            });
                        }
                        return;
                    }
                }
                UrlInfoTask urlTask = new UrlInfoTask(audioCallback);
                this.infoTask = urlTask;
                urlTask.execute(new String[]{item.url});
                return;
            }
            if (this.uiHandler != null) {
                this.uiHandler.post(new Runnable(){

                    @Override
                    public void run() {
                        Audio622905.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * True for a non-null URL other than the last one that failed. Only the most recent failure is
     * remembered, so a different failing stream replaces it.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Managed dialogs. Dialog 2 is the info sheet, whose inflated view is kept in trackInfoView
     * for onPrepareDialog and for saving its scroll offset. Dialog 3 is an indeterminate progress
     * dialog shown while a fetch runs. Closing the sheet clears showingTrackInfo, and cancelling
     * the progress dialog cancels the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from((Context)this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio622905.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio622905.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only when a fetch is running; otherwise the cancelled dialog is
                        // simply dismissed.
                        if (Audio622905.this.infoTask != null) {
                            Audio622905.this.infoTask.cancel(true);
                            Audio622905.this.infoTask = null;
                            Audio622905.this.pendingInfoItem = null;
                            Audio622905.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * Maps the group id to an action on the row given by the item id: 1 to 3 set a sound, 4
     * shares, 6 shows info, 11 and 12 download, 13 cancels a download, 14 and 15 play, 16 pauses,
     * 17 stops, 18 resets progress and 19 deletes the cached file. Unknown groups go to the base
     * class; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist row set in onCreateItemContextMenu. An id of -1 goes to
        // the base class.
        int rowIndex = item.getItemId();
        if (rowIndex != -1) {
            switch (item.getGroupId()) {
                case 1: {
                    if (!this.showRingtoneItem) break;
                    // WRITE_SETTINGS access is checked first; storage permission follows inside
                    // requestSetSound.
                    if (this.canWriteSettings()) {
                        this.requestSetSound(1, rowIndex);
                        break;
                    }
                    this.requestWriteSettings(1, rowIndex);
                    break;
                }
                case 2: {
                    if (!this.showNotificationItem) break;
                    if (this.canWriteSettings()) {
                        this.requestSetSound(2, rowIndex);
                        break;
                    }
                    this.requestWriteSettings(2, rowIndex);
                    break;
                }
                case 3: {
                    if (!this.showAlarmItem) break;
                    if (this.canWriteSettings()) {
                        this.requestSetSound(3, rowIndex);
                        break;
                    }
                    this.requestWriteSettings(3, rowIndex);
                    break;
                }
                case 4: {
                    if (!this.showShareItem) break;
                    String msg = "";
                    Intent result = null;
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(rowIndex);
                        if (track != null) {
                            msg = this.describeItem(track);
                            // When the track gives no text, the share falls back to the app name.
                            if (msg.length() == 0) {
                                msg = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.headerColor)});
                            }
                            result = new Intent("android.intent.action.SEND");
                            result.setType("text/plain");
                            result.putExtra("android.intent.extra.TEXT", msg);
                        } else {
                            Toast toast = Toast.makeText((Context)this, R.string.error_could_not_get_selected_item, (int)1);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText((Context)this, R.string.error_no_playlist, (int)1);
                        toast.show();
                    }
                    if (result == null) break;
                    this.startActivity(result);
                    break;
                }
                case 6: {
                    if (this.playlist == null) break;
                    AudioItem track = this.playlist.getItem(rowIndex);
                    if (track == null) break;
                    // Setting the pending item before showDialog lets onPrepareDialog start the
                    // fetch for it.
                    this.pendingInfoItem = track;
                    this.showDialog(3);
                    break;
                }
                case 11: {
                    AudioItem track;
                    if (this.playlist == null || (track = this.playlist.getItem(rowIndex)) == null) break;
                    // Only remote, non-live tracks can be cached; the others are ignored.
                    if (!track.isRemote() || track.trackType.isLiveStream()) break;
                    // Play and load each get their own request code from IdGenerator.next(), so
                    // these PendingIntents are not merged with earlier ones whose intents compare
                    // equal.
                    int requestCode = IdGenerator.next();
                    String title = track.title;
                    Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", rowIndex);
                    playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                    if (this.playlist != null) {
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", this.playlist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX", Audio622905_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                    }
                    // The load intent is wrapped in a PendingIntent with its own request code and
                    // attached to the play intent.
                    Intent loadIntent = Audio622905_PlaylistManager.createLoadIntent(this, "Audio622905_playlist.json");
                    playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // The autoplay PendingIntent goes to the cache service, directly when bound or
                    // otherwise as an extra of a DOWNLOAD intent.
                    if (autoplayIntent != null) {
                        if (this.cacheService != null) {
                            this.cacheService.queueDownload(track.url, false, true, autoplayIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoplayIntent);
                            this.startService(cacheIntent);
                        }
                        this.getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                    break;
                }
                case 12: {
                    AudioItem track;
                    if (this.playlist == null || (track = this.playlist.getItem(rowIndex)) == null) break;
                    // Downloads without autoplay; local files and live streams are skipped.
                    if (track.isRemote() && !track.trackType.isLiveStream()) {
                        if (this.cacheService == null) {
                            Intent cacheIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                            cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                            break;
                        }
                        this.cacheService.downloadFile(track.url);
                        break;
                    }
                    break;
                }
                case 13: {
                    AudioItem track;
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (this.playlist != null && this.cacheService != null && (track = this.playlist.getItem(rowIndex)) != null) {
                        this.cacheService.cancelDownload(track.url);
                    }
                    break;
                }
                // Both groups play the row exactly as a tap does.
                case 14:
                case 15: {
                    this.playTrack(rowIndex);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    boolean pausingCurrent = false;
                    if (this.audioService != null && this.playlist != null) {
                        // Pauses only if the row is the service's current track in this same
                        // playlist; autoplay is switched off first.
                        pausingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowIndex);
                    }
                    if (!pausingCurrent) break;
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(pauseIntent);
                    break;
                }
                case 17: {
                    boolean stoppingCurrent = false;
                    if (this.audioService != null && this.playlist != null) {
                        // Same rule as pause: only the service's current track in this playlist is
                        // stopped.
                        stoppingCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowIndex);
                    }
                    if (!stoppingCurrent) break;
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(stopIntent);
                    break;
                }
                case 18: {
                    boolean resetPending = false;
                    if (this.audioService != null && this.playlist != null) {
                        // For the track playing from this playlist, both the player position and
                        // the cached progress go back to 0. For any other row only the cached
                        // progress is reset, which needs the bound cache service.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(rowIndex)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.updateProgress(this.playlist.getUrl(rowIndex), 0);
                            }
                            resetPending = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.updateProgress(this.playlist.getUrl(rowIndex), 0);
                            resetPending = true;
                        }
                        if (resetPending) {
                            RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    AudioItem track;
                    if (this.playlist == null || (track = this.playlist.getItem(rowIndex)) == null) break;
                    // Deletion uses the bound service when available, otherwise a DELETE intent.
                    if (this.cacheService == null) {
                        Intent cacheIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                        this.startService(cacheIntent);
                        break;
                    }
                    this.cacheService.deleteCached(track.url);
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Ticks the submenu entries that match the current modes each time the menu opens. Any shuffle
     * mode other than SEQUENTIAL ticks "on", and OFF keeps the default repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode currentMode = this.getShuffleMode();
                MenuItem subitem = submenu.findItem(currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        if ((item = menu.findItem(R.id.repeat_mode)) != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode currentMode = this.getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (currentMode) {
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                    }
                }
                MenuItem subitem = submenu.findItem(modeId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Items that leave handled true are consumed here. The others go to the base class: the
     * shuffle choices after applying their mode, the repeat choices when there is no playlist, and
     * unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                this.getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String desc = "";
                // With a prepared service, the text is listening_to filled with the now-playing
                // text (unless it is no_track), followed by a space and the current URL when
                // shareable. Without one, the local current item is described. If both give
                // nothing, the app name is used.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        desc = this.getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem item2 = this.audioService.getCurrentItem();
                    if (item2 != null && item2.hasShareableUrl()) {
                        if (desc.length() > 0) {
                            desc = desc + " ";
                        }
                        desc = desc + item2.url;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    AudioItem item3 = this.playlist.getCurrentItem();
                    desc = this.describeItem(item3);
                }
                if (desc.length() == 0) {
                    desc = this.getString(R.string.listening_to, new Object[]{AppInfo.getAppName(this, this.headerColor)});
                }
                Intent result = new Intent("android.intent.action.SEND");
                result.setType("text/plain");
                result.putExtra("android.intent.extra.TEXT", desc);
                this.startActivity(result);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            }
            // Only shows a toast.
            case R.id.goto_current_track: {
                Toast toast = Toast.makeText((Context)this, R.string.no_current_track, (int)1);
                toast.show();
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.OFF;
                this.setRepeatMode(repeatMode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                this.setRepeatMode(repeatMode, null);
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist == null) {
                    handled = false;
                    break;
                }
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                this.setRepeatMode(repeatMode, null);
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }
            default: {
                handled = false;
            }
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Moves the local current index, then plays only if the adapter has an item at that row and
     * the service is bound. The service receives this playlist and a PLAY intent with the row. The
     * intent is sent with startService rather than only bound, so the service keeps running after
     * this activity unbinds.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);
                Intent playIntent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                this.startService(playIntent);
                // Forces the title view to be looked up again on the next update.
                this.trackTitleView = null;
                // If the binding has dropped, rebinds with the same intent and marks it as binding
                // so onStart does not bind a second time; otherwise the controls refresh at once.
                if (!this.serviceBound) {
                    this.serviceBinding = true;
                    this.bindService(playIntent, this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    this.updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Always returns "audio_event", the lowercased type name plus a suffix.
     */
    private static String getEventName() {
        String uiType = "Audio";
        return uiType.toLowerCase() + "_event";
    }

    /**
     * Stops the blink and makes the time visible again, since the last tick may have left it
     * INVISIBLE.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Play sends this playlist and its current index (0 with no playlist) to the service. Prev and
     * next go to the service only while it plays this playlist; otherwise they just move the local
     * index and redraw the rows. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            if (view.getId() == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent svcIntent = new Intent(this.audioService.getPlayAction(), null, (Context)this, this.audioService.getClass());
                    int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    svcIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                    svcIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                    this.startService(svcIntent);
                    this.getEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (view.getId() == R.id.pause) {
                if (this.audioService != null) {
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if (view.getId() == R.id.stop) {
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if (view.getId() == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(this.audioService.getPreviousAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(prevIntent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText((Context)this, R.string.error_no_playlist, (int)1);
                    toast.show();
                }
            } else if (view.getId() == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, (Context)this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast toast = Toast.makeText((Context)this, R.string.error_no_playlist, (int)1);
                    toast.show();
                }
            } else if (view.getId() == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffle = this.getShuffleMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (view.getId() == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = this.getRepeatMode();
                switch (repeat) {
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    }
                }
            }
        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        this.getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll row. If the service is bound, an explicit AutoPlayTrack row takes precedence over
     * auto-play of row 0. Either plays only when the service is stopped, or paused on a different
     * playlist, so ongoing playback is never interrupted. Both flags are then cleared; without a
     * service the decision waits for onServiceConnected.
     */
    private void refreshList() {
        if (this.playlistView == null) {
            return;
        }
        if (this.playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter((Context)this, (PlaylistAdapter.ItemClickListener)this, (PlaylistAdapter.ContextMenuListener)this, this.playlist, R.layout.audio_list_row_audio622905);
            this.playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)this.playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(this.autoPlayTrack);
                } else if (this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayOnStart) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped()) {
                    this.playTrack(0);
                } else if (this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnStart = false;
        }
    }

    /**
     * Expands the refresh item's action view. If the menu does not exist yet, refreshPending makes
     * onCreateOptionsMenu do it later.
     */
    private void startRefreshAnimation() {
        this.refreshPending = false;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
        } else {
            // Menu not created yet; start once the refresh item exists
            this.refreshPending = true;
        }
    }

    /**
     * Collapses the action view and drops any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.refreshPending = false;
    }

    /**
     * Builds a playlist shell with folder, load mode, stored modes and id, and hands it to the
     * manager through setCurrentPlaylist. It then sends the four resource array ids so the service
     * can add the tracks and save afterwards. The animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(ACTION_EXPAND_ASYNC, null, this.getApplicationContext(), Audio622905_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = "Audio622905/playlist_26";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        Audio622905_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622905_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622905_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622905_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622905_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622905_playlist.json");
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    static {
        enabled = true;
    }

    /**
     * Registered from onStart to onStop. PLAYLIST_LOADED and PLAYLIST_EXPANDED both adopt the
     * manager's current playlist, overwrite its modes with the stored ones, sync it to the service
     * and redraw the list. A failed load starts an expansion, and an expansion error stops the
     * refresh animation.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. It is true when the service had no
                // playlist or held the old local one, in which case the service receives the new
                // playlist below.
                boolean currentPlaylist = Audio622905.this.audioService != null && (Audio622905.this.audioService.getPlaylist() == null || Audio622905.this.audioService.getPlaylist().isSameAs(Audio622905.this.playlist));
                Playlist.RepeatMode repeat = Audio622905.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio622905.this.getShuffleMode();
                Playlist newlyLoaded = Audio622905_PlaylistManager.getCurrentPlaylist();
                if (newlyLoaded != null) {
                    Audio622905.this.playlist = newlyLoaded;
                    Audio622905.this.playlist.repeatMode = repeat;
                    Audio622905.this.playlist.shuffleMode = shuffle;
                    Audio622905.this.syncServicePlaylist(Audio622905.this.playlist);
                    Audio622905.this.refreshList();
                    Audio622905.this.updateShuffleIndicator(Audio622905.this.getShuffleMode());
                    Audio622905.this.updateRepeatIndicator(Audio622905.this.getRepeatMode());
                    Audio622905.this.savePlaylist();
                    if (currentPlaylist) {
                        Audio622905.this.audioService.setPlaylist(Audio622905.this.playlist);
                        Audio622905.this.audioService.startPosition = 0;
                    }
                    Audio622905.this.updatePlaybackUi();
                    // Restarts the blink if the service is paused on this playlist.
                    if (Audio622905.this.audioService != null && Audio622905.this.isPlayingCurrentPlaylist() && Audio622905.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio622905.this.blinker != null) {
                        Audio622905.this.blinker.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources through an
                // expansion.
                Audio622905.this.expandPlaylist();
                return;
            }
            if ("com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = Audio622905.this.audioService != null && (Audio622905.this.audioService.getPlaylist() == null || Audio622905.this.audioService.getPlaylist().isSameAs(Audio622905.this.playlist));
                Playlist.RepeatMode repeat = Audio622905.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio622905.this.getShuffleMode();
                Playlist newlyExpanded = Audio622905_PlaylistManager.getCurrentPlaylist();
                if (newlyExpanded != null) {
                    Audio622905.this.playlist = newlyExpanded;
                    Audio622905.this.playlist.repeatMode = repeat;
                    Audio622905.this.playlist.shuffleMode = shuffle;
                    Audio622905.this.syncServicePlaylist(Audio622905.this.playlist);
                    Audio622905.this.refreshList();
                    Audio622905.this.updateShuffleIndicator(Audio622905.this.getShuffleMode());
                    Audio622905.this.updateRepeatIndicator(Audio622905.this.getRepeatMode());
                    if (currentPlaylist) {
                        Audio622905.this.audioService.setPlaylist(Audio622905.this.playlist);
                        Audio622905.this.audioService.startPosition = 0;
                    }
                }
                // Stopped even when no playlist was available.
                Audio622905.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no action. An ERROR carries the status name; valueOf throws if
            // it is not a PlaylistStatus constant, and only ERROR_EXPANDING has an effect.
            if (!"com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev731714.app796862.Audio622905.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            Audio622905.this.stopRefreshAnimation();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev731714.app796862.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every event unless the service plays this playlist. STATE_CHANGED maps the new state
     * onto the controls and redraws the rows. POSITION_CHANGED moves the seek bar,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message in the title area.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!Audio622905.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new track's text and the pause button, and rewinds the
                    // bar.
                    case Preparing: {
                        if (Audio622905.this.audioService != null) {
                            Audio622905.this.setTrackTitle(Audio622905.this.audioService.getNowPlayingText());
                        }
                        Audio622905.this.updatePlayPauseButtons(true);
                        Audio622905.this.stopBlinking();
                        if (Audio622905.this.seekBar != null) {
                            Audio622905.this.seekBar.setProgress(0);
                        }
                        Audio622905.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio622905.this.seekBar == null) {
                            Audio622905.this.seekBar = (SeekBar)Audio622905.this.findViewById(R.id.seekbar);
                        }
                        if (Audio622905.this.seekBar != null) {
                            Audio622905.this.seekBar.setProgress(0);
                        }
                        Audio622905.this.setCurrentTimeText("0:00");
                        Audio622905.this.updatePlayPauseButtons(false);
                        Audio622905.this.stopBlinking();
                        // On stop the title is blanked unless it already reads no_track.
                        if (Audio622905.this.statusText == null || Audio622905.this.statusText.equals(Audio622905.this.getString(R.string.no_track))) break;
                        Audio622905.this.setTrackTitle("");
                        break;
                    }
                    // Playing refreshes everything, which also restarts the progress polling.
                    case Playing: {
                        Audio622905.this.updatePlaybackUi();
                        Audio622905.this.updatePlayPauseButtons(true);
                        Audio622905.this.stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused: {
                        Audio622905.this.updatePlayPauseButtons(false);
                        if (Audio622905.this.blinker != null) {
                            Audio622905.this.blinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = Audio622905.this.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(event)) {
                // The seek bar is null after onStop until updatePlaybackUi finds it again.
                if (Audio622905.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    Audio622905.this.seekBar.setProgress(position);
                    Audio622905.this.setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, any other text is
                // blanked unless the title shows no_track, matching the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio622905.this.getString(R.string.no_track);
                } else if (Audio622905.this.audioService != null && Audio622905.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio622905.this.statusText != null && !Audio622905.this.statusText.equals(Audio622905.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio622905.this.setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(event) && "com.mivorio.dev731714.app796862.broadcast.ERROR".equals(event)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio622905.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posts from fetch callbacks
     * run on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Row requested by the AutoPlayTrack extra; -1 when there is none or it has been handled.
     */
    private int autoPlayTrack = -1;
    /**
     * The visibility the next blink tick applies; it flips on each tick.
     */
    private boolean blinkVisible = false;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, kept for the instance state and the no_track comparisons.
     */
    private String statusText;

    /**
     * Connection for the player service bound in onStart and in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection(){

        // Takes the service from the binder, refreshes the controls and reconciles the playlists.
        // A non-empty service playlist that isSameAs the local one replaces the local field, so
        // both share one instance and its index. An empty or missing service playlist receives the
        // local one. A different playlist is left playing. It then applies the same auto-play rule
        // as refreshList and redraws the mode indicators.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio622905.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Audio622905.this.serviceBound = true;
            Audio622905.this.updatePlaybackUi();
            // Restores the blinking if the service is paused on this playlist.
            if (Audio622905.this.audioService != null && Audio622905.this.isPlayingCurrentPlaylist() && Audio622905.this.audioService.getState() == AudioService.PlaybackState.Paused && Audio622905.this.blinker != null) {
                Audio622905.this.blinker.start();
            }
            if (Audio622905.this.playlist != null && Audio622905.this.audioService != null) {
                Playlist svcPlaylist = Audio622905.this.audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    if (Audio622905.this.playlist.isSameAs(svcPlaylist)) {
                        Audio622905.this.playlist = svcPlaylist;
                        Audio622905.this.audioService.startPosition = 0;
                        Audio622905.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)Audio622905.this.playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    Audio622905.this.audioService.setPlaylist(Audio622905.this.playlist);
                    Audio622905.this.audioService.startPosition = 0;
                    Audio622905.this.audioService.setAutoPlay(false);
                }
                // Whichever of this and refreshList first sees both a playlist and a service makes
                // the auto-play decision, and the flags are cleared so the other does not repeat
                // it.
                if (Audio622905.this.autoPlayTrack >= 0) {
                    boolean samePlaylist = Audio622905.this.playlist.isSameAs(Audio622905.this.audioService.getPlaylist());
                    if (Audio622905.this.audioService.isStopped() || (Audio622905.this.audioService.isPaused() && !samePlaylist)) {
                        Audio622905.this.playTrack(Audio622905.this.autoPlayTrack);
                    }
                    Audio622905.this.autoPlayTrack = -1;
                    Audio622905.this.autoPlayOnStart = false;
                } else if (Audio622905.this.autoPlayOnStart) {
                    boolean samePlaylist = Audio622905.this.playlist.isSameAs(Audio622905.this.audioService.getPlaylist());
                    if (Audio622905.this.audioService.isStopped() || (Audio622905.this.audioService.isPaused() && !samePlaylist)) {
                        Audio622905.this.playTrack(0);
                    }
                    Audio622905.this.autoPlayOnStart = false;
                }
            }
            Audio622905.this.updateShuffleIndicator(Audio622905.this.getShuffleMode());
            Audio622905.this.updateRepeatIndicator(Audio622905.this.getRepeatMode());
        }

        // Only the bound flag is reset here.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio622905.this.serviceBound = false;
        }
    };

    /**
     * Connection for the cache service bound in onCreate. On connect it calls switchCache with the
     * shared file name, then mergeAndDelete with this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Audio622905.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Audio622905.this.cacheBound = true;
            Audio622905.this.cacheService.switchCache("audio_cache.dat");
            Audio622905.this.cacheService.mergeAndDelete("Audio622905_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Audio622905.this.cacheBound = false;
            Audio622905.this.cacheMonitor = null;
        }
    };

    // Toggles the elapsed time view to make it blink while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable(){

        // Each tick shows the time if blinkVisible is set and otherwise hides it as INVISIBLE (4),
        // which keeps its layout space; then it flips the flag.
        @Override
        public void run() {
            if (Audio622905.this.currentTimeView != null) {
                if (Audio622905.this.blinkVisible) {
                    Audio622905.this.currentTimeView.setVisibility(0);
                } else {
                    Audio622905.this.currentTimeView.setVisibility(4);
                }
                Audio622905.this.blinkVisible = !Audio622905.this.blinkVisible;
            }
        }
    });

    /**
     * Reads the position once a second and reposts itself only while playing, so the chain ends
     * with playback. It is posted on the seek bar and does nothing once the bar is null.
     */
    private Runnable progressUpdater = new Runnable(){

        @Override
        public void run() {
            if (Audio622905.this.audioService != null) {
                if (Audio622905.this.seekBar != null) {
                    int pos = Audio622905.this.audioService.getPosition();
                    if (pos != -1) {
                        Audio622905.this.seekBar.setProgress(pos);
                        Audio622905.this.setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // For a position of -1, setProgress clamps the value to the bar's minimum
                        // and the label shows 0:00.
                        Audio622905.this.seekBar.setProgress(pos);
                        Audio622905.this.setCurrentTimeText("0:00");
                    }
                    if (Audio622905.this.audioService.isPlaying()) {
                        Audio622905.this.seekBar.postDelayed(Audio622905.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles this playlist's cache entries with the files on disk and
     * with the player's state. It returns whether anything changed, so onPostExecute redraws the
     * list only then. Its activity field must be set before execute.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Audio622905 activity;

        @Override
        protected final Object doInBackground(Object[] nothing) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // Both flags come from NetworkState; when wifi is false, fileExists is false for
                // every entry below.
                boolean wifi = NetworkState.isStorageAvailable();
                boolean data = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item ensures no row
                    // counts as current.
                    AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each row, so the cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track == null) continue;
                        String url = track.url;
                        boolean isCurrent = track.isSameAs(current);
                        if (this.activity.cacheService.hasItem(url)) {
                            boolean fileExists;
                            CacheItem item = this.activity.cacheService.getCacheItem(url);
                            // A cached flag whose file is missing is cleared. A DOWNLOADED entry
                            // gets the flag if its file exists, or falls back to NONE.
                            if (item.cached) {
                                fileExists = wifi && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(item.fileName)).exists();
                                if (!fileExists) {
                                    this.activity.cacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                fileExists = wifi && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(item.fileName)).exists();
                                if (fileExists) {
                                    this.activity.cacheService.setItemFlag(url, true);
                                } else {
                                    this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued downloads start only when NetworkState allows downloads, and
                            // only for remote, non-live tracks.
                            if (data && state == CacheItem.CacheState.QUEUED) {
                                if (track.isRemote() && !track.trackType.isLiveStream()) {
                                    this.activity.cacheService.downloadFile(track.url);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused. In any other state it is left as it
                        // is.
                        if (samePlaylist && isCurrent) {
                            CacheItem.CacheState status;
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    status = CacheItem.CacheState.STREAMING;
                                } else {
                                    status = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!this.activity.audioService.isPaused()) continue;
                                status = CacheItem.CacheState.PAUSED;
                            }
                            this.activity.cacheService.setItemStatus(url, status);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player, only entries with the cached flag or in the DOWNLOADED state
                    // are checked.
                    int trackCount = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < trackCount && !this.isCancelled(); ++i) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track == null) continue;
                        String url = track.url;
                        if (!this.activity.cacheService.hasItem(url)) continue;
                        CacheItem item = this.activity.cacheService.getCacheItem(url);
                        // A cached entry whose file exists needs no change and is skipped.
                        if (item.cached) {
                            boolean fileExists = wifi && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(item.fileName)).exists();
                            if (!fileExists) {
                                this.activity.cacheService.setItemFlag(url, false);
                            } else continue;
                        } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = wifi && this.activity.cacheService != null && item.fileName != null && item.fileName.length() > 0 && new File(this.activity.cacheService.getFilePath(item.fileName)).exists();
                            if (fileExists) {
                                this.activity.cacheService.setItemFlag(url, true);
                            } else {
                                this.activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                        } else continue;
                        changed = true;
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Results are ignored after cancellation; otherwise the rows are redrawn only when an
         * entry changed.
         */
        @Override
        protected final void onPostExecute(Object ch) {
            Boolean changed = (Boolean)ch;
            if (!this.isCancelled() && changed && this.activity.playlistView != null) {
                RecyclerView.Adapter adapter = this.activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
