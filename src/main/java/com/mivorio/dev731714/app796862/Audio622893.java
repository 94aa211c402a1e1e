/*
 * Shows one audio playlist as a list with on-screen transport controls, and hands playback to a
 * bound AudioService and download and cache work to a bound AudioCacheService. Loading, expanding
 * and saving the playlist run in Audio622893_PlaylistManager, started by intents. The results come
 * back as local broadcasts, and PlaylistManagerReceiver swaps the new Playlist in and reconciles
 * it with the service through syncPlaylist. Playback broadcasts go to AudioServiceReceiver, which
 * drives updatePlaybackUi, the seek bar, the play and pause buttons and the paused-time blink.
 * Shuffle and repeat modes live in a private preferences file and are copied into both this
 * activity's playlist and the service's. Context-menu actions are dispatched by group id, and the
 * track info feature chains a progress dialog, a background metadata task and a second dialog.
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
 * The activity is its own click listener for the control bar and its own item-click and
 * context-menu listener for the PlaylistAdapter rows. onCreate binds the cache service and builds
 * or loads the playlist. onStart binds the audio service and registers the broadcast receivers,
 * and onStop undoes both. onDestroy is the only place the cache binding is released.
 */
public class Audio622893 extends MivorioActivity
    implements
    View.OnClickListener,
    PlaylistAdapter.ContextMenuListener,
    PlaylistAdapter.ItemClickListener {

    private static boolean debugEnabled = true;

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about this activity
     * with the "material" key.
     */
    private static MivorioActivity.ActivityChecker activityChecker =
        new MivorioActivity.ActivityChecker();

    /**
     * Background pass that brings the cache service's per-URL records in line with the playlist
     * and with what the audio service is playing. It returns true when it wrote anything.
     * onPostExecute then redraws every row, because any row's cache badge may have changed. The
     * activity field must be set before execute, because doInBackground dereferences it at once
     * and reads the activity's service and playlist fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio622893 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            // Becomes the task result. A queued download resumed below does not set it, so
            // resuming alone does not trigger a list redraw.
            boolean changedSomething = false;

            //  Bring the cache states in line with the playlist
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both conditions are read once, so the whole pass works from one snapshot even if
                // storage or network state changes mid-loop.
                boolean keepMyCachedFiles = NetworkState.isStorageAvailable();
                boolean goDownloadThisPlaylist = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service is playing some other list, playingItem is the empty
                    // placeholder, so no row of this list is treated as the playing one.
                    boolean playingThis = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem playingItem = playingThis ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int nItems = activity.playlist.size();
                    // isCancelled is checked on every item so that cancel(true) from onStop ends
                    // the pass between items rather than after the whole list.
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingItem = item.isSameAs(playingItem);

                            //  If we have this file cached, see if we should
                            //  keep it there, among other things
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A flagged entry keeps its flag only while storage is available
                                // and the file still exists. For example, a flagged file deleted
                                // from disk has its flag cleared here and counts as a change.
                                if (cacheItem.cached) {
                                    //  Make sure the cached file is still there
                                    boolean makePinned = keepMyCachedFiles && activity.isCachedFile(cacheItem.fileName);
                                    if (!makePinned) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changedSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    //  Pin a downloaded file if it should be kept and still exists,
                                    //  otherwise forget it
                                    boolean makePinned = keepMyCachedFiles && activity.isCachedFile(cacheItem.fileName);
                                    if (makePinned) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedSomething = true;
                                }

                                // This is the state from the record fetched above. The flag and
                                // status writes just made are not re-read before it is tested.
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are only restarted when downloads are allowed.
                                // Live streams and items that are not downloadable stay queued
                                // untouched. When downloads are not allowed, a QUEUED entry falls
                                // to the else branch and, not being PLAYING or STREAMING, is left
                                // alone.
                                if (goDownloadThisPlaylist && state == CacheItem.CacheState.QUEUED) {
                                    //  Resume queued downloads (unless a stream)
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.url);
                                    }
                                } else {
                                    //  Clear playing states left over from a track that
                                    //  is no longer playing
                                    boolean makeNone = state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING;
                                    if (makeNone) {
                                        // A PLAYING or STREAMING mark survives only for the
                                        // service's current item of this very playlist. Any other
                                        // track carrying such a mark is set to STOPPED.
                                        boolean stillTheSong = isPlayingItem && playingThis;
                                        if (!stillTheSong) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                            changedSomething = true;
                                        }
                                    }
                                }
                            }

                            //  Mirror the service's playing/streaming/paused state in the cache
                            if (playingThis && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState state;
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setItemStatus(uri, state);
                                    changedSomething = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changedSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service the playback state is unknown, so this branch
                    // only reconciles pinned flags and never touches the PLAYING, STREAMING or
                    // QUEUED states.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean makePinned = keepMyCachedFiles && activity.isCachedFile(cacheItem.fileName);
                                    if (makePinned) {
                                        // continue skips the change flag, so an entry that is
                                        // already correctly pinned does not cause a redraw.
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    // Unflagged entries in any state other than DOWNLOADED need
                                    // nothing in this branch.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    boolean makePinned = keepMyCachedFiles && activity.isCachedFile(cacheItem.fileName);
                                    if (makePinned) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedSomething = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return changedSomething;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // A cancelled task's result is dropped. Redrawing needs the adapter to exist, which
            // refreshList creates once a playlist is known.
            if (!isCancelled()) {
                boolean changedSomething = result;
                if (changedSomething) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the share text for one track, or returns "" when there is nothing to say. For
     * example, title "Song", album "Best", year "1999" gives listening_to applied to "Song (Best,
     * 1999)". A shareable URL is added after a space. With an empty title the URL alone is used
     * and no album, artist, year or second URL is added.
     */
    private String buildNowPlayingText(AudioItem item) {
        String target = "";
        if (item != null) {
            String text = item.title;
            if (text == null || text.length() <= 0) {
                text = item.url;
                // A track with neither title nor URL leaves target empty, which the final line
                // turns into "".
                if (text != null && text.length() > 0)
                    target = item.url;
            } else {
                //  If a nonblank album/artist/and/or year, append
                //  (album[, artist[, year]]) to text
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesis appears only when at least one part is present. Title "Song"
                // with only artist "Band" gives "Song (Band)".
                if (haveAlbum || haveArtist || haveYear) {
                    String addToTitle = "";
                    addToTitle = text + " (";

                    // Parts keep the fixed order album, artist, year, and each part after the
                    // first gets a ", " in front. For example, album "A" plus year "1999" with no
                    // artist gives "A, 1999".
                    if (haveAlbum) {
                        addToTitle += album;

                        if (haveArtist) {
                            addToTitle += ", " + artist;
                        }

                        if (haveYear) {
                            addToTitle += ", " + year;
                        }
                    } else if (haveArtist) {
                        addToTitle += artist;

                        if (haveYear) {
                            addToTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        addToTitle += year;
                    }
                    addToTitle += ")";

                    text = addToTitle;
                }

                //  Append the track's URI when it should be shared
                if (item.hasShareableUrl()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }

                target = text;
            }
        }
        // Returning "" instead of a formatted string lets the context-menu share action detect
        // that nothing was found and fall back to the app name.
        return target.length() > 0 ? getString(R.string.listening_to, target) : target;
    }

    /**
     * Passed to AppInfo.getAppName when share text falls back to the app's name.
     */
    int lastCustomTheme = -1;

    /**
     * These three values act as context-menu group ids, as permission request codes and as the
     * keys for pendingGroupId. They must stay clear of the other group ids handled in
     * onContextItemSelected: 4, TRACK_INFO_GROUP's 6, and 11 to 19.
     */
    private static final int STORAGE_PERMISSION_RINGTONE = 1;
    private static final int STORAGE_PERMISSION_NOTIFICATION = 2;
    private static final int STORAGE_PERMISSION_ALARM = 3;

    /**
     * groupId chooses ringtone, notification or alarm and also serves as the permission request
     * code. requestCode is the playlist position, not a request code. Both are stored first
     * because the answer may arrive later in onRequestPermissionsResult. When
     * WRITE_EXTERNAL_STORAGE is already granted, setAsRingtone runs at once and the pending values
     * are cleared. If the permission is granted but groupId is none of the three, nothing is set
     * and the pending values are still cleared.
     */
    private void requestStoragePermissionThenSet(int groupId, final int requestCode) {
        pendingGroupId = groupId;
        pendingRequestCode = requestCode;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //  Describe why we need the permission
                String msg = getString(R.string.file_save_permission_request);

                // The rationale dialog comes first when Android says to show one. The system
                // request starts only after OK is pressed.
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The code sent is pendingGroupId as it stands when OK is clicked,
                                // not the groupId argument captured earlier.
                                ActivityCompat.requestPermissions(Audio622893.this,
                                    new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingGroupId);
                                //  Other actions will be done in onRequestPermissionsResult
                                //  when the user answers the Android system dialog
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling resets both pending values to -1, so a
                                // later, unrelated permission result cannot reuse a stale
                                // position.
                                pendingGroupId = -1;
                                pendingRequestCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingRequestCode = -1;
                    }
                }

                );
            } else {
                // No rationale is needed, so the system dialog is requested directly with groupId
                // as the request code.
                ActivityCompat.requestPermissions(this,
                    new String [] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    groupId);
            }
        } else {
            //  We already have permission.  Do it!
            switch (groupId) {
                // Here requestCode is the playlist position.
                case STORAGE_PERMISSION_RINGTONE:
                    setAsRingtone(requestCode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case STORAGE_PERMISSION_NOTIFICATION:
                    setAsRingtone(requestCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case STORAGE_PERMISSION_ALARM:
                    setAsRingtone(requestCode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingGroupId = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Fire-and-forget request to the playlist manager service. It answers with a PLAYLIST_LOADED
     * broadcast, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist. maxAge travels as the
     * MAX_AGE_MILLISECS extra. onCreate passes 86,400,000 (24*60*60*1000) normally and 0 while
     * restoring the track info dialog.
     */
    private void loadPlaylist(long maxAge) {
        //  Start an intent to asynchronously load the playlist
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.LOAD", null,
            this, Audio622893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAY_AUDIO_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The track info dialog's content and scroll offset. setTrackInfo and onSaveInstanceState
     * write them, onPrepareDialog reads them, and onCreate restores them from the saved bundle, so
     * a rotation shows the same dialog again without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose details are being fetched. It is set from the context menu, read by
     * onPrepareDialog when the progress dialog is prepared, cleared once results or a failure
     * arrive, and saved as a parcelable so that a pending lookup restarts after recreation.
     */
    AudioItem contextItem;
    /**
     * The running metadata lookup. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and nulled once showTrackInfo receives a result.
     */
    TrackInfoTask metadataTask;

    /**
     * Fills the fields the track info dialog reads in onPrepareDialog. A null TrackInfo2, or the
     * TrackInfo2.empty() instance (compared by reference), leaves only the title and description.
     * Album, artist and year come from the tags of an asset or a file; without tags they are
     * cleared, so those rows stay hidden.
     */
    private void setTrackInfo(AudioItem item, TrackInfo2 t, TrackInfo tags) {
        // The platform line separator goes between the station title and song title and between
        // each statistics line.
        String crlf = System.getProperty("line.separator");

        if (t == null || t == TrackInfo2.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            trackInfoTitle = item.title;
            // A live stream's current song follows the item title after a blank line. For example,
            // "Radio" with song "A - B" becomes "Radio", an empty line, then "A - B".
            if (t.getSongTitle().length() > 0)
                trackInfoTitle += crlf + crlf + t.getSongTitle();

            // A status of 0 picks the offline label, and any other value the online label. The
            // listener counts and bitrate follow, each on its own line, so a non-empty block here
            // makes its section visible in the dialog.
            trackInfoShoutcast =
                getString(t.status == 0 ? R.string.metadata_status_offline : R.string.metadata_status_online)
                + crlf
                + getString(R.string.metadata_current_listeners, t.currentListeners, t.uniqueListeners)
                + crlf
                + getString(R.string.metadata_peak_listeners, t.peakListeners)
                + crlf
                + getString(R.string.metadata_max_listeners, t.maxListeners)
                + crlf
                + getString(R.string.metadata_bitrate, t.bitrate);
        }

        trackInfoAlbum = tags != null ? tags.album : "";
        trackInfoArtist = tags != null ? tags.artist : "";
        trackInfoYear = tags != null ? tags.year : "";

        // The description always comes from the playlist item, whatever the lookup returned.
        trackInfoDescription = item.description;
    }

    /**
     * Volatile because it can be read from outside the main thread. A live stream whose URL equals
     * this value skips the stream lookup in onPrepareDialog and shows empty info straight away. It
     * is saved and restored with the instance state.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel. Saved state uses it to
     * show the dialog again after recreation and to capture the scroll position.
     */
    boolean showingTrackInfo;

    /**
     * Called from the metadata task callbacks. It clears metadataTask and contextItem at once, so
     * a late cancel of the progress dialog finds nothing to cancel and a state save does not
     * restart the lookup. The dialog work is posted to handler, which was created with the
     * activity and so runs it on that thread's looper.
     */
    private void showTrackInfo(final AudioItem deepCopyOfItem, final TrackInfo2 trackInfo, final TrackInfo tags) {
        //  Done with metadata for this item
        metadataTask = null;
        contextItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable() {
            @Override
            public void run() {
                //  Remove waiting for track dialog
                Audio622893.this.removeDialog(DIALOG_TRACK_PROGRESS);

                //  Now show the track info dialog
                setTrackInfo(deepCopyOfItem, trackInfo, tags);
                // A fresh result always opens at the top; only a restored dialog uses a saved
                // offset.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                Audio622893.this.showDialog(DIALOG_TRACK_INFO);
                Audio622893.this.isNewTrackInfoHtml(deepCopyOfItem.url);
            }
        });
    }

    /**
     * SHUFFLE tints the button with the accent color and keeps whatever drawable it already shows.
     * SEQUENTIAL and any other mode reset the drawable and tint it with the dimmer indicatorColor.
     */
    private void setShuffleIndicatorMode(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = accentColor;
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist. The service's
     * list is shuffled again only when its order differs from ours, so a list that already has our
     * new order is not reshuffled a second time. The mode is then shown, persisted and announced.
     * getShuffleMode reads the preference, so the preference decides the mode from then on.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        //  Set current shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null) {
            Playlist newPlaylist = audioService.getPlaylist();
            if (newPlaylist != null) {
                newPlaylist.shuffleMode = mode;
                if (mode == Playlist.ShuffleMode.SHUFFLE) {
                    boolean makeNewShuffle = playlist != null ? !newPlaylist.hasSameOrder(playlist) : true;
                    if (makeNewShuffle) {
                        newPlaylist.shuffle();
                    }
                }
            }
        }

        //  Update indicator
        setShuffleIndicatorMode(mode);

        //  Remember for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The enum constant's name is stored, and loadShuffleMode reads it back with
                // valueOf. Renaming a ShuffleMode constant would make already saved values throw
                // on the next read.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        //  Give feedback to user
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK show in the accent color, with ONE_TRACK using the repeat-one icon.
     * OFF and any other value use the plain repeat icon in indicatorColor. In the ALL_TRACKS case
     * the SRC_IN accent filter set second is the one that stays.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            int color = accentColor;
            switch (mode) {
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is told first, so the track it is playing follows the new mode right away. Then
     * this activity's playlist, the indicator, the REPEAT_MODE preference and the optional toast
     * are updated in turn.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        //  Tell playing service of new mode
        if (audioService != null)
            audioService.setRepeatMode(mode);

        //  Change mode in playlist
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        //  Update indicator
        updateRepeatIndicator(mode);

        //  Remember for next time
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        //  Give feedback to user
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument. Back or an
     * outside touch reaches cancelListener instead, so callers must clear their pending state in
     * both places.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)    //  Main button click
            .setNegativeButton(android.R.string.cancel, listener)    //  No thanks button click
            .setOnCancelListener(cancelListener)
            .create();

        dialog.show();
    }

    /**
     * -1 means no request is pending. The group and position are stored before any permission UI
     * appears and are consumed by onActivityResult or onRequestPermissionsResult.
     */
    private int pendingGroupId = -1;
    private int pendingRequestCode = -1;

    /**
     * WRITE_SETTINGS cannot be asked for with a runtime dialog, so this explains the need and, on
     * OK, opens the system screen. The storage step and the actual set happen later in
     * onActivityResult, which checks canWriteSettings again and then calls
     * requestStoragePermissionThenSet with the stored values.
     */
    private void requestWriteSettingsPermission(int groupId, final int requestCode) {
        pendingGroupId = groupId;
        pendingRequestCode = requestCode;

        //  Describe why we need the permission and what user should do
        String msg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //  Show the system permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package is a literal, so it has to stay equal to the installed
                        // application id for the settings screen to point at this app.
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                        //  Other actions will be done in onActivityResult() when we
                        //  return from the system permission activity
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingGroupId = -1;
                        pendingRequestCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingGroupId = -1;
                pendingRequestCode = -1;
            }
        }
        );
    }

    //  Basic app constants
    private final static int TRACK_INFO_GROUP = 6;   //  Context menu group of the track info item
    /**
     * Managed dialog ids shared by showDialog, removeDialog, onCreateDialog and onPrepareDialog;
     * the two must stay distinct.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_TRACK_PROGRESS = 3;
    /**
     * Tags the return from the write-settings screen in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Set when the track resources allow expansion. When true, the playlist is loaded from the
     * manager's saved file, the refresh action is offered, the list is reloaded in onRestart and
     * saved in onStop.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch not opened from a notification. refreshList or
     * onServiceConnected consumes it, whichever first sees both a playlist and a bound service.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * Whether the refresh menu item is kept. It is saved across recreation.
     */
    private boolean needRefresh;
    /**
     * refreshMenuItem exists only between onCreateOptionsMenu and a menu rebuild. refreshSpinning
     * records a spin that was requested before the item existed, so onCreateOptionsMenu can start
     * it later.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;

    /**
     * This activity's current list. Load and expand broadcasts replace it, and onServiceConnected
     * replaces it with the service's own object when both describe the same playlist.
     */
    private Playlist playlist;

    //  UI shortcuts
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Returns null only when no preferences object is available; otherwise the stored name, or OFF
     * when unset. valueOf throws IllegalArgumentException if the stored text names no RepeatMode
     * constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }
        return mode;
    }

    /**
     * Same as loadRepeatMode for the shuffle key, with SEQUENTIAL as the default when unset.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        return mode;
    }

    /**
     * The stored preference wins. Only when none could be read does the mode come from this
     * playlist, then from the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            mode = playlist != null ?
                playlist.repeatMode : audioService != null ?
                audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    /**
     * Preference first, then playlist, then service, then SEQUENTIAL, matching getRepeatMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            mode = playlist != null ?
                playlist.shuffleMode : audioService != null ?
                audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * A named private file, separate from the per-activity getPreferences file that holds the list
     * position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the saved first fully visible row, 0 when nothing was saved. Called from
     * refreshList after each adapter setup or list swap.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves only when a layout manager exists. NO_POSITION, as with an empty list or no fully
     * visible row, is stored as 0. The player state and current track index are added when a
     * playlist is present, and commit writes synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Builds an empty playlist shell with this activity's folder, modes and id, publishes it
     * through the manager's static setCurrentPlaylist, and only then starts the manager with the
     * resource array ids. The order matters: the service reads the published shell. The answer is
     * PLAYLIST_EXPANDED or an ERROR broadcast, and either stops the spinner started here.
     */
    private void expandPlaylist() {
        //  Start an intent to asynchronously load and save the playlist
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio622893_PlaylistManager.class);

        //  Create the playlist, and then hand it to the playlist manager
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.folder = PLAY_AUDIO_FOLDER;
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, the same id onCreate gives a list built
        // directly from resources.
        expander.id = getClass().getName();
        Audio622893_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID", R.array.Audio622893_track_files);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio622893_track_titles);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio622893_track_descriptions);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio622893_track_types);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAY_AUDIO_FILENAME);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * If the menu has not been created yet, the spin is only recorded; onCreateOptionsMenu sees
     * refreshSpinning and calls this again. The flag is also saved across recreation.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else
            //  Start it once the menu item exists
            refreshSpinning = true;
    }

    /**
     * Collapsing is skipped when no menu item exists, but the pending flag is still cleared so a
     * later menu creation will not start spinning.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);

        refreshSpinning = false;
    }

    /**
     * The playlist is published through the static setter before the service starts, for the same
     * reason as in expandPlaylist. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        //  Start an intent to asynchronously save the playlist
        Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.action.SAVE", null,
            this, Audio622893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", PLAY_AUDIO_FILENAME);

        //  Update our playlist and then save it
        Audio622893_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Creates the adapter on first use, passing this activity as context and as both listeners, or
     * hands the existing adapter the new list. It then restores the scroll position and runs any
     * pending auto-play. A track index from the AutoPlayTrack extra takes precedence over
     * autoPlayPending, which plays index 0. With no playlist or no bound service the pending
     * values are left for onServiceConnected.
     */
    private void refreshList() {
        //  Create adapter if needed
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            //  Define the adapter for the list
            recyclerView.setAdapter(new PlaylistAdapter(
                this,
                this,
                this,
                playlist,
                R.layout.audio_list_row_audio622893)
            );
        } else {
            PlaylistAdapter adapter =
                (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (pendingAutoPlayTrack >= 0) {
                Playlist sp = audioService.getPlaylist();
                boolean playingThis = playlist.isSameAs(sp);
                // Auto-play never interrupts other audio. It starts only when the service is
                // stopped, or paused on some other playlist. For example, paused on this same list
                // leaves the pause in place.
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so a later refresh
                // cannot start it unexpectedly.
                pendingAutoPlayTrack = -1;
            } else if (autoPlayPending) {
                Playlist sp = audioService.getPlaylist();
                boolean playingThis = playlist.isSameAs(sp);
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis)) {
                    //  Play first playlist item
                    playTrackAt(0);
                }
            } else {
                // Nothing is pending, so the reset below is not needed.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);

                //  The item ID carries the position, which the actions
                //  handler uses to find the track.
                contextMenu.add(TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            boolean setRingtone = showRingtoneAction;
            if (setRingtone) {
                //  No ringtone action on devices without a phone radio
                setRingtone = canSetRingtone();
            }

            if (setRingtone) {
                contextMenu.add(STORAGE_PERMISSION_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationAction) {
                contextMenu.add(STORAGE_PERMISSION_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmAction) {
                contextMenu.add(STORAGE_PERMISSION_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareAction) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as able to ring, and only PHONE_TYPE_NONE returns false.
     * setAsRingtone uses the same test for the ringtone type.
     */
    private boolean canSetRingtone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return null == tm || TelephonyManager.PHONE_TYPE_NONE != tm.getPhoneType();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            //  The group ID tells which action was picked
            int groupId = item.getGroupId();
            switch (groupId) {
                case STORAGE_PERMISSION_RINGTONE:
                    // Ringtone, notification and alarm all follow two steps: a missing
                    // WRITE_SETTINGS grant is asked for first, and storage permission comes after
                    // that, in requestStoragePermissionThenSet.
                    if (showRingtoneAction) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(STORAGE_PERMISSION_RINGTONE, position);
                        else
                            requestWriteSettingsPermission(STORAGE_PERMISSION_RINGTONE, position);
                    }
                    break;

                case STORAGE_PERMISSION_NOTIFICATION:
                    if (showNotificationAction) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(STORAGE_PERMISSION_NOTIFICATION, position);
                        else
                            requestWriteSettingsPermission(STORAGE_PERMISSION_NOTIFICATION, position);
                    }
                    break;

                case STORAGE_PERMISSION_ALARM:
                    if (showAlarmAction) {
                        if (canWriteSettings())
                            requestStoragePermissionThenSet(STORAGE_PERMISSION_ALARM, position);
                        else
                            requestWriteSettingsPermission(STORAGE_PERMISSION_ALARM, position);
                    }
                    break;

                // showDialog itself starts the lookup, because onPrepareDialog for the progress
                // dialog reads contextItem and launches the metadata task.
                case TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            //  Save in an activity-level variable in order to find
                            //  it in dialog associated with this action
                            contextItem = track;

                            //  Get the track details and show them
                            showDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                    break;

                // Shares the chosen row, not the playing track. An empty result from
                // buildNowPlayingText falls back to listening_to with the app name, and a missing
                // playlist or item shows a toast instead.
                case 4:
                    if (showShareAction) {
                        int textId = -1;
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(position);
                            if (currentTrack != null) {
                                String text = buildNowPlayingText(currentTrack);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, lastCustomTheme));
                                }
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, text);
                            } else
                                textId = R.string.error_could_not_get_selected_item;
                        } else
                            textId = R.string.error_no_playlist;

                        if (textId != -1) {
                            Toast.makeText(this, textId, Toast.LENGTH_LONG).show();
                        }
                        if (share != null) {
                            startActivity(share);
                        }
                    }
                    break;

                // Downloads a track and plays it once the download finishes. The cache service
                // receives a PendingIntent for the play request, which carries the track index,
                // playlist id, manager prefix, optional title and a nested PendingIntent that
                // reloads the saved playlist file, so the service can rebuild the list if it is
                // gone. Live streams and items that are not downloadable are ignored.
                case 11:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLiveStream()) {
                            //  Intent that plays the track once the download is done
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = selectedTrack.title;
                            Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
                                null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio622893_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio622893_PlaylistManager.createLoadIntent(this, PLAY_AUDIO_FILENAME);
                            playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoPlayIntent != null) {
                                // When bound, the download is queued directly. Otherwise the cache
                                // service is started with a DOWNLOAD intent that carries the same
                                // URL, the autoplay flag and the PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(selectedTrack.url, false, true, autoPlayIntent);
                                } else {
                                    //  The cache service isn't bound; start it with a download request
                                    Intent downloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", selectedTrack.url);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoPlayIntent);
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

                // Plain download with no autoplay, for the same eligibility as above; it runs
                // through the bound service or by starting the service with a DOWNLOAD intent.
                case 12:
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(position);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.trackType.isLiveStream()) {
                            if (audioCacheService == null) {
                                //  The cache service isn't bound; start it with a download request
                                Intent downloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", selectedTrack.url);
                                downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.downloadFile(selectedTrack.url);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; otherwise the request is dropped.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null)
                            audioCacheService.cancelDownload(track.url);
                    }
                    break;

                // Both groups simply play the chosen row.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pausing and stopping apply only when the row is the current track of the list
                // the service is playing. startPosition is reset and autoplay turned off before
                // the action intent is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass()));
                        }
                    }
                    break;

                // For the playing track, playback seeks to 0 and the cached progress is reset. For
                // any other row only the cached progress goes to 0. Rows are redrawn when either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        boolean playingThis = playlist.isSameAs(audioService.getPlaylist());
                        if (playingThis && playlist.isCurrentIndex(position)) {
                            //  Rewind the playing track
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.updateProgress(playlist.getUrl(position), 0);
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.updateProgress(playlist.getUrl(position), 0);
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

                // When the cache service is not bound, a DELETE intent starts it with the URL
                // instead of a direct call.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (audioCacheService == null) {
                                //  The service isn't running.
                                //  Kick it off with a delete request
                                Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", track.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCached(track.url);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Below API 23 there is no runtime grant for system settings, so true is returned; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean settingsOk = true;
        if (Build.VERSION.SDK_INT >= 23) {
            settingsOk = Settings.System.canWrite(this);
        }

        return settingsOk;
    }

    /**
     * Maps a RingtoneManager type to its display string. Any other type throws
     * IllegalArgumentException, and callers only pass the three types.
     */
    private String getRingtoneTypeName(int type) {
        int resId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM : resId = R.string.alarm_sound; break;
            case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = getString(resId);
        return name;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, not a live
     * stream, and for TYPE_RINGTONE only, a phone radio. Each failure shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type, and does the
     * work off this screen. For example, on a device without a radio the notification and alarm
     * types pass while the ringtone type is refused.
     */
    private void setAsRingtone(int position, int type) {
        boolean storageOk = isStorageMounted();
        if (storageOk) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);

                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        String typeMessage = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream,
                            typeMessage);
                        Toast.makeText(this, message,
                            Toast.LENGTH_LONG).show();
                    } else if (!canSetRingtone() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            String typeMessage = getRingtoneTypeName(type);
            String noStorage = getString(R.string.unable_to_set_no_external_storage,
                typeMessage);
            Toast.makeText(this, noStorage,
                Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0)
            return;

        //  Play this track
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Registered with the local broadcast manager in onStart and unregistered and nulled in
     * onStop. The null checks keep onStart from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * While paused, each timer tick flips the current time's visibility. blinkVisible starts
     * false, so the first tick hides the time and the next one shows it again.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinkTimer =
        new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Stops the blink and forces the time visible. While currentTimeView has not been looked up,
     * neither happens.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Taken from the binder's serviceRef in the connection callbacks. audioService is nulled only
     * in onDestroy and audioCacheService there as well, so a disconnect leaves both references in
     * place.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding marks a bind in flight, so onStart does not bind twice before the connection
     * arrives. Both flags are cleared in onStop when the service was bound or a bind was made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * cacheBound follows the cache connection callbacks, and cacheSession is dropped when the
     * cache service disconnects.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;

    /**
     * Display rotation captured at creation.
     */
    private int lastRotation = -1;

    /**
     * True only when the external storage state is MEDIA_MOUNTED, that is, readable and writable.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False whenever either side is missing. Most UI updates depend on this, so the controls stay
     * reset while the service plays a different list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playingThis = false;
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            playingThis = playlist.isSameAs(servicePlaylist);
        }
        return playingThis;
    }

    /**
     * Takes a cached file name, as CacheSyncTask passes it, resolves it through the cache service
     * and checks that the file exists on disk. It returns false when the cache service is not
     * bound or the name is empty.
     */
    private boolean isCachedFile(String uri) {
        boolean cached = false;
        if (audioCacheService != null && uri != null && uri.length() > 0) {
            String fullFilename = audioCacheService.getFilePath(uri);
            File file = new File(fullFilename);
            cached = file.exists();
        }

        return cached;
    }

    /**
     * True for any non-null URL that differs from lastBadHtml. A null lastBadHtml makes every
     * non-null URL new.
     */
    private boolean isNewTrackInfoHtml(String currentUri) {
        return currentUri != null && !currentUri.equals(lastBadHtml);
    }

    /**
     * Also fetches the seek bar if onStop has nulled it.
     */
    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * A playing flag counts only when the service plays this playlist. Exactly one of play or
     * pause is visible; for example, while another list plays, play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing ? isPlayingThisPlaylist() : false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
    }

    /**
     * On connect it refreshes the controls, restarts the blink if the service is paused on this
     * list, reconciles playlists, then runs any pending auto-play and repaints the indicators.
     * Playlists are reconciled before the auto-play check, so that check compares against the
     * service's list as it now is.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService =
                (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            //  Service may have paused while we weren't looking.
            //  Start the blink timer as needed
            if (audioService != null && isPlayingThisPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
                if (blinkTimer != null) {
                    blinkTimer.start();
                }

            //  Reconcile our playlist with the service's playlist
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An empty service gets this activity's list without starting playback. When the
                // service already holds the same playlist, its object is adopted here and in the
                // adapter, so both sides share one list and its current index.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    //  The service's playlist is empty.  Load it with our
                    //  loaded list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    //  Update our list with the service's loaded list
                    boolean replacedCurrent =
                        playlist.isSameAs(audioPlaylist);
                    if (replacedCurrent) {
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                // Pending auto-play runs here with the same stopped-or-paused check that refreshList
                // applies.
                Playlist sp = audioService.getPlaylist();
                // Same rule as in refreshList. For example, service stopped gives true, paused on
                // another list gives true, paused on this list or playing anything gives false.
                boolean canAutoPlay = audioService.isStopped() ||
                    (audioService.isPaused() && !playlist.isSameAs(sp));
                if (pendingAutoPlayTrack >= 0) {
                    if (canAutoPlay)
                        playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            setShuffleIndicatorMode(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the last audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh creation; -1 means
     * none.
     */
    private int pendingAutoPlayTrack = -1;

    /**
     * Bound from onCreate to onDestroy. On connect it switches the service to the shared
     * "audio_cache.dat" file first, and then passes this activity's own cache file to
     * mergeAndDelete.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio622893_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so posted runnables run on the thread that built it.
     */
    private final Handler handler = new Handler();

    /**
     * A primaryColor of -1 makes the accent the contrast color of the toolbar theme's background.
     * The accent stays unchanged if the theme has none. Any other value is used as the accent.
     * indicatorColor starts as the accent and is derived from the toolbar background when a theme
     * exists. The transport buttons, times and title then take the accent, and the shuffle and
     * repeat indicators take indicatorColor.
     */
    private void requestRingtoneTheme(int primaryColor) {
        if (primaryColor == -1) {
            //  Derive the accent color from the toolbar theme
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                int color = ThemeUtils.getBackgroundColor(this, toolbarThemeId);
                accentColor = ThemeUtils.getContrastColor(color);
            }
        } else {
            accentColor = primaryColor;
        }
        indicatorColor = accentColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            int color = ThemeUtils.getBackgroundColor(this, toolbarThemeId);
            indicatorColor = ThemeUtils.getIndicatorColor(color, accentColor);
        }

        //  Update the controls
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(accentColor);
        }
        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Re-fetches the seek bar on every call. When this list is playing, it enables seeking, sets
     * max to the duration once prepared, fills the title only if nothing meaningful is shown,
     * shows position and total, and starts the one-second updater while playing. Otherwise it
     * resets every control and redraws the rows so no row keeps a playing mark.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // An existing status, such as an error message, is kept. Only a missing view,
                    // a missing status or the no_track text gets replaced with the service's
                    // now-playing text.
                    if (titleView == null ||
                        statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String time = "0:00";
                    int position = audioService.getPosition();
                    // A position of -1 means unknown, shown as 0:00 with the bar at 0.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(time);

                    duration = audioService.getDuration();
                    time =  duration == -1 ? "0:00" :
                        TimeFormatter.format(duration);
                    setTotalTime(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekProgressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser separates drags from the updater's setProgress calls, so
                        // programmatic updates never seek. A drag while another list plays moves
                        // only the displayed time.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                //  Either the service's not bound or it is playing another
                //  playlist.  Reset the controls.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                //  Refresh to clear isPlaying status
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reposts itself every 1000 ms while the service reports playing. It stops on its own once
     * playback stops or onStop nulls the seek bar.
     */
    private Runnable seekProgressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar == null)
                    return;

                //  Keep the seek bar in step with playback
                String time;
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    time = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(position);
                    time = "0:00";
                }
                setCurrentTime(time);

                //  If we're still playing, push the timer
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
            }
        }
    };

    /**
     * One Toast is reused, so quick repeated shuffle or repeat taps replace the text instead of
     * queuing several toasts.
     */
    private Toast toast = null;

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
     * Defaults used until requestRingtoneTheme computes colors from the theme.
     */
    private int accentColor = 0xdfffffff;
    private int indicatorColor = 0xdfffffff;

    @Override
    protected void onToolbarSwatchReady(int seed, int accent) {
        boolean backgroundReady = seed != -1;

        if (backgroundReady) {
            toolbarColor = seed;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }

        requestRingtoneTheme(accent);
    }

    /**
     * Looks the view up lazily. Without it the call does nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
            totalTimeView.setText(time);
    }

    /**
     * statusText is recorded even when the view is missing, so the text is saved across recreation
     * and compared with no_track elsewhere.
     */
    private void setTrackTitle(String title) {
        //  Remember the displayed status
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * The current index on this activity's list moves even when the service is not bound. Playback
     * starts only when the adapter has an item at that position and the service is bound. The
     * service is then given this list and the play action with TRACK_INDEX, and it is bound with
     * the same intent if no binding exists.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        //  Only play if the adapter has an item at this position
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem currentTrack = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (currentTrack != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());

                intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
                startService(intent);

                titleView = null;  //  look the view up again on the next update
                if (!serviceBound) {
                    // Marks the bind as in flight so onStart does not bind again before
                    // onServiceConnected.
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection,
                        Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * The last text passed to setTrackTitle, compared with the no_track string in several places.
     */
    private String statusText;

    /**
     * Reacts to the playlist manager's replies. LOADED and EXPANDED swap in the manager's list,
     * NOT_LOADED falls back to expanding from resources, SAVED needs nothing, and ERROR only stops
     * the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //  If the service is playing our list, hand it the new list below
                boolean replacedCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                //  Preserve user's play settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //  Swap in new playlist
                Playlist newPlaylist = Audio622893_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    //  Copy user's selected random/loop settings into the
                    //  new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //  Find the current track from the loaded/saved
                    //  list so it can be made current.
                    syncPlaylist(playlist);

                    //  Refresh the UI
                    refreshList();
                    setShuffleIndicatorMode(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    //  Save the new list
                    savePlaylist();

                    if (replacedCurrent) {
                        // replacedCurrent implies a bound service, so audioService is non-null
                        // here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();

                    //  Service may already be paused
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                }
            } else if ("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list was usable, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //  If the service is playing our list, hand it the new list below
                boolean replacedCurrent = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                //  Preserve user's play settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                //  Swap in new playlist
                Playlist newPlaylist = Audio622893_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    //  Copy user's selected random/loop settings into the
                    //  new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    //  Find the current track from the loaded/saved
                    //  list so it can be made current.
                    syncPlaylist(playlist);

                    //  Refresh the UI
                    refreshList();
                    setShuffleIndicatorMode(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacedCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when the manager returned no list.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //  Nothing to do.
            } else if ("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    // Only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Makes adoptee the service's list while keeping the service's place in it. When the service's
     * list does not match our playlist field, the service must hold the same playlist as adoptee,
     * or nothing changes and the service is not touched. The service's current item is then
     * located in adoptee. For example, with index 3 pointing at a different item than the one
     * playing, the item is searched for by identity and then by URL, say found at 5, and adoptee's
     * index becomes 5.
     */
    private void syncPlaylist(Playlist adoptee) {
        if (audioService == null || adoptee == null) {
            return;
        }

        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkConsistency();
            boolean samePlaylist = serviceList.matches((Object)playlist);
            if (!samePlaylist) {
                boolean updateServiceSync = serviceList.isSameAs(adoptee);
                if (!updateServiceSync) {
                    return;
                }

                //  Find the service's current track in the new playlist
                int serviceTrackIndex = serviceList.getCurrentIndex();
                // The service's index is trusted only when it points at the item the service
                // reports as current; otherwise it is searched again, and -1 leaves adoptee's
                // index unchanged.
                if (serviceTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        serviceTrackIndex = adoptee.indexOf(item);
                        if (serviceTrackIndex == -1) {
                            serviceTrackIndex = adoptee.indexOfUri(item.url);
                        }
                    } else {
                        serviceTrackIndex = -1;
                    }
                }
                if (adoptee.isValidIndex(serviceTrackIndex)) {
                    adoptee.setCurrentIndex(serviceTrackIndex);
                }
            }

            // The service's player state is copied whenever it has a list, so saved state records
            // whether it was playing or paused.
            adoptee.playerState = audioService.getState();
        }

        // Also reached when the service had no list at all.
        audioService.setPlaylist(adoptee);
        audioService.startPosition = 0;
    }

    /**
     * Asset folder for the tracks. Asset paths for metadata lookups are built as this folder, "/",
     * then the URI.
     */
    private static final String PLAY_AUDIO_FOLDER = "Audio622893/playlist_15";
    /**
     * File name of the saved playlist JSON, passed to every manager request.
     */
    private static final String PLAY_AUDIO_FILENAME = "Audio622893_playlist.json";

    /**
     * Registered so the service's results have a receiver; both broadcasts are ignored.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //  Nothing to do for either broadcast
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
     * Drops every broadcast unless the service is playing this playlist, so another list's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            //  Ignore anything that's not about our playlist
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
                int val = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant, or valueOf throws.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // Stopping blanks the title but leaves the no_track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button and a zeroed time before any position is
                    // known.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        // updatePlaybackUi sets duration, position and title and restarts the
                        // one-second updater.
                        updatePlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Paused shows play and starts blinking the current time until a later
                        // state stops it.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws all rows so row icons follow the playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
                //  Update seekbar
                if (seekBar != null) {
                    int seekPosition =
                        intent.getIntExtra(
                            "com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String text = TimeFormatter.format(seekPosition);
                    setCurrentTime(text);
                }
            } else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Text that arrives while stopped is blanked unless
                // no_track is showing, the same rule as the Stopped state.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        //  When stopped, blank the title unless it shows "no track"
                        if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
                // The error message replaces the title and becomes statusText, so it is also kept
                // across recreation.
                String message = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio622893_activity_title);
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
        // Parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return activityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingGroupId != -1) {
                        if (pendingRequestCode != -1) {
                            requestStoragePermissionThenSet(pendingGroupId, pendingRequestCode);
                        }
                    }
                } else {
                    pendingGroupId = -1;
                    pendingRequestCode = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base class's content setup.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Context context = this;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                        context, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles from the saved mode, so a press always flips what the indicator shows.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;
            case R.id.indicator_repeat:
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
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bind the AudioCacheService for the lifetime of the activity
        bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio622893_activity_title);

        //  Onscreen controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The layout must contain this RecyclerView; later code dereferences it without a null
        // check.
        recyclerView = (android.support.v7.widget.RecyclerView)findViewById(R.id.recycler);

        //  Improves performance if contents does not change size
        recyclerView.setHasFixedSize(true);

        //  Create layout manager
        layoutManager =
            new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showInfo = false;
        boolean fromNotification = false;
        // showInfo becomes true when the info dialog was visible or a lookup was in progress. It
        // makes the playlist load below ignore saved-list age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            if (showingTrackInfo)
                showInfo = true;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            contextItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (contextItem != null)
                showInfo = true;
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        if (getIntent() != null) {
            // AutoPlayTrack is read only on a fresh creation, so a rotation does not play the
            // track again.
            if (savedInstanceState == null)
                pendingAutoPlayTrack = getIntent().getIntExtra("AutoPlayTrack",-1);
            fromNotification = getIntent().getBooleanExtra("fromNotification", false);
        }
        // For example, a fresh launch from the launcher gives true, while a launch from the
        // notification or any recreation gives false.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, only the flags are set and the coming broadcast
        // delivers the list. Otherwise an expandable list is requested from the manager and a
        // fixed list is built directly from the resource arrays.
        if (!Audio622893_PlaylistManager.isLoading(this)) {
            //  If it's mutable we'll allow changes
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio622893_track_types, R.array.Audio622893_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                //  Load the playlist.
                loadPlaylist(!(showingTrackInfo || showInfo) ? 24*60*60*1000 : 0);
            } else {
                //  Create the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.folder = PLAY_AUDIO_FOLDER;
                expander = expander.addTracks(this,
                    R.array.Audio622893_track_files,
                    R.array.Audio622893_track_titles,
                    R.array.Audio622893_track_descriptions,
                    R.array.Audio622893_track_types);
                expander.loadMode = Playlist.LoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();
                // This local shadows the field and is copied into it on the next line, before
                // refreshList reads the field.
                Playlist playlist = expander.build();
                this.playlist = playlist;

                //  Ready to move it into the list
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio622893_track_types, R.array.Audio622893_track_files);
                needRefresh = playlistExpandable;
            }

            //  Refresh the UI
            if (Audio622893_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        //  Make sure we always control the volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, banner);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 derives the accent from the theme for now; onToolbarSwatchReady may recolor later.
        requestRingtoneTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            contextItem = null;
                            Audio622893.this.removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                } ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                } ).create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
            menu.removeItem(R.id.share);

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, banner);
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        contextItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        unbindService(cacheServiceConnection);
        cacheBound = false;
        audioCacheService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                        shareText =
                            getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUrl()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppInfo.getAppName(this, lastCustomTheme));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(share);

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList can restore it after the
                // expanded list arrives.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // handled stays false for the shuffle choices, so the item also reaches the
            // superclass.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices apply only when a playlist exists; without one the item falls through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        //  Remember the list position and playlist state
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // A missing title shows the track_has_no_title text rather than an empty
                        // line.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        text.setText(title);
                    }

                    View heading =
                        trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                        trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.album_heading);
                    line =
                        trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.year_heading);
                    line =
                        trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }

                    heading =
                        trackInfoView.findViewById(R.id.description_heading);
                    line =
                        trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            //  Restore the saved scroll position
                            final ScrollView scroll =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll applies after the dialog has laid out its
                                // text.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (text != null)
                            text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_TRACK_PROGRESS:
                final Handler theHandler = handler;
                final AudioItem item = contextItem;
                if (item != null) {
                    String uri = item.url;
                    // Live streams use a StreamInfoTask unless the URL equals lastBadHtml, in
                    // which case empty info is shown at once. Other tracks read tags with
                    // AssetInfoTask for assets and UrlInfoTask otherwise. Every path ends in
                    // showTrackInfo.
                    if (item.trackType.isLiveStream()) {
                        boolean newUri = isNewTrackInfoHtml(uri);
                        if (newUri) {
                            contextItem = item;
                            StreamInfoTask.Callback streamInfoListener = new StreamInfoTask.Callback() {
                                @Override
                                public void onResult(TrackInfo2 trackInfo) {
                                    showTrackInfo(item, trackInfo, null);
                                }

                                //  A failure reaches onResult as null
                                @Override
                                public void onError(String html, int code) {
                                }
                            };

                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{uri});
                        } else {
                            showTrackInfo(item, TrackInfo2.empty(), null);
                        }
                    } else {
                        contextItem = item;
                        TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo tags) {
                                showTrackInfo(item, TrackInfo2.empty(), tags);
                            }
                        };

                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                            metadataTask = assetTask;
                            try {
                                String folder = playlist != null ? playlist.folder : PLAY_AUDIO_FOLDER;
                                // For example, folder "Audio622893/playlist_15" and uri "a.mp3"
                                // give "Audio622893/playlist_15/a.mp3". An empty or null folder
                                // uses the uri alone.
                                String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri;
                                // openFd throws IOException for a missing asset and for one stored
                                // compressed in the package.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e1) {
                                // On failure the lookup state is cleared, and a posted runnable
                                // removes the progress dialog and shows a toast.
                                e1.printStackTrace();
                                metadataTask = null;
                                contextItem = null;
                                if (theHandler != null) {
                                    theHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            //  Remove waiting for track dialog
                                            Audio622893.this.removeDialog(DIALOG_TRACK_PROGRESS);

                                            Toast.makeText(Audio622893.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlInfoTask = new UrlInfoTask(trackInfoListener);
                            metadataTask = urlInfoTask;
                            urlInfoTask.execute(new String[]{uri});
                        }
                    }
                } else if (theHandler != null) {
                    // No item to look up: the state is cleared and the dialog removed by a posted
                    // runnable, which runs after onPrepareDialog returns rather than during it.
                    theHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //  No track to look up
                            metadataTask = null;
                            contextItem = null;
                            Audio622893.this.removeDialog(DIALOG_TRACK_PROGRESS);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu submenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem selected = submenu.findItem(id);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case STORAGE_PERMISSION_RINGTONE:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case STORAGE_PERMISSION_NOTIFICATION:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case STORAGE_PERMISSION_ALARM:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingGroupId = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            //  Reload the playlist to pick up any changes in the list.
            PlaylistStatus playlistStatus = Audio622893_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                //  Allow up to one day's worth of use
                long maxTime = 24*60*60*1000;     //  24 hours
                loadPlaylist(maxTime);
            }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        //  Remember that the instance is being retained across a configuration change
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (contextItem != null)
            outState.putParcelable("GettingTrackInfo", contextItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        //  What kind of player will we use?
        playerType = PodcastPreferences.getPlayerType(this);

        //  Make sure the audio service is bound so
        //  we know if it's running a different playlist
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START", null,
                this, AudioService.class);

            intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection,
                Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter airf = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
            airf.addAction("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED");
            airf.addAction("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED");
            airf.addAction("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED");
            airf.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
            airf.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, airf);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneIntentFilter = new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
            setRingtoneIntentFilter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
            setRingtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneIntentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistIntentFilter = new IntentFilter("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistIntentFilter.addAction("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistIntentFilter.addAction("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistIntentFilter.addAction("com.mivorio.dev731714.app796862.Audio622893.PlaylistManager.broadcast.ERROR");
            playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistIntentFilter);
            }
        }

        //  Put UI values in order
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio622893_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();

    }

    @Override
    protected void onUserLeaveHint() {
        //  Skip the default behavior
    }

    private int toolbarColor;

    /**
     * Each flag is checked both when the context menu is built and again when the action is
     * handled, so turning one off removes the action and blocks it.
     */
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * Name of the preferences file that holds the shuffle and repeat modes.
     */
    private static final String AUDIO_PREFS_NAME = "com.mivorio.dev731714.app796862.AudioActivity";
    /**
     * Default until onStart reads the player type from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
}
