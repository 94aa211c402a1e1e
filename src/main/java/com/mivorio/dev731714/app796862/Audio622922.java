/*
 * Runs an audio playlist screen: it builds a playlist from resource arrays or gets one from
 * Audio622922_PlaylistManager, lists it in a RecyclerView, and drives a bound AudioService with
 * play, pause, stop and skip intents. Service state returns as local broadcasts that
 * AudioServiceReceiver mirrors into the seek bar, times, title and play/pause buttons, while
 * PlaylistManagerReceiver swaps in loaded or expanded playlists. The playlist and audioService
 * fields are shared by many methods; the audio service is bound in onStart and unbound in onStop,
 * the cache service from onCreate to onDestroy. Row menus offer ringtone setting behind a
 * permission chain, sharing, track info and cache actions.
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
 * The activity is its own click, row-click and row context-menu listener, so button presses, taps
 * on playlist rows and long-press menus all arrive at onClick, onItemClick and
 * onCreateItemContextMenu in this class.
 */
public class Audio622922 extends MivorioActivity
      implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

   /**
    * Called from the lookup callbacks in onPrepareDialog with either stream data (result) or tag
    * data (tags). All field updates and dialog calls are posted to handler, which was created with
    * the activity, so they run on the activity's looper even when the callback arrives on another
    * thread.
    */
   private void showTrackInfo(final AudioItem item, final TrackInfo2 result, final TrackInfo tags) {
      // Clearing these first ends the lookup: onSaveInstanceState no longer stores the item as
      // GettingTrackInfo, so a recreated activity will not start the same lookup again.
      infoTask = null;
      pendingTrackItem = null;

      if (handler != null) {
         handler.post(new Runnable() {
            @Override
            public void run() {
               // The progress dialog is removed, not just dismissed, so its next showDialog call
               // builds a fresh dialog through onCreateDialog.
               removeDialog(DIALOG_GET_SHOUTCAST_INFO);

               // Compared by reference with TrackInfo2.empty(), the value passed on the asset, URL
               // and repeated-bad-stream paths. For those paths the else branch runs: the title is
               // the item's own and trackInfoShoutcast is "", which hides that section in
               // onPrepareDialog.
               if (result != null  &&  result != TrackInfo2.empty()) {
                  final String newLine = System.getProperty("line.separator");

                  // With a song title the dialog title has two lines: item title "Radio One" and
                  // song "Band - Song" give "Radio One", the platform line separator twice, then
                  // "Band - Song".
                  if (result.getSongTitle().length() > 0) {
                     trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                  }
                  else {
                     trackInfoTitle = item.title;
                  }

                  StringBuilder sb = new StringBuilder();

                  // A non-zero status selects the online text; zero selects offline.
                  if (result.status != 0) {
                     sb.append(getString(R.string.metadata_status_online)).append(newLine);
                  }
                  else {
                     sb.append(getString(R.string.metadata_status_offline)).append(newLine);
                  }

                  // Current and unique listener counts share one formatted string resource; the
                  // following lines each add one more statistic followed by a separator.
                  sb.append(getString(R.string.metadata_current_listeners, result.currentListeners,
                        result.uniqueListeners)).append(newLine);
                  sb.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(newLine);
                  sb.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(newLine);
                  // The bitrate line is last and has no trailing separator, so the text does not
                  // end with a blank line.
                  sb.append(getString(R.string.metadata_bitrate, result.bitrate));

                  trackInfoShoutcast = sb.toString();
               }
               else {
                  trackInfoTitle = item.title;
                  trackInfoShoutcast = "";
               }

               // Artist, album and year come from the tags; without tags they are blank, so
               // onPrepareDialog hides those sections. The scroll offset is reset because the
               // content is new.
               trackInfoArtist = tags != null ? tags.artist : "";
               trackInfoAlbum = tags != null ? tags.album : "";
               trackInfoYear = tags != null ? tags.year : "";
               // The description always comes from the playlist item, not from the tags, so it
               // shows even when the lookup returned nothing.
               trackInfoDescription = item.description;
               trackInfoScrollY = 0;
               // showingTrackInfo gates onPrepareDialog's filling of the views and is saved in
               // instance state so the open dialog survives recreation.
               showingTrackInfo = true;

               // First call creates the dialog in onCreateDialog; every call then runs
               // onPrepareDialog, which copies the trackInfo fields into the views.
               showDialog(DIALOG_TRACK_INFO);

               isNewBadHtml(item.url);
            }
         });
      }
   }

   /**
    * Passed to AppInfo.getAppName when a share has no track text, giving the fallback "listening
    * to" message.
    */
   int shareSourceId = -1;

   /**
    * Builds the share text. The title comes first, then whichever of artist, album and genre are
    * non-empty, comma-separated in parentheses; a web URI is appended after a space. Without a
    * title, the media URI alone is used. Example: title "Song", artist "Band", no album and genre
    * "Rock" give "Song (Band, Rock)". A non-empty result goes through listening_to; a null
    * item gives "".
    */
   private String buildNowPlayingText(AudioItem item) {
      String s = "";

      if (item != null) {
         String title = item.title;
         if (title != null  &&  title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String genre = item.year;

            boolean artistOk = (artist != null  &&  artist.length() > 0);
            boolean albumOk = (album != null  &&  album.length() > 0);
            boolean genreOk = (genre != null  &&  genre.length() > 0);

            // The title always leads; the parenthesised part is added only when at least one of
            // the three extra values is non-empty, so a title alone stays bare.
            s = title;

            if (artistOk  ||  albumOk  ||  genreOk) {
               s += " (";

               if (artistOk) {
                  s += artist;
                  if (albumOk) {
                     s += ", " + album;
                  }
                  if (genreOk) {
                     s += ", " + genre;
                  }
               }
               else if (albumOk) {
                  s += album;
                  if (genreOk) {
                     s += ", " + genre;
                  }
               }
               else if (genreOk) {
                  s += genre;
               }

               s += ")";
            }

            // The URL is appended only for items that report a shareable URL; the space is added
            // only when text already precedes it.
            if (item.hasShareableUrl()) {
               if (s.length() > 0) {
                  s += " ";
               }
               s += item.url;
            }
         }
         else {
            String mediaUri = item.url;
            if (mediaUri != null  &&  mediaUri.length() > 0) {
               s = item.url;
            }
         }
      }

      // An empty result is returned unformatted so callers can test its length and substitute the
      // app-name fallback.
      return s.length() > 0 ? getString(R.string.listening_to, s) : s;
   }

   // Request code for user to approve writing to external storage for ringtone, etc.
   private int permissionRequestCode = -1;

   // Position of the item chosen in onContextItemSelected() while permissions are requested.
   private int ringtoneType = -1;

   /**
    * Step two of the ringtone chain, after write-settings access is confirmed. The type argument
    * is the playlist position, not a RingtoneManager type. Both values go into fields because a
    * permission answer arrives later in onRequestPermissionsResult, which reads them from there;
    * every exit path resets them to -1.
    */
   private void requestStoragePermissionThenSet(final int requestCode, int type) {
      permissionRequestCode = requestCode;
      ringtoneType = type;

      // WRITE_EXTERNAL_STORAGE is checked at runtime; when already granted the else branch applies
      // the sound at once without any dialog.
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
         // See if we should show a Dialog explaining why we need this permission.
         if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // The rationale dialog's positive button triggers the real request; negative, any
            // other button, or cancelling resets the pending fields so a stale position is not
            // used later.
            showConfirmDialog(getString(R.string.file_save_permission_request),
                  new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                           case DialogInterface.BUTTON_POSITIVE:
                              // Ask for the permission.
                              ActivityCompat.requestPermissions(Audio622922.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequestCode);
                              return;

                           case DialogInterface.BUTTON_NEGATIVE:
                              permissionRequestCode = -1;
                              ringtoneType = -1;
                              return;
                        }
                        // Reached only for a button value other than positive or negative; the
                        // fields are cleared just as for negative.
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                     }
                  },
                  new DialogInterface.OnCancelListener() {
                     @Override
                     public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                     }
                  });
         }
         else {
            // No explanation needed; just request the permission.
            ActivityCompat.requestPermissions(this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  permissionRequestCode);
         }
      }
      // Else if we already have permission.
      else {
         // Maps the request code to the RingtoneManager type. Example: REQUEST_PERMISSION_ALARM
         // (3) with position 5 sets row 5 as the alarm sound. An unknown code does nothing but
         // still clears the fields below.
         switch (requestCode) {
            case REQUEST_PERMISSION_RINGTONE:
               setAsRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
               break;
            case REQUEST_PERMISSION_NOTIFICATION:
               setAsRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case REQUEST_PERMISSION_ALARM:
               setAsRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
               break;
         }

         permissionRequestCode = -1;
         ringtoneType = -1;
      }
   }

   /**
    * Asks Audio622922_PlaylistManager to load the saved playlist file with an age limit in
    * milliseconds; callers pass 86400000 (24 hours) or 0. The answer arrives as a PLAYLIST_LOADED
    * or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver, the latter triggering
    * expandPlaylist.
    */
   private void startPlaylistLoad(long maxAgeMs) {
      Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.action.LOAD",
            null, this, Audio622922_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622922_playlist.json");
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
      startService(intent);
   }

   /**
    * Request code 50 is the system write-settings screen opened by requestWriteSettingsThenSet. If
    * access is now granted and a choice is still pending, the chain continues with the storage
    * permission step using the saved code and position; otherwise the pending choice is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (requestCode == 50) {
         if (canWriteSettings()) {
            if (permissionRequestCode != -1  &&  ringtoneType != -1) {
               requestStoragePermissionThenSet(permissionRequestCode, ringtoneType);
            }
         }
         else {
            // User didn't grant android.permission.WRITE_SETTINGS.
            permissionRequestCode = -1;
            ringtoneType = -1;
         }
      }
      // Every request code, including 50, is also passed to the superclass.
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return getString(R.string.Audio622922_activity_title);
   }

   /**
    * Returns "audio_event": the lower-cased type name plus a suffix.
    */
   private static String getEventName() {
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      paused = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * When the playlist is managed by Audio622922_PlaylistManager, the manager's stored status
    * decides what to redo on return: EXPANDED re-expands from the resource arrays, SAVED reloads
    * the saved file accepting data up to 24 hours old, and any other status does nothing.
    */
   @Override
   protected void onRestart() {
      super.onRestart();

      if (playlistExpandable) {
         AdHelper.refresh();

         PlaylistStatus playlistStatus = Audio622922_PlaylistManager.readStatus(this);
         if (playlistStatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
         }
         else if (playlistStatus == PlaylistStatus.SAVED) {
            startPlaylistLoad(86400000L);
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
   protected void onUserLeaveHint() {
   }

   /**
    * Registered with LocalBroadcastManager in onStart and unregistered in onStop, so it only
    * updates the UI while the activity is started. Every broadcast is ignored unless the service
    * is playing this activity's playlist.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if (isCurrentPlaylistPlaying()) {

            if ("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED".equals(action)) {
               String stateStr = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE");
               intent.getIntExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);

               // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for
               // null or unknown text.
               switch (AudioService.PlaybackState.valueOf(stateStr)) {
                  // refreshPlaybackUi re-reads duration and position and restarts the
                  // once-a-second progress updater; the blink is stopped so the current time stays
                  // visible.
                  case Playing:
                     refreshPlaybackUi();
                     updatePlayPauseVisibility(true);
                     resetNowPlayingBlink();
                     break;

                  // While paused the current time text blinks through blinker;
                  // resetNowPlayingBlink stops it again on the next Playing, Stopped or Preparing
                  // state.
                  case Paused:
                     updatePlayPauseVisibility(false);
                     if (blinker != null) {
                        blinker.start();
                     }
                     break;

                  case Stopped:
                     // seekBar may be null here, for example after onStop cleared it, so it is
                     // looked up again before resetting to zero.
                     if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                     }
                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");

                     updatePlayPauseVisibility(false);

                     resetNowPlayingBlink();

                     // The title is cleared only when it is not already the no_track message,
                     // leaving that message in place.
                     if (statusText != null  &&
                           !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                     }
                     break;

                  // While preparing, the service's now-playing text is shown at once and the
                  // position is reset to zero for the new track.
                  case Preparing:
                     if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                     }
                     updatePlayPauseVisibility(true);
                     resetNowPlayingBlink();

                     if (seekBar != null) {
                        seekBar.setProgress(0);
                     }

                     setCurrentTimeText("0:00");
                     break;
               }

               // Rows are redrawn on every state change so the adapter can reflect the new playing
               // state; recyclerView is set in onCreate and assumed present.
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.POSITION_CHANGED".equals(action)) {
               if (seekBar != null) {
                  // The service's seek position drives both the seek bar and the formatted current
                  // time; without a seek bar the broadcast is ignored.
                  int seekToPosition = intent.getIntExtra("com.mivorio.dev731714.app796862.extra.SEEK_POSITION", 0);

                  seekBar.setProgress(seekToPosition);

                  setCurrentTimeText(TimeFormatter.format(seekToPosition));
               }
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
               String nowPlayingText = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.NOW_PLAYING_TEXT");
               // Empty or missing text shows no_track. Otherwise, if the service is stopped and
               // the title shows something other than no_track, the title is blanked: a stopped
               // service with text "Song A" and title "Song A" gives "".
               if (nowPlayingText == null  ||  nowPlayingText.length() == 0) {
                  nowPlayingText = getString(R.string.no_track);
               }
               else if (audioService != null  &&
                     audioService.getState() == AudioService.PlaybackState.Stopped  &&
                     statusText != null  &&
                     !statusText.equals(getString(R.string.no_track))) {
                  nowPlayingText = "";
               }
               setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev731714.app796862.broadcast.ERROR".equals(action)) {
               // Errors replace the title text; a missing message leaves the title unchanged.
               String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");

               if (errorMessage != null) {
                  setTrackTitle(errorMessage);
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
    * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that follow a
    * SetRingtoneService request started by setAsRingtoneOrSound.
    */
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
    * Created in onCreate; bound in onStart, or in playTrack when not yet bound, and unbound in
    * onStop.
    */
   private ServiceConnection serviceConnection;
   private ServiceConnection cacheConnection;

   /**
    * Taken from the binder in onServiceConnected; null until the first connection and again after
    * onDestroy, so callers check it before use.
    */
   private AudioService audioService;
   private AudioCacheService cacheService;

   /**
    * serviceBound is set on connection, bindRequested when bindService is called. onStart binds
    * only when both are false, which avoids a second bind while a connection is pending; onStop
    * unbinds if either is set and clears both.
    */
   private boolean serviceBound = false;
   private boolean cacheBound;
   private boolean bindRequested = false;

   private AudioServiceReceiver audioServiceReceiver;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * These flags start true; the first four decide which entries onCreateItemContextMenu adds and
    * which onContextItemSelected acts on, shareMenuEnabled decides whether the options menu keeps
    * its share item.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = true;

   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;

   /**
    * The activity's own playlist. It may be replaced by the service's instance in
    * onServiceConnected when both describe the same list, or by the manager's list when a load or
    * expansion finishes.
    */
   private Playlist playlist;
   private CacheSession pendingLoader;
   /**
    * Written by the stream lookup's onError callback and read on the activity's thread, hence
    * volatile; saved in instance state as LastBad7Html. isNewBadHtml compares a stream URL against
    * it.
    */
   private volatile String lastBadHtml;

   private TextView totalTimeView;
   /**
    * The last text passed to setTrackTitle, kept even when the view is missing; several checks
    * compare it with the no_track string.
    */
   private String statusText;

   /**
    * Refreshed from PodcastPreferences in each onStart.
    */
   private PlayerType playerType = PlayerType.STREAM;

   /**
    * One Toast is created lazily and reused by showToast with new text each time.
    */
   private Toast toast = null;

   /**
    * Request codes 1 to 3 serve both as permission request codes and as keys for the sound type in
    * onRequestPermissionsResult and requestStoragePermissionThenSet.
    */
   private static final int REQUEST_PERMISSION_NOTIFICATION = 2;
   private static final int REQUEST_PERMISSION_ALARM = 3;

   /**
    * Cancelled and dropped in onStop.
    */
   private AudioCacheSyncTask cacheTask;

   /**
    * True when the resource arrays say the playlist must be built by Audio622922_PlaylistManager
    * instead of directly; saved in instance state as PlaylistIsExpandable.
    */
   private boolean playlistExpandable;
   /**
    * True on a fresh launch not started from a notification. It is cleared once
    * refreshPlaylistView or onServiceConnected has had both a playlist and a service to decide
    * whether to start track 0.
    */
   private boolean autoPlayPending;

   /**
    * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; they live in a
    * different namespace from the permission request codes with the same values.
    */
   private static final int DIALOG_TRACK_INFO = 2;
   private static final int DIALOG_GET_SHOUTCAST_INFO = 3;

   private static boolean enabled = true;
   /**
    * Used by isParentReachable with the key "material".
    */
   private static MivorioActivity.ActivityChecker featureChecker =
         new MivorioActivity.ActivityChecker();

   /**
    * Inflated once in onCreateDialog and reused by onPrepareDialog and onSaveInstanceState.
    */
   private View trackInfoView;
   /**
    * The trackInfo fields hold the content of the track info dialog between the lookup and
    * onPrepareDialog, and are saved in instance state so a recreated dialog shows the same text
    * and scroll offset.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   boolean showingTrackInfo;
   /**
    * Non-null while a lookup is pending for this item; saved as GettingTrackInfo and restored in
    * onCreate, which then asks for a fresh playlist load.
    */
   AudioItem pendingTrackItem;
   /**
    * The running lookup task, kept so the progress dialog's cancel and onDestroy can cancel it.
    */
   TrackInfoTask infoTask;

   private LocalBroadcastManager localBroadcastManager;
   /**
    * Created in onCreate; each tick toggles the current time view between visible and invisible.
    */
   private BlinkTimer blinker;
   /**
    * Reposts itself every 1000 ms through the seek bar while the service is playing, so the loop
    * ends on its own once playback stops; refreshPlaybackUi starts it.
    */
   private Runnable progressUpdater;
   private SeekBar seekBar;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private TextView trackTitleView;
   private TextView currentTimeView;
   private boolean paused;
   /**
    * refreshMenuItem exists only after onCreateOptionsMenu. refreshSpinning records a spinner
    * request made before that, and is saved as StartProgressWhenActionReady so the spinner can be
    * started once the item exists.
    */
   private MenuItem refreshMenuItem;
   private boolean refreshSpinning;
   /**
    * Whether the options menu keeps its refresh item; true when the playlist is expandable.
    */
   private boolean needRefreshAction;
   /**
    * Default tints used until applyThemeColors replaces them with theme or swatch colors.
    */
   private int accentColor = 0xdfffffff;
   private int iconTint = 0xdfffffff;
   private boolean blinkVisible = false;
   private final Handler handler = new Handler();
   private int displayRotation = -1;
   /**
    * Track index from the AutoPlayTrack extra on a fresh launch, -1 otherwise; reset to -1 after
    * it has been acted on.
    */
   private int autoPlayTrack = -1;

   /**
    * Returns early when the controls layout has no shuffle button. SHUFFLE keeps the current
    * drawable and uses the accent tint; SEQUENTIAL and any other value reset the drawable and use
    * the dimmer icon tint.
    */
   private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
      ImageButton button =
         (ImageButton)findViewById(R.id.indicator_shuffle);
      if (button == null) {
         return;
      }

      int tintColor = accentColor;

      switch (shuffleMode) {
         case SEQUENTIAL:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tintColor = iconTint;
            break;
         case SHUFFLE:
            tintColor = accentColor;
            break;
         default:
            button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            tintColor = iconTint;
            break;
      }

      button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Applies a mode to both playlists the activity can see, then updates the icon, saves the mode
    * under PLAYLIST_MODE and shows the optional message.
    */
   private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
      // Update the current playlist (for our saved version) if
      // there is one.
      if (playlist != null) {
         playlist.shuffleMode = shuffleMode;
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // The activity's list is reshuffled on every switch to SHUFFLE.
            playlist.shuffle();
         }
      }

      // Update the AudioService's playlist.
      Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
      if (serviceList != null) {
         // Set the new mode.
         serviceList.shuffleMode = shuffleMode;

         // If changing to shuffle ...
         if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            // If we don't have a playlist or the service's playlist is different, then shuffle it.
            if (playlist == null  ||  !serviceList.hasSameOrder(playlist)) {
               serviceList.shuffle();
            }
            // Otherwise use the shuffle order already in place.
         }
      }

      updateShuffleIcon(shuffleMode);

      // Save the new shuffle mode in SharedPreferences.
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("PLAYLIST_MODE", shuffleMode.name());
            // commit writes synchronously, so the saved mode is stored before the method returns
            // and later getSavedShuffleMode calls read it.
            editor.commit();
         }
      }

      if (message != null  &&  message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * ONE_TRACK uses the repeat-one drawable, the others the plain repeat drawable; OFF and unknown
    * values get the dimmer icon tint, ONE_TRACK and ALL_TRACKS the accent tint applied at the end.
    */
   private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
      ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
      if (view == null) {
         return;
      }

      int tintColor = accentColor;

      switch (repeatMode) {
         case OFF:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tintColor = iconTint;
            break;

         case ONE_TRACK:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            tintColor = accentColor;
            break;

         case ALL_TRACKS:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            tintColor = accentColor;
            break;

         default:
            view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            tintColor = iconTint;
            break;
      }

      view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
   }

   /**
    * Order is service, activity playlist, icon, then the REPEAT_MODE preference, so
    * getEffectiveRepeatMode returns the new mode right away.
    */
   private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
      if (audioService != null) {
         audioService.setRepeatMode(repeatMode);
      }

      if (playlist != null) {
         playlist.repeatMode = repeatMode;
      }

      updateRepeatIcon(repeatMode);

      // Save the new repeat mode in SharedPreferences.
      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString("REPEAT_MODE", repeatMode.name());
            editor.commit();
         }
      }

      if (message != null  &&  message.length() > 0) {
         showToast(message);
      }
   }

   /**
    * Both buttons share one listener, which tells them apart by the which argument; the back key
    * or a touch outside goes to cancelListener instead.
    */
   private void showConfirmDialog(String message,
                                  DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this)
         .setMessage(message)
         .setPositiveButton(android.R.string.ok, listener)
         .setNegativeButton(android.R.string.cancel, listener)
         .setOnCancelListener(cancelListener)
         .create()
         .show();
   }

   private void updatePlayPauseVisibility(boolean isPlaying) {
      // The pause button shows only when the service is playing and its playlist is this
      // activity's; in every other case the play button shows.
      boolean hidePlay = isPlaying  &&  isCurrentPlaylistPlaying();

      if (playButton == null) {
         playButton = (ImageButton)findViewById(R.id.play);
      }
      if (playButton != null) {
         playButton.setVisibility((hidePlay) ? View.GONE : View.VISIBLE);
      }

      if (pauseButton == null) {
         pauseButton = (ImageButton)findViewById(R.id.pause);
      }
      if (pauseButton != null) {
         pauseButton.setVisibility((hidePlay) ? View.VISIBLE : View.GONE);
      }
   }

   private boolean isNewBadHtml(String mediaUri) {
      // True for any non-null URL that differs from lastBadHtml; a null URL gives false, so no
      // lookup is attempted for it.
      return mediaUri != null  &&  !mediaUri.equals(lastBadHtml);
   }

   // Set to REQUEST_PERMISSION_RINGTONE, REQUEST_PERMISSION_NOTIFICATION, or
   // REQUEST_PERMISSION_ALARM depending on which option was chosen before permissions.
   private void requestWriteSettingsThenSet(final int requestCode, int type) {
      permissionRequestCode = requestCode;
      ringtoneType = type;
      showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                     case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen where the user allows this app's package to
                        // change system settings; the result returns to onActivityResult with
                        // request code 50.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev731714.app796862"));
                        startActivityForResult(intent, 50);
                        break;

                     // Declining or cancelling clears the pending choice so a later permission
                     // result cannot reuse it.
                     case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                        break;

                     default:
                        permissionRequestCode = -1;
                        ringtoneType = -1;
                        break;
                  }
               }
            },
            new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  permissionRequestCode = -1;
                  ringtoneType = -1;
               }
            });
   }

   @Override
   public void onRequestPermissionsResult(int requestCode,
                                          String permissions[],
                                          int[] grantResults) {
      // The position comes from the ringtoneType field saved before the request. An empty
      // grantResults array, which the platform sends when the request is interrupted, counts as a
      // denial.
      switch (requestCode) {
         case REQUEST_PERMISSION_RINGTONE:
            if (grantResults.length > 0  &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

         case REQUEST_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0  &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

         case REQUEST_PERMISSION_ALARM:
            if (grantResults.length > 0  &&
                  grantResults[0] == PackageManager.PERMISSION_GRANTED) {
               setAsRingtoneOrSound(ringtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // The pending choice is cleared after every result, granted or not, including codes passed
      // to the superclass.
      permissionRequestCode = -1;
      ringtoneType = -1;
   }

   private void showToast(String msg) {
      if (msg != null  &&  msg.length() > 0) {
         if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }
         if (toast != null) {
            toast.setText(msg);
            toast.show();
         }
      }
   }

   /**
    * A swatchColor of -1 means no color: the accent then comes from the toolbar theme's text color
    * if that theme attribute resolves, else the current accent stays. The icon tint is the theme's
    * secondary text color derived from the accent. Play, pause, skip buttons and time and title
    * texts get the accent; shuffle and repeat get the icon tint.
    */
   private void applyThemeColors(int swatchColor) {
      int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

      // onCreate passes -1, so the first colors always come from the toolbar theme when one is
      // set.
      if (swatchColor == -1) {
         if (toolbarTheme != 0) {
            swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            accentColor = swatchColor;
         }
      }
      else {
         accentColor = swatchColor;
      }

      iconTint = accentColor;

      if (toolbarTheme != 0) {
         iconTint = ThemeUtils.getSecondaryTextColor(
            ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);
      }

      ImageView image;

      image = (ImageView)findViewById(R.id.play);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.pause);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      TextView textView;

      textView = (TextView)findViewById(R.id.track_title);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }

      textView = (TextView)findViewById(R.id.time_current);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }

      image = (ImageView)findViewById(R.id.prev);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.next);
      if (image != null) {
         image.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.indicator_shuffle);
      if (image != null) {
         image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
      }

      image = (ImageView)findViewById(R.id.indicator_repeat);
      if (image != null) {
         image.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
      }

      textView = (TextView)findViewById(R.id.time_total);
      if (textView != null) {
         textView.setTextColor(accentColor);
      }
   }

   /**
    * A swatch color of -1 leaves the controls background unchanged; the text color is always
    * passed on, and -1 there falls back to the theme in applyThemeColors.
    */
   @Override
   protected void onToolbarSwatchReady(int swatchColor, int textColor) {
      if (swatchColor != -1) {
         toolbarColor = swatchColor;

         LinearLayout view;

         // Update toolbar color.
         view = (LinearLayout)findViewById(R.id.music_controls);
         if (view != null) {
            view.setBackgroundColor(toolbarColor);
         }
      }

      applyThemeColors(textColor);
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   private int toolbarColor;

   /**
    * Final step of the ringtone chain. It refuses with a long toast when storage is not mounted,
    * there is no playlist, the position is invalid, the item is a live stream, or a ringtone is
    * asked for on a device without a phone radio. Otherwise SetRingtoneService receives the item,
    * the playlist folder and the RingtoneManager type, and reports back through
    * SetRingtoneReceiver.
    */
   private void setAsRingtoneOrSound(int position, int type) {
      if (isExternalStorageMounted()) {
         if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

            if (item != null) {
               if (item.trackType.isLiveStream()) {
                  Toast.makeText(this,
                     getString(R.string.unable_to_set_live_stream,
                        getRingtoneTypeLabel(type)),
                     Toast.LENGTH_LONG)
                        .show();
                  return;
               }

               if (!hasPhoneRadio()  &&  type == RingtoneManager.TYPE_RINGTONE) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                     Toast.LENGTH_LONG)
                     .show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               intent.putExtra("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_TYPE", type);

               startService(intent);
            }
            else {
               Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                  .show();
            }
         }
         else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         }
      }
      else {
         Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
               getRingtoneTypeLabel(type)),
            Toast.LENGTH_LONG)
            .show();
      }
   }

   /**
    * Any value other than the three RingtoneManager types throws; the callers shown pass only
    * those three.
    */
   private String getRingtoneTypeLabel(int ringtoneType) {
      int rid;
      switch (ringtoneType) {
         case RingtoneManager.TYPE_RINGTONE:
            rid = R.string.ringtone;
            break;
         case RingtoneManager.TYPE_NOTIFICATION:
            rid = R.string.notification_sound;
            break;
         case RingtoneManager.TYPE_ALARM:
            rid = R.string.alarm_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }

      return getString(rid);
   }

   private boolean canWriteSettings() {
      // Below API 23 the write-settings permission is granted at install time, so the check only
      // runs on newer versions.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
   }

   // A device without a telephony service is treated as having a phone radio.
   private boolean hasPhoneRadio() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // PHONE_TYPE_NONE, as on a device with no cellular radio, gives false; that hides the
      // ringtone menu entry and blocks ringtone setting.
      return telephonyManager == null  ||  telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private static boolean isExternalStorageMounted() {
      // Only MEDIA_MOUNTED counts; read-only or absent storage gives false.
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   /**
    * Creates the adapter on first use, with this activity as context, click listener and menu
    * listener; afterwards only swaps the playlist into it. The saved scroll position is then
    * restored. Auto-play needs both a playlist and a connected service; without the service the
    * decision waits for onServiceConnected.
    */
   private void refreshPlaylistView() {
      if (recyclerView == null) {
         return;
      }

      if (recyclerView.getAdapter() == null) {
         RecyclerView.Adapter adapter = new PlaylistAdapter(
               Audio622922.this,
               Audio622922.this,
               Audio622922.this,
               playlist,
               R.layout.audio_list_row_audio622922);
         recyclerView.setAdapter(adapter);
      }
      else {
         PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
         if (adapter != null) {
            adapter.setPlaylist(playlist);
         }
      }

      restoreListPosition();

      if (playlist != null  &&  audioService != null) {
         // An explicit track from the launching intent wins over track 0. Example: AutoPlayTrack 3
         // with the service stopped plays track 3; with the service playing another list nothing
         // starts, and autoPlayTrack is still reset to -1.
         if (autoPlayTrack >= 0) {
            boolean currentPlaylistPlaying =
                  playlist.isSameAs(audioService.getPlaylist());

            if ((audioService.isStopped())  ||
                  (audioService.isPaused()  &&  !currentPlaylistPlaying)) {
               playTrack(autoPlayTrack);
            }

            autoPlayTrack = -1;
         }
         else {
            if (!autoPlayPending) {
               return;
            }

            boolean currentPlaylistPlaying =
               playlist.isSameAs(audioService.getPlaylist());

            // Track 0 starts only if the service is stopped, or paused on another playlist, so
            // music the user is already playing is not interrupted.
            if ((audioService.isStopped())  ||
               (audioService.isPaused()  &&  !currentPlaylistPlaying)) {
               playTrack(0);
            }
         }

         autoPlayPending = false;
      }
   }

   /**
    * statusText is updated even when the view cannot be found; the view is looked up lazily
    * because playTrack and onStop clear the cached reference.
    */
   private void setTrackTitle(String text) {
      statusText = text;

      if (trackTitleView == null) {
         trackTitleView = (TextView)findViewById(R.id.track_title);
      }
      if (trackTitleView != null) {
         trackTitleView.setText(text);
      }
   }

   private void setCurrentTimeText(String text) {
      if (currentTimeView == null) {
         currentTimeView = (TextView)findViewById(R.id.time_current);
      }
      if (currentTimeView != null) {
         currentTimeView.setText(text);
      }
   }

   private void setTotalTimeText(String text) {
      if (totalTimeView == null) {
         totalTimeView = (TextView)findViewById(R.id.time_total);
      }
      if (totalTimeView != null) {
         totalTimeView.setText(text);
      }
   }

   /**
    * Marks the track current in the activity's list, gives the service that list with start
    * position 0 and service auto-play off, then starts it with a play intent naming the index. If
    * the service is not bound yet it is bound with the same intent so progress updates follow;
    * otherwise the UI is refreshed at once. Without a connected service or an adapter item nothing
    * is sent.
    */
   private void playTrack(int trackIndex) {
      if (playlist != null) {
         playlist.setCurrentIndex(trackIndex);
      }

      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      AudioItem audioItem = (adapter != null) ?
         (AudioItem)adapter.getItem(trackIndex) : null;

      if (audioItem != null  &&  audioService != null) {
         audioService.setPlaylist(playlist);

         audioService.startPosition = 0;
         audioService.setAutoPlay(false);

         Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
         intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);

         startService(intent);

         // Dropping the cached view makes the next setTrackTitle look it up again.
         trackTitleView = null;

         if (!serviceBound) {
            // Bind to service to receive progress updates.
            bindRequested = true;
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
         }
         else {
            // Already bound; update the progress bar and play/pause visibility.
            refreshPlaybackUi();
         }
      }
   }

   /**
    * Returns whether the audio service is playing this activity's playlist.
    */
   private boolean isCurrentPlaylistPlaying() {
      // False whenever the service is not connected or there is no playlist; otherwise
      // Playlist.isSameAs decides.
      return (audioService != null  &&  playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());
   }

   @Override
   public void onClick(View view) {
      if (view != null) {
         switch (view.getId()) {
            case R.id.play:
               // Play sends the activity's current index, or 0 without a playlist, and player type
               // 0; it is ignored until the service is connected.
               if (audioService != null) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;

                  // Start audio service to start playing.
                  Intent intent = new Intent(audioService.getPlayAction(), null,
                     this, audioService.getClass());
                  intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX",
                     (playlist != null) ? playlist.getCurrentIndex() : 0);
                  intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                  startService(intent);

                  getEventName();
                  getActivityTitleForAnalytics();
               }
               break;

            case R.id.pause:
               if (audioService != null) {
                  // Ask the audio service to pause.
                  Intent intent = new Intent(audioService.getPauseAction(), null,
                     this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.stop:
               if (audioService != null) {
                  Intent intent = new Intent(audioService.getStopAction(), null,
                     this, audioService.getClass());
                  startService(intent);
               }
               break;

            case R.id.prev:
               // When the service plays this list, skipping is delegated to it; otherwise only the
               // activity's selection moves and the rows are redrawn, without starting playback.
               if (isCurrentPlaylistPlaying()) {
                  Intent intent = new Intent(audioService.getPreviousAction(), null,
                     this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.next:
               if (isCurrentPlaylistPlaying()) {
                  Intent intent = new Intent(audioService.getNextAction(), null,
                     this, audioService.getClass());
                  startService(intent);
               }
               else if (playlist != null) {
                  playlist.next(Playlist.AdvanceReason.MANUAL);
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                     adapter.notifyDataSetChanged();
                  }
               }
               else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
               break;

            case R.id.indicator_shuffle:
               // Toggles between SEQUENTIAL and SHUFFLE based on the effective mode, with a toast
               // naming the result.
               Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
               if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                  setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                     getString(R.string.audio_shuffle_is_on));
               }
               else {
                  setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                     getString(R.string.audio_shuffle_is_off));
               }
               break;

            case R.id.indicator_repeat:
               Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
               // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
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
               }
               break;
         }
      }
   }

   @Override
   public void onItemClick(int position) {
      // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
      if (position < 0) {
         return;
      }

      playTrack(position);

      getEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The row position is stored as each entry's item id, so onContextItemSelected recovers the row
    * from getItemId, while the group id selects the action. Nothing is added for an invalid
    * position.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position) {
      if (playlist != null  &&  playlist.isValidIndex(position)) {
         AudioItem item = playlist.getItem(position);
         if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         }
         else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Group ids: 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info.
         if (ringtoneEnabled  &&  hasPhoneRadio()) {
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

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      // The position was stored as the item id; -1 means the entry did not come from the row menu,
      // so it goes to the superclass.
      int position = item.getItemId();
      if (position == -1) {
         return super.onContextItemSelected(item);
      }

      int groupId = item.getGroupId();
      // Track info only records the item and shows the progress dialog; onPrepareDialog for that
      // dialog starts the lookup.
      if (groupId == 6) {
         // Track info.
         if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
               pendingTrackItem = audioItem;
               showDialog(DIALOG_GET_SHOUTCAST_INFO);
            }
         }
         return true;
      }

      switch (groupId) {
         case 1:
            if (ringtoneEnabled) {
               // Write-settings access is confirmed first; only then is the storage permission
               // handled, by requestStoragePermissionThenSet, possibly after onActivityResult.
               if (canWriteSettings()) {
                  requestStoragePermissionThenSet(REQUEST_PERMISSION_RINGTONE, position);
               }
               else {
                  requestWriteSettingsThenSet(REQUEST_PERMISSION_RINGTONE, position);
               }
            }
            break;

         case 2:
            if (notificationEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSet(REQUEST_PERMISSION_NOTIFICATION, position);
               }
               else {
                  requestWriteSettingsThenSet(REQUEST_PERMISSION_NOTIFICATION, position);
               }
            }
            break;

         case 3:
            if (alarmEnabled) {
               if (canWriteSettings()) {
                  requestStoragePermissionThenSet(REQUEST_PERMISSION_ALARM, position);
               }
               else {
                  requestWriteSettingsThenSet(REQUEST_PERMISSION_ALARM, position);
               }
            }
            break;

         case 4:
            if (shareEnabled) {
               Intent intent = null;
               if (playlist != null) {
                  AudioItem audioItem = playlist.getItem(position);
                  if (audioItem != null) {
                     // The share text is built from the chosen row, not from what the service is
                     // playing; with no usable title or URL it falls back to the app name.
                     String text = buildNowPlayingText(audioItem);
                     if (text.length() == 0) {
                        text = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
                     }
                     intent = new Intent(Intent.ACTION_SEND);
                     intent.setType("text/plain");
                     intent.putExtra(Intent.EXTRA_TEXT, text);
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

         case 11:
            // Download the track and play it when the download is done.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.trackType.isLiveStream()) {
                  // Each PendingIntent gets its own code from IdGenerator.next(). With flags 0
                  // and a code already in use, getService would return the earlier PendingIntent
                  // with its old extras, because extras do not count in intent matching.
                  int requestCode = IdGenerator.next();
                  String title = audioItem.title;

                  Intent playIntent = new Intent("com.mivorio.dev731714.app796862.audio.action.PLAY",
                        null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", position);
                  playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
                  if (playlist != null) {
                     playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", playlist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio622922_PlaylistManager.getPrefix());
                  if (title != null  &&  !title.isEmpty()) {
                     playIntent.putExtra("com.mivorio.dev731714.app796862.extra.TITLE", title);
                  }

                  // The playlist-load intent is itself wrapped in a PendingIntent with another
                  // fresh code from IdGenerator so it does not reuse an earlier one.
                  Intent loadIntent = Audio622922_PlaylistManager.createLoadIntent(this, "Audio622922_playlist.json");
                  playIntent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                  PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                  if (playPendingIntent != null) {
                     // A bound cache service queues the download directly; otherwise the cache
                     // service is started with a DOWNLOAD intent carrying the URL, autoplay true
                     // and the play intent.
                     if (cacheService != null) {
                        cacheService.queueDownload(audioItem.url, false, true, playPendingIntent);
                     }
                     else {
                        Intent downloadIntent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                              null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT",
                              playPendingIntent);
                        startService(downloadIntent);
                     }

                     getEventName();
                     getActivityTitleForAnalytics();
                  }
                  else {
                     Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
               }
            }
            break;

         case 12:
            // Download the track without playing it.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null  &&  audioItem.isDownloadable()  &&  !audioItem.trackType.isLiveStream()) {
                  if (cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                     intent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false);
                     startService(intent);
                  }
                  else {
                     cacheService.downloadFile(audioItem.url);
                  }
               }
            }
            break;

         case 13:
            // Cancelling needs a bound cache service; without one nothing happens.
            if (playlist != null  &&  cacheService != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  cacheService.cancelDownload(audioItem.url);
               }
            }
            break;

         case 14:
         case 15:
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
            break;

         case 16:
            // Pause and stop act only when the chosen row is the current track of the list the
            // service is playing.
            if (audioService != null  &&  playlist != null  &&
                  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

         case 17:
            if (audioService != null  &&  playlist != null  &&
                  playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

         case 18:
            // Rewind the track to the beginning.
            if (audioService != null  &&  playlist != null) {
               boolean changed = false;

               // For the current track the service seeks to 0 and the cached progress is reset;
               // for any other row only the cached progress is reset, which needs a bound cache
               // service. Rows are redrawn only if something changed.
               if (playlist.isSameAs(audioService.getPlaylist())  &&  playlist.isCurrentIndex(position)) {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null) {
                     cacheService.updateProgress(playlist.getUrl(position), 0);
                  }
                  changed = true;
               }
               else if (cacheService != null) {
                  cacheService.updateProgress(playlist.getUrl(position), 0);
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

         case 19:
            // Delete the cached file.
            if (playlist != null) {
               AudioItem audioItem = playlist.getItem(position);
               if (audioItem != null) {
                  // Deletion goes through a DELETE intent when the cache service is not bound,
                  // otherwise straight to the bound service.
                  if (cacheService == null) {
                     Intent intent = new Intent("com.mivorio.dev731714.app796862.AudioCache.action.DELETE",
                           null, getApplicationContext(), AudioCacheService.class);
                     intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", audioItem.url);
                     startService(intent);
                  }
                  else {
                     cacheService.deleteCached(audioItem.url);
                  }
               }
            }
            break;

         default:
            return super.onContextItemSelected(item);
      }

      // Every handled group reports the selection as consumed.
      return true;
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected void setContentView() {
      setContentView(R.layout.audio_main);
   }

   @Override
   public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isParentReachable() {
      return featureChecker.isReachable(this, "material");
   }

   private static final int REQUEST_PERMISSION_RINGTONE = 1;

   /**
    * A named preference file for shuffle and repeat modes, separate from the per-activity file
    * from getPreferences that stores the list position.
    */
   private SharedPreferences getAudioPrefs() {
      return getSharedPreferences("com.mivorio.dev731714.app796862.AudioActivity", MODE_PRIVATE);
   }

   /**
    * The saved mode comes first; because getSavedRepeatMode returns OFF when nothing is stored,
    * the playlist and service fallbacks only run if getAudioPrefs returns null. Example: nothing
    * saved gives OFF even when the playlist's repeatMode is ALL_TRACKS.
    */
   private Playlist.RepeatMode getEffectiveRepeatMode() {
      Playlist.RepeatMode result = getSavedRepeatMode();

      if (result == null) {
         if (playlist != null) {
            result = playlist.repeatMode;
         }
         else if (audioService != null) {
            result = audioService.getRepeatMode();
         }
         else {
            result = Playlist.RepeatMode.OFF;
         }
      }

      return result;
   }

   /**
    * Same order as getEffectiveRepeatMode: a missing saved value yields SEQUENTIAL, so the
    * playlist and service are consulted only when there are no preferences.
    */
   private Playlist.ShuffleMode getEffectiveShuffleMode() {
      Playlist.ShuffleMode result = getSavedShuffleMode();

      if (result == null) {
         if (playlist != null) {
            result = playlist.shuffleMode;
         }
         else if (audioService != null) {
            result = audioService.getShuffleMode();
         }
         else {
            result = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return result;
   }

   private Playlist.RepeatMode getSavedRepeatMode() {
      Playlist.RepeatMode result = null;

      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         // valueOf needs a stored constant name; setRepeatMode writes name(), so values it stored
         // parse back.
         result = Playlist.RepeatMode
            .valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
      }

      return result;
   }

   private Playlist.ShuffleMode getSavedShuffleMode() {
      Playlist.ShuffleMode result = null;

      SharedPreferences prefs = getAudioPrefs();
      if (prefs != null) {
         result = Playlist.ShuffleMode
            .valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
      }

      return result;
   }

   private void restoreListPosition() {
      // Position 0 is used when nothing was saved; scrolling needs the layout manager created in
      // onCreate.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
         int index = prefs.getInt("listIndex", 0);

         if (layoutManager != null) {
            layoutManager.scrollToPosition(index);
         }
      }
   }

   /**
    * Saves the first fully visible row (0 when none is fully visible) and, with a playlist, its
    * player state and current track. It runs in onPause and before a manual refresh so
    * refreshPlaylistView can restore the spot.
    */
   private void saveListPosition() {
      if (layoutManager != null) {
         // Save the current position of the list.
         int position = layoutManager.findFirstCompletelyVisibleItemPosition();
         if (position == RecyclerView.NO_POSITION) {
            // No visible items; assume first.
            position = 0;
         }

         // Save the position for later restoration.
         SharedPreferences prefs = getPreferences(MODE_PRIVATE);
         if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
               editor.putInt("listIndex", position);

               if (playlist != null) {
                  editor.putString("playerState", playlist.playerState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The receivers registered in onStart and unregistered in onStop go through this manager.
      localBroadcastManager = LocalBroadcastManager.getInstance(this);

      serviceConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance is read from the binder's serviceRef; the UI refresh and blink
            // restart follow so a paused track shows blinking at once.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
               if (isCurrentPlaylistPlaying()  &&
                     audioService.getState() == AudioService.PlaybackState.Paused) {
                  if (blinker != null) {
                     blinker.start();
                  }
               }
            }

            // Reconciling playlists: if the service has a non-empty list that is the same as ours,
            // the activity adopts the service's instance so both share index and state; if the
            // service list is null or empty, it receives ours. A different non-empty service list
            // is left as it is.
            if (playlist != null  &&  audioService != null) {
               Playlist servicePlaylist = audioService.getPlaylist();

               if (servicePlaylist != null  &&  servicePlaylist.size() != 0) {
                  if (playlist.isSameAs(servicePlaylist)) {
                     playlist = servicePlaylist;

                     audioService.startPosition = 0;
                     audioService.setAutoPlay(false);

                     PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                     if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                     }
                  }
               }
               else {
                  audioService.setPlaylist(playlist);

                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
               }

               // Pending auto-play runs here when the connection arrives after the playlist. An
               // explicit track from the launching intent wins over track 0. Both flags are
               // cleared so a later reconnection does not start playback again. As in
               // refreshPlaylistView, playback starts only if the service is stopped, or is paused
               // on another playlist.
               boolean canAutoPlay = audioService.isStopped()  ||
                     (audioService.isPaused()  &&  !playlist.isSameAs(audioService.getPlaylist()));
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

            // Icons are set from the effective modes once the service is known, since the
            // fallbacks may read its modes.
            updateShuffleIcon(getEffectiveShuffleMode());
            updateRepeatIcon(getEffectiveRepeatMode());
         }

         @Override
         public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag changes here.
            serviceBound = false;
         }
      };

      cacheConnection = new ServiceConnection() {
         @Override
         public void onServiceConnected(ComponentName className, IBinder service) {
            // After connecting, the cache service is switched to audio_cache.dat and then
            // mergeAndDelete is called with this activity's Audio622922_cache.dat, in that order.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio622922_cache.dat");
         }

         @Override
         public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            // pendingLoader is dropped with the connection.
            pendingLoader = null;
         }
      };

      // Bind the AudioCacheService for the lifetime of the activity
      bindService(new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, this,
            AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

      // Each tick flips blinkVisible after applying it, so successive ticks alternate visible and
      // invisible; nothing happens before currentTimeView has been looked up.
      blinker = new BlinkTimer(new Runnable() {
         @Override
         public void run() {
            if (currentTimeView != null) {
               int visibility = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
               currentTimeView.setVisibility(visibility);

               blinkVisible = !blinkVisible;
            }
         }
      });

      // A position of -1 shows 0:00; the reposting at the end keeps the loop alive only while the
      // service reports playing.
      progressUpdater = new Runnable() {
         @Override
         public void run() {
            if (audioService != null  &&  seekBar != null) {
               int position = audioService.getPosition();
               if (position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(TimeFormatter.format(position));
               }
               else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      };

      // Set up the activity, using the layout.
      setToolbarTitle(R.string.Audio622922_activity_title);

      ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
      if (stub != null) {
         // The stub is replaced by the music_controls layout. With NO_ID as inflated id the
         // inflated root keeps the id from its own layout.
         stub.setLayoutResource(R.layout.music_controls);
         stub.setInflatedId(View.NO_ID);
         if (stub.inflate() == null) {
            stub.setVisibility(View.GONE);
         }
      }

      // Play, pause, prev, next, shuffle, and repeat on click.
      playButton = (ImageButton)findViewById(R.id.play);
      if (playButton != null) {
         playButton.setOnClickListener(this);
      }

      pauseButton = (ImageButton)findViewById(R.id.pause);
      if (pauseButton != null) {
         pauseButton.setOnClickListener(this);
      }

      ImageButton imageButton;

      imageButton = (ImageButton)findViewById(R.id.prev);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)findViewById(R.id.next);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
      if (imageButton != null) {
         imageButton.setOnClickListener(this);
      }

      // recyclerView is assumed present from here on; several methods use it without a null check.
      recyclerView = (RecyclerView)findViewById(R.id.recycler);

      // use this setting to improve performance if you know that changes
      // in content do not change the layout size of the RecyclerView
      recyclerView.setHasFixedSize(true);

      // use a linear layout manager
      layoutManager = new LinearLayoutManager(this);
      recyclerView.setLayoutManager(layoutManager);

      // Auto-play starts enabled, and is turned off for a restored instance and for a launch from
      // a notification.
      boolean autoPlay = true;
      boolean showInfoDialog = false;

      if (savedInstanceState != null) {
         autoPlay = false;

         // A restored pendingTrackItem means a track info lookup was running; showInfoDialog then
         // makes the playlist load below accept no cached data (age limit 0).
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");
         pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingTrackItem != null) {
            showInfoDialog = true;
         }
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

         refreshSpinning =
            savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      Intent intent = getIntent();
      if (intent != null) {
         // The AutoPlayTrack extra counts only on a fresh launch, so recreation does not replay
         // the track.
         autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

         boolean startedByNotification = intent.getBooleanExtra("fromNotification", false);

         if (startedByNotification) {
            autoPlay = false;
         }
      }

      autoPlayPending = autoPlay;

      // If the manager is already loading, no playlist is built here; it arrives later by
      // broadcast. On a fresh launch expandability is computed, and a running expansion gets its
      // spinner back.
      if (Audio622922_PlaylistManager.isLoading(this)) {
         if (savedInstanceState == null) {
            playlistExpandable = Playlist.isExpandable(this,
                  R.array.Audio622922_track_types,
                  R.array.Audio622922_track_files);
            needRefreshAction = playlistExpandable;
         }

         if (Audio622922_PlaylistManager.isExpanding(this)) {
            startRefreshSpinner();
         }
      }
      else {
         playlistExpandable = Playlist.isExpandable(this,
               R.array.Audio622922_track_types,
               R.array.Audio622922_track_files);

         // An expandable playlist is loaded through the manager (24 hours normally, 0 while the
         // info dialog is involved); a plain one is built synchronously from the resource arrays
         // with the effective modes and the class name as id, then shown at once, which may also
         // trigger auto-play.
         if (playlistExpandable) {
            needRefreshAction = true;
            long maxAge = (showingTrackInfo  ||  showInfoDialog) ?
                  0L : 86400000L;
            startPlaylistLoad(maxAge);
         }
         else {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
            expander.folder = "Audio622922/playlist_41";
            Playlist.PlaylistExpander tracks = expander.addTracks(Audio622922.this,
               R.array.Audio622922_track_files,
               R.array.Audio622922_track_titles,
               R.array.Audio622922_track_descriptions,
               R.array.Audio622922_track_types);
            tracks.loadMode = Playlist.LoadMode.AUTOMATIC;

            // Set the selected shuffle and repeat modes.
            tracks.shuffleMode = getEffectiveShuffleMode();
            tracks.repeatMode = getEffectiveRepeatMode();

            // Set the creator.
            tracks.id = getClass().getName();

            playlist = tracks.build();
            refreshPlaylistView();
         }
      }

      // Tells Android that it should treat volume keys as controlling the stream category
      // specified, instead of the default, contextual one.
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Show the content ad.
      AdHelper.loadContentAd(Audio622922.this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
      // The display's current rotation is recorded at creation.
      Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
         displayRotation = display.getRotation();
      }

      applyThemeColors(-1);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater inflater = getMenuInflater();
      inflater.inflate(R.menu.audio_list_options_menu, menu);

      // When enabled, the share item is always shown as an action with the share icon; otherwise
      // it is removed from the menu.
      if (shareMenuEnabled) {
         MenuItem menuItem = menu.findItem(R.id.share);
         if (menuItem != null) {
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (menuItem != null) {
               menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      }
      else {
         menu.removeItem(R.id.share);
      }

      // Remember the refresh item so that its progress can be shown.
      if (needRefreshAction) {
         refreshMenuItem = menu.findItem(R.id.refresh);

         if (refreshSpinning) {
            startRefreshSpinner();
         }
      }
      else {
         refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(inflater, menu, true);
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      // shuffle_mode submenu
      MenuItem menuItem;

      // The shuffle and repeat submenu entries are checked to match the effective modes each time
      // the menu opens.
      menuItem = menu.findItem(R.id.shuffle_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            int subItemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
               R.id.shuffle_mode_off :
               R.id.shuffle_mode_on;
            MenuItem subItem = subMenu.findItem(subItemId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      menuItem = menu.findItem(R.id.repeat_mode);
      if (menuItem != null) {
         SubMenu subMenu = menuItem.getSubMenu();
         if (subMenu != null) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            int subItemId = R.id.repeat_mode_off;
            switch (repeatMode) {
               case OFF:
                  subItemId = R.id.repeat_mode_off;
                  break;
               case ONE_TRACK:
                  subItemId = R.id.repeat_mode_single;
                  break;
               case ALL_TRACKS:
                  subItemId = R.id.repeat_mode_all;
                  break;
            }
            MenuItem subItem = subMenu.findItem(subItemId);
            if (subItem != null) {
               subItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Stores a skeleton playlist (folder, load mode, modes, id) as the manager's current playlist,
    * then asks the manager to expand the track resource arrays into it and save the result to the
    * playlist file. The spinner runs until a PLAYLIST_EXPANDED broadcast, or an ERROR broadcast
    * with status ERROR_EXPANDING, stops it.
    */
   private void expandPlaylist() {
      Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio622922_PlaylistManager.class);

      Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
      expander.folder = "Audio622922/playlist_41";
      expander.loadMode = Playlist.LoadMode.AUTOMATIC;
      expander.shuffleMode = getEffectiveShuffleMode();
      expander.repeatMode = getEffectiveRepeatMode();
      expander.id = getClass().getName();
      Audio622922_PlaylistManager.setCurrentPlaylist(expander.build());

      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio622922_track_files);
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio622922_track_titles);
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio622922_track_descriptions);
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio622922_track_types);
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622922_playlist.json");
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);

      startRefreshSpinner();
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = false;

      switch (item.getItemId()) {
         case R.id.goto_current_track:
            handled = true;
            // This item always answers with the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

         case R.id.refresh:
            // The list position is saved first so refreshPlaylistView can restore it after the
            // expanded playlist arrives.
            saveListPosition();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

         case R.id.stop:
            if (audioService != null) {
               Intent intent = new Intent(audioService.getStopAction(), null,
                  this, audioService.getClass());
               startService(intent);
            }

            handled = true;
            break;

         case R.id.share:
            String nowPlayingText = "";

            // A prepared service's now-playing text is preferred, except for the no_track text,
            // followed by its item's shareable URL; otherwise the activity's current item is
            // described; with nothing usable the app-name message is shared.
            if (audioService != null  &&  audioService.isPrepared()) {
               String nowPlaying = audioService.getNowPlayingText();
               if (nowPlaying != null  &&  nowPlaying.length() > 0  &&
                     !nowPlaying.equals(getString(R.string.no_track))) {
                  nowPlayingText = getString(R.string.listening_to, nowPlaying);
               }

               AudioItem audioItem = audioService.getCurrentItem();
               if (audioItem != null  &&  audioItem.hasShareableUrl()) {
                  if (nowPlayingText.length() > 0) {
                     nowPlayingText += " ";
                  }
                  nowPlayingText += audioItem.url;
               }
            }
            else if (playlist != null  &&  playlist.getCurrentIndex() != -1) {
               AudioItem audioItem = playlist.getCurrentItem();
               nowPlayingText = buildNowPlayingText(audioItem);
            }

            if (nowPlayingText.length() == 0) {
               nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, shareSourceId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

            startActivity(intent);

            handled = true;
            break;

         // The shuffle items leave handled false, so the superclass also receives them after the
         // mode is set.
         case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

         case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

         case R.id.repeat_mode_off:
            // Repeat items change the mode only when a playlist exists; otherwise the selection
            // falls through to the superclass.
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.OFF, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_all:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
               handled = true;
            }
            break;

         case R.id.repeat_mode_single:
            if (playlist != null) {
               setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
               handled = true;
            }
            break;
      }

      if ((!handled)) {
         handled = super.onOptionsItemSelected(item);
      }

      return handled;
   }

   /**
    * With a menu item the spinner starts at once and nothing stays pending; without one the
    * request is remembered in refreshSpinning for onCreateOptionsMenu. Example: expandPlaylist
    * from onRestart before the menu exists leaves refreshSpinning true.
    */
   private void startRefreshSpinner() {
      boolean refreshing = true;

      if (refreshMenuItem != null) {
         MenuItemCompat.expandActionView(refreshMenuItem);
         refreshing = false;
      }

      refreshSpinning = refreshing;
   }

   /**
    * Clears any pending request as well, so a later menu creation does not restart the spinner.
    */
   private void stopRefreshSpinner() {
      if (refreshMenuItem != null) {
         MenuItemCompat.collapseActionView(refreshMenuItem);
      }

      refreshSpinning = false;
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog result;

      LayoutInflater inflater;

      switch (id) {
         // The info view is kept in trackInfoView so onPrepareDialog can fill it; OK or cancel
         // ends showingTrackInfo so it is not restored later.
         case DIALOG_TRACK_INFO:
            inflater = LayoutInflater.from(this);
            trackInfoView =
               inflater.inflate(R.layout.audio_track_info, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            result = builder
               .setTitle(R.string.track_info_dialog_title)
               .setView(trackInfoView)
               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int whichButton) {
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
            break;

         case DIALOG_GET_SHOUTCAST_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);

            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels a running lookup and clears its state, so
            // onSaveInstanceState will not save the item and a late result is not shown.
            progressDialog
               .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                     if (infoTask != null) {
                        infoTask.cancel(true);

                        infoTask = null;
                        pendingTrackItem = null;

                        removeDialog(DIALOG_GET_SHOUTCAST_INFO);
                     }
                  }
               });

            result = progressDialog;
            break;

         default:
            result = super.onCreateDialog(id);
            break;
      }

      return result;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);

      switch (id) {
         case DIALOG_TRACK_INFO:
            // Each of the five sections (artist, album, year, stream data, description) is hidden
            // with its heading and divider line when empty; the title falls back to
            // track_has_no_title.
            if (showingTrackInfo  &&  trackInfoView != null) {
               TextView textView;

               textView = (TextView)trackInfoView.findViewById(R.id.title_text);
               if (textView != null) {
                  textView.setText(trackInfoTitle != null  &&  trackInfoTitle.length() > 0 ?
                     trackInfoTitle : getString(R.string.track_has_no_title));
               }

               View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
               View artistLine = trackInfoView.findViewById(R.id.artist_line);
               textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
               if (trackInfoArtist == null  ||  trackInfoArtist.length() == 0) {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.GONE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  if (artistHeading != null) {
                     artistHeading.setVisibility(View.VISIBLE);
                  }
                  if (artistLine != null) {
                     artistLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoArtist);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View albumHeading = trackInfoView.findViewById(R.id.album_heading);
               View albumLine = trackInfoView.findViewById(R.id.album_line);
               textView = (TextView)trackInfoView.findViewById(R.id.album_text);
               if (trackInfoAlbum == null  ||  trackInfoAlbum.length() == 0) {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.GONE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  if (albumHeading != null) {
                     albumHeading.setVisibility(View.VISIBLE);
                  }
                  if (albumLine != null) {
                     albumLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoAlbum);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View yearHeading = trackInfoView.findViewById(R.id.year_heading);
               View yearLine = trackInfoView.findViewById(R.id.year_line);
               textView = (TextView)trackInfoView.findViewById(R.id.year_text);
               if (trackInfoYear == null  ||  trackInfoYear.length() == 0) {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.GONE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  if (yearHeading != null) {
                     yearHeading.setVisibility(View.VISIBLE);
                  }
                  if (yearLine != null) {
                     yearLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoYear);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
               View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
               textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
               if (trackInfoShoutcast == null  ||  trackInfoShoutcast.length() == 0) {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.GONE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  if (shoutcastHeading != null) {
                     shoutcastHeading.setVisibility(View.VISIBLE);
                  }
                  if (shoutcastLine != null) {
                     shoutcastLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoShoutcast);
                     textView.setVisibility(View.VISIBLE);
                  }
               }

               View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
               View descriptionLine = trackInfoView.findViewById(R.id.description_line);
               textView = (TextView)trackInfoView.findViewById(R.id.description_text);
               if (trackInfoDescription == null  ||  trackInfoDescription.length() == 0) {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.GONE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.GONE);
                  }
                  if (textView != null) {
                     textView.setVisibility(View.GONE);
                  }
               }
               else {
                  if (descriptionHeading != null) {
                     descriptionHeading.setVisibility(View.VISIBLE);
                  }
                  if (descriptionLine != null) {
                     descriptionLine.setVisibility(View.VISIBLE);
                  }
                  if (textView != null) {
                     textView.setText(trackInfoDescription);
                     textView.setVisibility(View.VISIBLE);

                     final ScrollView scrollView =
                        (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                     if (scrollView != null) {
                        // The saved scroll offset is posted so it is applied after the dialog has
                        // been laid out; it is applied only when a description is shown.
                        scrollView.post(new Runnable() {
                           @Override
                           public void run() {
                              scrollView.scrollTo(0, trackInfoScrollY);
                           }
                        });
                     }
                  }
               }
            }
            break;

         case DIALOG_GET_SHOUTCAST_INFO:
            // Runs each time the progress dialog is prepared, including when a managed dialog is
            // restored after recreation, so the lookup restarts with the restored
            // pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
               if (item.trackType.isLiveStream()) {
                  boolean fetchBadHtml = isNewBadHtml(item.url);

                  // When isNewBadHtml is false for this stream the dialog opens at once with the
                  // item's own data and no stream data.
                  if (!fetchBadHtml) {
                     // This stream already returned bad HTML; show what we have.
                     showTrackInfo(item, TrackInfo2.empty(), null);
                  }
                  else {
                     pendingTrackItem = item;

                     StreamInfoTask.Callback listener =
                           new StreamInfoTask.Callback() {
                              // A failed lookup gets null here, after onError: shown as no info
                              @Override
                              public void onResult(TrackInfo2 info) {
                                 showTrackInfo(item, info, null);
                              }

                              @Override
                              public void onError(String html, int code) {
                                 lastBadHtml = html;
                              }
                           };

                     // A stream lookup fetches data from the stream URL; its result, or null after
                     // onError, goes to showTrackInfo.
                     StreamInfoTask task = new StreamInfoTask(listener);
                     infoTask = task;
                     task.execute(item.url);
                  }
               }
               else {
                  // For anything other than a live stream, success shows the item's own title and
                  // description with the tags read, and an error only closes the progress dialog.
                  pendingTrackItem = item;

                  TrackInfoCallback listener =
                        new TrackInfoCallback() {
                           // A failed lookup gets null
                           @Override
                           public void onTrackInfo(TrackInfo info) {
                              if (info != null) {
                                 showTrackInfo(item, TrackInfo2.empty(), info);
                                 return;
                              }

                              pendingTrackItem = null;
                              infoTask = null;

                              if (handler != null) {
                                 handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                       removeDialog(DIALOG_GET_SHOUTCAST_INFO);
                                    }
                                 });
                              }
                           }
                        };

                  // Asset tracks are read through an asset file descriptor; other items are looked
                  // up from their URL by UrlInfoTask.
                  if (item.isAsset()) {
                     AssetInfoTask task = new AssetInfoTask(listener);
                     infoTask = task;
                     try {
                        String mediaUri = item.url;
                        // The playlist folder prefixes the asset path, falling back to the
                        // built-in folder without a playlist: URL "a.mp3" in folder
                        // "Audio622922/playlist_41" opens "Audio622922/playlist_41/a.mp3". An
                        // empty folder leaves the URL alone.
                        String audioFolder = (playlist != null) ? playlist.folder : "Audio622922/playlist_41";
                        if (audioFolder != null  &&  !"".equals(audioFolder)) {
                           mediaUri = audioFolder + "/" + mediaUri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(mediaUri);
                        task.execute(afd);
                     }
                     catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                           handler.post(new Runnable() {
                              @Override
                              public void run() {
                                 removeDialog(DIALOG_GET_SHOUTCAST_INFO);
                              }
                           });
                        }
                     }
                  }
                  else {
                     UrlInfoTask task = new UrlInfoTask(listener);
                     infoTask = task;
                     task.execute(item.url);
                  }
               }
            }
            else {
               // With no item there is nothing to look up; the removal is posted so it runs after
               // showDialog has finished showing this dialog.
               if (handler != null) {
                  handler.post(new Runnable() {
                     @Override
                     public void run() {
                        removeDialog(DIALOG_GET_SHOUTCAST_INFO);
                     }
                  });
               }
            }
            break;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);

      // The item is saved only while its lookup is pending.
      if (pendingTrackItem != null) {
         outState.putParcelable("GettingTrackInfo", pendingTrackItem);
      }
      outState.putString("LastBad7Html", lastBadHtml);
      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is captured only while the info dialog is showing; otherwise none is
      // saved and restoration uses 0.
      if (showingTrackInfo  &&  trackInfoView != null) {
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
      outState.putBoolean("NeedRefreshAction", needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      outState.putString("StatusText", statusText);
   }

   /**
    * Binds the audio service unless bound or a bind is pending, registers the three receivers if
    * not yet registered, then refreshes the playback UI from whatever state is known.
    */
   @Override
   public void onStart() {
      super.onStart();

      // Get play type stream or download
      playerType = PodcastPreferences.getPlayerType(this);

      // The START intent with player type 0 creates the service if needed (BIND_AUTO_CREATE); the
      // connection callback arrives later.
      if (!serviceBound  &&  !bindRequested) {
         bindRequested = true;
         Intent intent = new Intent("com.mivorio.dev731714.app796862.audio.action.START",
            null, this, AudioService.class);
         intent.putExtra("com.mivorio.dev731714.app796862.extra.PLAYER_TYPE", 0);
         bindService(intent, serviceConnection, BIND_AUTO_CREATE);
      }

      if (audioServiceReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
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

      if (ringtoneReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev731714.app796862.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.mivorio.dev731714.app796862.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null) {
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
         }
      }

      if (playlistReceiver == null) {
         IntentFilter filter =
            new IntentFilter("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);

         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null) {
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
         }
      }

      refreshPlaybackUi();
   }

   /**
    * The seek bar is looked up fresh on each call. When the service plays this activity's
    * playlist, the seek bar is enabled, filled from the service's duration and position when
    * prepared, and the progress loop starts if playing; otherwise everything resets to zero with
    * the no_track title.
    */
   private void refreshPlaybackUi() {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
      if (seekBar != null) {
         if (audioService != null  &&  isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(true);

            if (audioService.isPrepared()) {
               int maxProgress = audioService.getDuration();
               seekBar.setMax(maxProgress);

               // The service's now-playing text replaces the title only when there is no title yet
               // or it shows no_track, so a more specific text set by a broadcast is kept.
               if (trackTitleView == null  ||  statusText == null  ||
                     statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               String progressTime;
               String maxTime;

               int position = audioService.getPosition();
               // The service reports -1 when it has no position or duration; both then display
               // 0:00.
               if (position != -1) {
                  seekBar.setProgress(position);
                  progressTime = TimeFormatter.format(position);
               }
               else {
                  seekBar.setProgress(0);
                  progressTime = "0:00";
               }

               setCurrentTimeText(progressTime);

               int duration = audioService.getDuration();

               if (duration != -1) {
                  maxTime = TimeFormatter.format(duration);
               }
               else {
                  maxTime = "0:00";
               }

               setTotalTimeText(maxTime);

               if (audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000);
               }
            }
            else {
               seekBar.setProgress(0);
            }

            seekBar
               .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                  @Override
                  public void onStopTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public void onStartTrackingTouch(SeekBar seekBar) {
                  }

                  @Override
                  public void onProgressChanged(SeekBar seekBar,
                                                 int newProgress, boolean fromUser) {
                     // Only user drags seek, and only when this list is playing; the time text
                     // follows the drag in either case.
                     if (fromUser  &&  audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                           audioService.seekTo(newProgress);
                        }

                        setCurrentTimeText(TimeFormatter.format(newProgress));
                     }
                  }
               });

            updatePlayPauseVisibility(audioService.isPlaying());
         }
         else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseVisibility(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));

            resetNowPlayingBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }

   /**
    * Stopping the timer could leave the time hidden mid-blink, so the view is forced visible.
    */
   private void resetNowPlayingBlink() {
      if (blinker != null  &&  currentTimeView != null) {
         blinker.stop();
         currentTimeView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
   }

   @Override
   public void onPause() {
      super.onPause();
      // The list position is saved whenever the activity leaves the foreground.
      saveListPosition();
      paused = false;
   }

   @Override
   public void onDestroy() {
      // The lookup is cancelled so its callback does not touch a destroyed activity; the cache
      // service bound in onCreate is unbound here.
      if (infoTask != null) {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingTrackItem = null;
      audioService = null;
      if (blinker != null) {
          blinker.stop();
      }
      unbindService(cacheConnection);
      cacheBound = false;
      cacheService = null;

      super.onDestroy();
   }

   @Override
   public void onStop() {
      super.onStop();

      // An expandable playlist is saved through the manager unless a save is already running.
      if (playlistExpandable) {
         if (!Audio622922_PlaylistManager.isSaving(this)) {
            savePlaylist();
         }
      }

      if (cacheTask != null) {
         cacheTask.cancel(true);
         cacheTask = null;
      }

      // Unbinds when connected or when a bind is still pending, because bindService registers the
      // connection before it is connected; both flags then reset so onStart binds again.
      if (serviceBound || bindRequested) {
         unbindService(serviceConnection);
         serviceBound = false;
         bindRequested = false;
      }

      // Receivers are unregistered and nulled so the next onStart creates and registers new ones.
      if (audioServiceReceiver != null) {
         localBroadcastManager.unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      if (ringtoneReceiver != null) {
         localBroadcastManager.unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      if (playlistReceiver != null) {
         localBroadcastManager.unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Cached views are dropped and looked up again by the UI helpers after restart.
      trackTitleView = null;
      seekBar = null;

      // The spinner is stopped and no pending spin is kept.
      stopRefreshSpinner();
   }

   // Hands a newly loaded playlist to the audio service, keeping the service's current track.
   private void syncServicePlaylist(Playlist newPlaylist) {
      if (audioService != null  &&  newPlaylist != null) {
         Playlist servicePlaylist = audioService.getPlaylist();
         if (servicePlaylist != null) {
            Playlist.checkConsistency();
            // If the service's list does not match the activity's and is not the same list as the
            // new one, the service keeps its own list untouched.
            if (!servicePlaylist.matches(playlist)) {
               if (!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service's index is kept while it still points at the service's current item;
               // otherwise the current item is searched in the new list by item, then by URL.
               // Example: index -1 with current item X not found by item but found by URL at 6
               // makes 6 the new current index.
               int index = servicePlaylist.getCurrentIndex();
               if (index == -1  ||
                     !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                  AudioItem current = audioService.getCurrentItem();
                  if (current != null) {
                     index = newPlaylist.indexOf(current);
                     if (index == -1) {
                        index = newPlaylist.indexOfUri(current.url);
                     }
                  }
                  else {
                     index = -1;
                  }
               }

               if (newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }
            // The service's playback state is copied whenever the service had a list.
            newPlaylist.playerState = audioService.getState();
         }

         // The new list always reaches the service when both exist, with start position 0.
         audioService.setPlaylist(newPlaylist);
         audioService.startPosition = 0;
      }
   }

   /**
    * Registered in onStart and unregistered in onStop; handles the outcomes of load, expand, save
    * and error requests to Audio622922_PlaylistManager.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();

         if ("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Computed before playlist is replaced, against the old list: true when the service
            // has no list or has the same one.
            boolean playlistPlaying = (audioService != null  &&
                  (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

            Playlist fileList = Audio622922_PlaylistManager.getCurrentPlaylist();
            if (fileList != null) {
               playlist = fileList;
               // The loaded list takes the effective modes, so saved preferences win over the
               // modes stored with the list.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getEffectiveShuffleMode());
               updateRepeatIcon(getEffectiveRepeatMode());

               // The freshly loaded list is saved back through the manager.
               savePlaylist();

               if (playlistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               refreshPlaybackUi();

               if (audioService != null) {
                  if (isCurrentPlaylistPlaying()  &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                     if (blinker != null) {
                        blinker.start();
                     }
                  }
               }
            }
         }
         else if ("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // With no saved list to load, the playlist is expanded from the resource arrays
            // instead.
            expandPlaylist();
         }
         else if ("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean playlistPlaying = (audioService != null  &&
                  (audioService.getPlaylist() == null  ||
                        audioService.getPlaylist().isSameAs(playlist)));
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

            Playlist fileList = Audio622922_PlaylistManager.getCurrentPlaylist();
            if (fileList != null) {
               playlist = fileList;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               syncServicePlaylist(playlist);

               refreshPlaylistView();

               updateShuffleIcon(getEffectiveShuffleMode());
               updateRepeatIcon(getEffectiveRepeatMode());

               if (playlistPlaying) {
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // The spinner stops whether or not a list was returned.
            stopRefreshSpinner();
         }
         else if ("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
         }
         else if ("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusStr = intent.getStringExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS");
            if (statusStr != null) {
               // The STATUS extra must hold a PlaylistStatus name; only ERROR_EXPANDING has an
               // effect, stopping the spinner.
               PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
               switch (status) {
                  case ERROR_EXPANDING:
                     stopRefreshSpinner();
                     break;
               }
            }
         }
      }
   }

   /**
    * The list is handed over through setCurrentPlaylist before the service starts; the intent
    * itself carries only the file name.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.mivorio.dev731714.app796862.Audio622922.PlaylistManager.action.SAVE",
            null, this, Audio622922_PlaylistManager.class);
      intent.putExtra("com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME", "Audio622922_playlist.json");
      Audio622922_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   /**
    * Reconciles cache entries for each playlist item with the files on disk and with the service's
    * playback state, in the background. activity must be set before execute, since doInBackground
    * dereferences it directly. The result says whether anything changed, and onPostExecute redraws
    * the rows.
    */
   final class AudioCacheSyncTask extends AsyncTask {
      Audio622922 activity;

      @Override
      protected final void onCancelled() {
      }

      @Override
      protected final Object doInBackground(Object[] params) {
         boolean changed = false;

         if (activity.playlist != null  &&  activity.cacheService != null) {
            AudioCacheService cacheService = activity.cacheService;

            // Check network connectivity and WiFi.
            boolean connected = NetworkState.isAvailable();
            boolean connectedOverWiFi = NetworkState.isDownloadAllowed();

            if (activity.audioService != null) {
               // Ask service if this is the current playlist.
               boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());

               // When this playlist is not the one playing, AudioItem.empty() stands in for the
               // current item, so no row matches.
               AudioItem currentAudioItem = active ?
                  activity.audioService.getCurrentItem() : AudioItem.empty();

               int count = activity.playlist.size();
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String mediaUri = audioItem.url;
                     boolean match = audioItem.isSameAs(currentAudioItem);

                     if (activity.cacheService.hasItem(mediaUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);

                        // A cached entry whose file is not found, or any cached entry while
                        // offline, loses its cached flag.
                        if (cacheItem.cached) {
                           boolean fileFound = connected  &&
                                 (activity.cacheService != null)  &&
                                 (cacheItem.fileName != null)  &&
                                 cacheItem.fileName.length() > 0  &&
                                 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                           if (!fileFound) {
                              activity.cacheService.setItemFlag(mediaUri, false);
                              changed = true;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileFound = connected  &&
                              (activity.cacheService != null)  &&
                              (cacheItem.fileName != null)  &&
                                 cacheItem.fileName.length() > 0  &&
                                 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                           if (fileFound) {
                              activity.cacheService.setItemFlag(mediaUri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheState status = cacheItem.state;

                        // Queued entries start downloading only when downloads are allowed and the
                        // item is downloadable and not a live stream.
                        if (connectedOverWiFi  &&
                              (status == CacheItem.CacheState.QUEUED)) {
                           if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                              activity.cacheService.downloadFile(audioItem.url);
                           }
                        }
                        else if (((status == CacheItem.CacheState.PLAYING)  ||
                              (status == CacheItem.CacheState.STREAMING))  &&
                              !(active  &&  match)) {
                           activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STOPPED);
                           changed = true;
                        }
                     }

                     // The current row gets STREAMING, PLAYING or PAUSED from the service's state;
                     // a stopped service leaves it unchanged.
                     if ((active  &&  match)) {
                        if (activity.audioService.isPlaying()) {
                           if (activity.audioService.isStreaming()) {
                              activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.STREAMING);
                              changed = true;
                           }
                           else {
                              activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PLAYING);
                              changed = true;
                           }
                        }
                        else if (activity.audioService.isPaused()) {
                           activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.PAUSED);
                           changed = true;
                        }
                     }
                  }
               }
            }
            else {
               int count = activity.playlist.size();
               for (int i = 0; i < count; ++i) {
                  if (isCancelled()) {
                     break;
                  }

                  AudioItem audioItem = activity.playlist.getItem(i);
                  if (audioItem != null) {
                     String mediaUri = audioItem.url;

                     if (activity.cacheService.hasItem(mediaUri)) {
                        CacheItem cacheItem = activity.cacheService.getCacheItem(mediaUri);

                        if (cacheItem.cached) {
                           boolean fileFound = connected  &&
                                 (activity.cacheService != null)  &&
                                 (cacheItem.fileName != null)  &&
                                 cacheItem.fileName.length() > 0  &&
                                 new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                           if (!fileFound) {
                              activity.cacheService.setItemFlag(mediaUri, false);
                           }
                           else {
                              continue;
                           }
                        }
                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                           boolean fileFound = connected  &&
                              (activity.cacheService != null)  &&
                              (cacheItem.fileName != null)  &&
                              cacheItem.fileName.length() > 0  &&
                              new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                           if (fileFound) {
                              activity.cacheService.setItemFlag(mediaUri, true);
                           }
                           else {
                              activity.cacheService.setItemStatus(mediaUri, CacheItem.CacheState.NONE);
                           }
                        }
                        else {
                           continue;
                        }

                        changed = true;
                     }
                  }
               }
            }
         }
         else if (activity.playlist != null) {
            AudioCacheService service = activity.cacheService;
         }

         return changed;
      }

      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;

         // Rows are redrawn only when the task was not cancelled and something changed.
         if (!isCancelled() && changed  &&  activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }
      }
   }
}
