/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-process receivers through LocalBroadcastManager using the action
 * constants declared here. Each request moves a PlaylistStatus through setStatus, which keeps it
 * in a field and also commits it to shared preferences under the key "STATUS", so readStatus and
 * the isLoading/isSaving checks can be answered from any context without a reference to the
 * service. A loaded or expanded playlist is kept in the static currentPlaylist, which later expand
 * and save requests read. A cancel intent is acted on in onStartCommand, before it is queued, by
 * marking the running loader and expander as cancelled.
 */
package com.mivorio.dev731714.app796862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622887_PlaylistManager extends IntentService
{
   /**
    * Request actions (LOAD, EXPAND, SAVE), broadcast actions (ERROR and PLAYLIST_*) and extra
    * keys; the EXTRA_ keys use a shorter prefix than the actions, so getActionPrefix matches only
    * the action and broadcast names.
    */
   public static final String ERROR_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.ERROR";
   public static final String EXPAND_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.EXPAND";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILENAME = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev731714.app796862.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = "com.mivorio.dev731714.app796862.PlaylistManager.extra.STATUS";
   public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev731714.app796862.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String LOAD_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.LOAD";
   public static final String PLAYLIST_EXPANDED_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String PLAYLIST_LOADED_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String PLAYLIST_NOT_LOADED_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String PLAYLIST_SAVED_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.broadcast.PLAYLIST_SAVED";
   /**
    * Name of the preferences file that holds the persisted status; readStatus and saveStatus both
    * open it with mode 0, which is MODE_PRIVATE.
    */
   public static final String PLAYLIST_STATUS_SHARED_PREFS = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager";
   public static final String SAVE_ACTION = "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.SAVE";
   /**
    * Static, so it lives as long as the process: IntentService stops itself when its queue
    * empties, and a later request gets a new instance that still sees the last loaded or expanded
    * playlist.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set on the main thread by onStartCommand and read on the worker thread in onHandleIntent,
    * hence volatile; once set it stays true for the rest of this instance.
    */
   private volatile boolean cancelled;
   private android.support.v4.content.LocalBroadcastManager broadcaster;
   /**
    * Both task fields are written by the worker thread and read on the main thread by
    * onStartCommand and onDestroy, which cancel whichever task is in progress.
    */
   private volatile Playlist.PlaylistExpander expandTask;
   private volatile Playlist.PlaylistLoader playlistTask;
   /**
    * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast send
    * its name in EXTRA_STATUS.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio622887_PlaylistManager()
   {
      // The name passed to IntentService is used for its worker thread.
      super(Audio622887_PlaylistManager.class.getSimpleName());
   }

   /**
    * Builds an explicit LOAD_ACTION intent for this service. A max age of 0 turns off the
    * staleness check in loadPlaylist, whereas a load intent sent without EXTRA_MAX_AGE_MILLISECS
    * gets one day.
    */
   static Intent createLoadIntent(Context context, String filename)
   {
      Intent intent = new Intent(LOAD_ACTION, null, context, Audio622887_PlaylistManager.class);
      intent.putExtra(Audio622887_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio622887_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist, or null when the load is cancelled, fails, is too old, finds no
    * file or hits an IOException; each null case except cancellation leaves a matching status,
    * which onHandleIntent sends in its not-loaded broadcast. Only a fresh result reaches
    * AudioService.onPlaylistLoaded.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
   {
      Playlist playlist = (Playlist)null;
      // Stored in the field before loading so onStartCommand and onDestroy can reach it while load
      // runs.
      this.playlistTask = new Playlist.PlaylistLoader();
      if(this.playlistTask != null)
      {
         try
         {
            // Taken before loading, so the age runs from the loader's saved timestamp to the start
            // of this request.
            long now = System.currentTimeMillis();
            this.playlistTask.load(this, filename);
            // A cancelled load returns null without touching the status, which stays as the
            // caller left it. A failed load returns null with status ERROR_LOADING.
            if((this.playlistTask.isCancelled()) || (this.playlistTask.isFailed())) {
               if(this.playlistTask.isFailed()) {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }
            long age = now - this.playlistTask.timestamp;
            // With the one-day default of 86400000, a playlist saved 90000000 ms ago gives age
            // above the limit and is STALE; a negative age, meaning a timestamp in the future, is
            // stale too. A max age of 0 or less skips the check.
            if((maxAgeMilliSecs > 0L) && ((age < 0L) || (age > maxAgeMilliSecs)))
            {
               setStatus(PlaylistStatus.STALE);
               return playlist;
            }
            // Reached only after the age check, so a stale file is never built into a playlist.
            playlist = this.playlistTask.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
         } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   public static String getActionPrefix()
   {
      return "com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.";
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * These static checks read the persisted status, so other components can make them without a
    * reference to the service, and they still give the last status set after the service has
    * stopped.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
    * the stored string is not a PlaylistStatus name.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_SHARED_PREFS, 0);
      if((prefs != null) && (prefs.contains("STATUS"))) {
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", status.name()));
      }
      return status;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * Writes the playlist through a PlaylistLoader built around it, then broadcasts
    * PLAYLIST_SAVED_ACTION; a null playlist, a null or empty filename or an IOException gives
    * status ERROR_SAVING and an ERROR_ACTION broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      if((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }

      // SAVING is set here as well because the expand path calls this method directly, not through
      // SAVE_ACTION; onDestroy reads this status and leaves the loader alone while it is SAVING.
      setStatus(PlaylistStatus.SAVING);
      // Reuses the playlistTask field, so a cancel request during a save also reaches this loader.
      this.playlistTask = new Playlist.PlaylistLoader(playlist);
      if(this.playlistTask != null) {
         try {
            this.playlistTask.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
         }
      }
   }

   /**
    * The field is updated first, so a broadcast built right after reads the new value; the value
    * is then persisted for readStatus.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;
      saveStatus("STATUS", status);
   }

   /**
    * commit writes synchronously on the calling thread, so the stored status is written before any
    * broadcast that follows.
    */
   private void saveStatus(String key, PlaylistStatus status)
   {
      SharedPreferences settings = getSharedPreferences(PLAYLIST_STATUS_SHARED_PREFS, 0);
      if(settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if(editor != null) {
            editor.putString(key, status.name());
            editor.commit();
         }
      }
   }

   private void broadcastPlaylistSaved(String filename)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
      // Broadcast matching requires every intent category to appear in the receiver's filter, so
      // receivers must list DEFAULT to get these broadcasts.
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      this.broadcaster.sendBroadcast(broadcastIntent);
   }

   /**
    * Sends ERROR_ACTION with the current status name, which tells receivers which step failed or
    * was cancelled; filename and playlist id are added only when not null.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ERROR_ACTION);
      broadcastIntent.addCategory("android.intent.category.DEFAULT");
      broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
      if(filename != null) {
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistId != null) {
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      this.broadcaster.sendBroadcast(broadcastIntent);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here, before any onHandleIntent call, since every broadcast method uses it.
      this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }

   @Override
    public void onDestroy()
   {
      // A load or expand still pending or running is cancelled when the service is destroyed;
      // while the status is SAVING the same loader field holds the save task, so it is not
      // touched.
      if((this.status != PlaylistStatus.SAVING) && (this.playlistTask != null) && ((this.playlistTask.isPending()) || (this.playlistTask.isRunning())))
      {
         this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if((this.expandTask != null) && ((this.expandTask.isPending()) || (this.expandTask.isRunning())))
      {
         this.expandTask.cancel();
      }
      super.onDestroy();
   }

   /**
    * Runs on the worker thread, one intent at a time in arrival order, and dispatches on the
    * action to load, expand or save.
    */
   @Override
   protected void onHandleIntent(Intent intent)
   {
      if(intent != null)
      {
         String action = intent.getAction();
         if(LOAD_ACTION.equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // default maximum age: one day
            long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            // A missing or empty filename fails with ERROR_LOADING before any loader is made.
            if((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
            // Checked after loading because a cancel request can arrive from onStartCommand while
            // load runs; any cancel flag, including one left by an earlier expand task, turns the
            // result into CANCELLED_LOADING even when a playlist came back.
            if((this.cancelled) || ((this.playlistTask != null) && (this.playlistTask.isCancelled())) || ((this.expandTask != null) && (this.expandTask.isCancelled())))
            {
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
               return;
            }
            if(playlist != null)
            {
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
               broadcastIntent.addCategory("android.intent.category.DEFAULT");
               // The playlist becomes current before the broadcast goes out, so a receiver that
               // answers with an EXPAND or SAVE request finds it.
               setCurrentPlaylist(playlist);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               this.broadcaster.sendBroadcast(broadcastIntent);
               return;
            }
            // Reached with status STALE, NOT_FOUND or ERROR_LOADING, including after a failed
            // loader.
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
         }
         if(EXPAND_ACTION.equals(action))
         {
            // Expansion builds a new playlist from the current one plus tracks from four
            // string-array resources, then saves it if asked.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // The local shadows the static field but holds the same reference.
            Playlist currentPlaylist = getCurrentPlaylist();
            String playlistId = null;
            String filename = null;
            boolean savePlaylist = false;
            if(currentPlaylist != null)
            {
               playlistId = currentPlaylist.id;
               int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving after expanding is read from the intent only when the filename is not
               // empty; a null filename still reads the flag, and savePlaylist then reports
               // ERROR_SAVING.
               if(!"".equals(filename)) {
                  savePlaylist = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // Cancellation is checked before any resource is read, so a request cancelled while
               // queued does no expansion work.
               if(this.cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, currentPlaylist.id);
                  return;
               } else if(currentPlaylist != null) {
                  Resources res = getResources();
                  if(res != null) {
                     // The expander starts from the current playlist's id and title and copies its
                     // folder and its load, shuffle and repeat modes before the new tracks are
                     // added.
                     this.expandTask = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                     if(this.expandTask != null)
                     {
                        // The four arrays are read by their resource ids from the intent and
                        // passed to addTracks together.
                        String[] files = res.getStringArray(filesResId);
                        String[] titles = res.getStringArray(titlesResId);
                        String[] descriptions = res.getStringArray(descriptionsResId);
                        String[] trackTypes = res.getStringArray(trackTypesResId);
                        this.expandTask.folder = currentPlaylist.folder;
                        this.expandTask.loadMode = currentPlaylist.loadMode;
                        this.expandTask.shuffleMode = currentPlaylist.shuffleMode;
                        this.expandTask.repeatMode = currentPlaylist.repeatMode;
                        playlist = this.expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
            } else {
               // With no current playlist there is nothing to expand, so the error carries neither
               // filename nor id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
               return;
            }
            // A cancel that arrives during addTracks or build overrides a playlist that was built
            // anyway.
            if((this.expandTask != null) && (this.expandTask.isCancelled()))
            {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if(playlist != null) {
               // AudioService is told first, receivers next, and a requested save runs last on the
               // same worker thread.
               setStatus(PlaylistStatus.EXPANDED);
               AudioService.onPlaylistExpanded(playlist);
               Intent broadcastIntent;
               if(playlist != null)
               {
                  broadcastIntent = new Intent();
                  broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
                  broadcastIntent.addCategory("android.intent.category.DEFAULT");
                  setCurrentPlaylist(playlist);
                  broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  this.broadcaster.sendBroadcast(broadcastIntent);
               }
               if(savePlaylist) {
                  savePlaylist(playlist, filename);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            }
         } else if(SAVE_ACTION.equals(action)) {
            // Saves whichever playlist is current; with none, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
         } else if("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.CANCEL".equals(action)) {
            ;
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // a cancel request is handled right away instead of being queued
      if((intent != null) && ("com.mivorio.dev731714.app796862.Audio622887.PlaylistManager.action.CANCEL".equals(intent.getAction())))
      {
         // onHandleIntent checks this flag between steps; the loader is marked through its state
         // field and the expander through cancel().
         this.cancelled = true;
         if(this.playlistTask != null) {
            this.playlistTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         }
         if(this.expandTask != null) {
            this.expandTask.cancel();
         }
         // stopSelf() asks the system to stop the service, which leads to onDestroy and its own
         // cancellation of pending tasks.
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
