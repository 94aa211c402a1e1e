/*
 * Runs playlist load, expand and save requests on the IntentService worker thread and reports each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in the status field
 * and in shared preferences, so the static readStatus and is... helpers can answer without a
 * service instance. The static currentPlaylist is shared across intents: a successful load sets
 * it, expand reads it and replaces it with the expanded result, and save writes it. A CANCEL
 * intent is handled in onStartCommand on the main thread, so it can flag and cancel a loader or
 * expander that is busy on the worker thread; onDestroy cancels them the same way, except during a
 * save.
 */
package com.mivorio.dev731714.app796862;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio622928_PlaylistManager extends IntentService
{
   /**
    * Actions and broadcasts share ACTION_BASE, but extras use EXTRA_BASE, which lacks the
    * Audio622928 segment, so senders must use these constants rather than build names from the
    * action prefix.
    */
   private static final String ACTION_BASE = "com.mivorio.dev731714.app796862.Audio622928.PlaylistManager.";
   private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
   private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
   private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
   private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
   private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
   private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
   private static final String EXTRA_BASE = "com.mivorio.dev731714.app796862.PlaylistManager.extra.";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
   private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
   private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
   private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
   private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
   private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
   /**
    * Drops the trailing dot, giving "com.mivorio.dev731714.app796862.Audio622928.PlaylistManager",
    * which names the shared-preferences file for the persisted status.
    */
   private static final String PLAYLIST_MANAGER = ACTION_BASE.substring(0, ACTION_BASE.lastIndexOf("."));
   /**
    * Static, so the playlist stays available after this service instance is destroyed, as long as
    * the process lives.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
    * them on the worker thread; nothing resets cancelled for the life of the instance.
    */
   private volatile boolean cancelled;
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio622928_PlaylistManager()
   {
      super("Audio622928_PlaylistManager");
   }

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, whereas an intent without this
    * extra gets a one-day default (86400000 ms) in onHandleIntent.
    */
   static Intent createLoadIntent(Context context, String fileName)
   {
      Intent intent = new Intent(ACTION_LOAD, null, context, Audio622928_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, fileName);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns the loaded playlist or null, and sets a status on every path; it does not set
    * currentPlaylist, which onHandleIntent does only when no cancellation was seen.
    */
   private Playlist loadPlaylist(String fileName, long maxAge)
   {
      this.loader = new Playlist.PlaylistLoader();
      if (this.loader == null)
         return null;
      Playlist playlist;
      try
      {
         // The time is taken before loading, so age is measured from when the request started
         // rather than after a slow read.
         long now = System.currentTimeMillis();
         this.loader.load(this, fileName);
         if ((this.loader.isCancelled()) || (this.loader.isFailed()))
         {
            setStatus(this.loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
            playlist = null;
         }
         else
         {
            // Example: with maxAge 86400000 and a timestamp two days before now, age is 172800000,
            // which exceeds maxAge and yields STALE; a maxAge of 0 or less accepts any age.
            long age = now - this.loader.timestamp;
            // A positive maximum age rejects playlists that are too old or dated in the future
            if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
            {
               setStatus(PlaylistStatus.STALE);
               return null;
            }
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears about the playlist before currentPlaylist is updated and before
            // the loaded broadcast is sent.
            AudioService.onPlaylistLoaded(playlist);
         }
      }
      catch (FileNotFoundException notFoundException)
      {
         setStatus(PlaylistStatus.NOT_FOUND);
         playlist = null;
      }
      catch (IOException ioException)
      {
         ioException.printStackTrace();
         setStatus(PlaylistStatus.ERROR_LOADING);
         playlist = null;
      }
      return playlist;
   }

   /**
    * Gives UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException if
    * the stored string matches no enum name.
    */
   static PlaylistStatus readStatus(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
      SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER, 0);
      if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
         playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return playlistStatus;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty file name, skips the save and falls through to
    * ERROR_SAVING with an error broadcast; success sends PLAYLIST_SAVED instead.
    */
   private void savePlaylist(Playlist playlist, String fileName)
   {
      if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
      {
         setStatus(PlaylistStatus.SAVING);
         // Stored in the loader field, where onDestroy sees it but leaves it uncancelled because
         // the status is SAVING.
         this.loader = new Playlist.PlaylistLoader(playlist);
         if (this.loader == null)
            return;
         try
         {
            // Keeps the IOException handler valid whatever the save method declares
            if (false)
               throw (IOException) null;
            this.loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(fileName);
            return;
         }
         catch (IOException ioException)
         {
            // After the trace is printed, control falls through to the error status and broadcast
            // below.
            ioException.printStackTrace();
         }
      }
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(fileName, null);
   }

   /**
    * The field feeds the STATUS extra of broadcasts, and the preference feeds the static status
    * readers, so both are always written together.
    */
   private void setStatus(PlaylistStatus playlistStatus)
   {
      this.status = playlistStatus;
      storeStatus("STATUS", playlistStatus);
   }

   private void storeStatus(String key, PlaylistStatus playlistStatus)
   {
      SharedPreferences sharedPreferences = getSharedPreferences(PLAYLIST_MANAGER, 0);
      if (sharedPreferences != null)
      {
          android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
         if (editor != null)
         {
            editor.putString(key, playlistStatus.name());
            // commit writes synchronously, so a readStatus call made after setStatus returns sees
            // the new value.
            editor.commit();
         }
      }
   }

   /**
    * Sends the current status name as STATUS, so callers set the specific error status before
    * calling this.
    */
   private void broadcastError(String fileName, String playlistId)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_STATUS, this.status.name());
      if (fileName != null)
         intent.putExtra(EXTRA_FILENAME, fileName);
      if (playlistId != null)
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String fileName)
   {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra(EXTRA_FILENAME, fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   /**
    * Builds an expanded copy of currentPlaylist from four string-array resources named in the
    * intent, carrying over folder and load, shuffle and repeat modes; on success it replaces
    * currentPlaylist, notifies AudioService, broadcasts, and may save.
    */
   private void expandPlaylist(Intent intent)
   {
      setStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = currentPlaylist;
      if (playlist == null)
      {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, null);
         return;
      }
      String playlistId = playlist.id;
      // Each resource id defaults to 0 when its extra is absent; the four arrays are passed to
      // addTracks in the same order.
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String fileName = intent.getStringExtra(EXTRA_FILENAME);
      // "".equals(null) is false, so a null file name still enables saving, and savePlaylist then
      // rejects it with ERROR_SAVING.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist expandedPlaylist;
      // A cancel that arrived before this point stops the expansion before any resource is read.
      if (this.cancelled)
      {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         broadcastError(null, playlist.id);
         expandedPlaylist = null;
         return;
      }
      else
      {
         Resources resources = getResources();
         if (resources != null)
         {
            this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
            if (this.expander != null)
            {
               String[] files = resources.getStringArray(filesResId);
               String[] titles = resources.getStringArray(titlesResId);
               String[] descriptions = resources.getStringArray(descriptionsResId);
               String[] trackTypes = resources.getStringArray(trackTypesResId);
               this.expander.folder = playlist.folder;
               this.expander.loadMode = playlist.loadMode;
               this.expander.shuffleMode = playlist.shuffleMode;
               this.expander.repeatMode = playlist.repeatMode;
               expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
               expandedPlaylist = null;
         }
         else
            expandedPlaylist = null;
      }
      // The expander can be cancelled from onStartCommand or onDestroy while addTracks or build
      // runs; checking this first reports CANCELLED_EXPANDING rather than a plain expansion error.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
         setStatus(PlaylistStatus.CANCELLED_EXPANDING);
         broadcastError(null, playlistId);
         return;
      }
      if (expandedPlaylist == null)
      {
         setStatus(PlaylistStatus.ERROR_EXPANDING);
         broadcastError(null, playlistId);
         return;
      }
      // AudioService is notified before currentPlaylist is replaced and before the EXPANDED
      // broadcast goes out.
      setStatus(PlaylistStatus.EXPANDED);
      AudioService.onPlaylistExpanded(expandedPlaylist);
      Intent expandedIntent = new Intent();
      expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
      expandedIntent.addCategory("android.intent.category.DEFAULT");
      currentPlaylist = expandedPlaylist;
      expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
      this.broadcastManager.sendBroadcast(expandedIntent);
      // Runs after the EXPANDED broadcast, so receivers get EXPANDED before SAVED or the save
      // error.
      if (saveAfterExpanding)
         savePlaylist(expandedPlaylist, fileName);
   }

   /**
    * These helpers read the persisted status rather than the instance field, so they work from any
    * context without a running service.
    */
   static boolean isExpanding(ContextWrapper contextWrapper)
   {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = readStatus(contextWrapper);
      return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
   {
      PlaylistStatus playlistStatus = readStatus(contextWrapper);
      return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
   }

   public static String getActionPrefix()
   {
      return ACTION_BASE;
   }

   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // All broadcast methods use this manager, so it must be set before onHandleIntent runs,
      // which onCreate guarantees.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy()
   {
      // A loader is not cancelled during SAVING, so an in-progress write is not marked cancelled;
      // loaders still running or pending for a load are.
      if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isRunning()) || (this.loader.isPending())))
         this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if ((this.expander != null) && ((this.expander.isRunning()) || (this.expander.isPending())))
         this.expander.cancel();
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent)
   {
      if (intent == null)
         return;
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
         setStatus(PlaylistStatus.LOADING);
         String fileName = intent.getStringExtra(EXTRA_FILENAME);
         // Falls back to one day when the extra is absent; createLoadIntent always passes 0.
         long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
         if ((fileName == null) || ("".equals(fileName)))
         {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(fileName, null);
            return;
         }
         Playlist playlist = loadPlaylist(fileName, maxAge);
         // Any cancellation seen after loading overrides the status loadPlaylist set, and sends an
         // error broadcast instead of LOADED or NOT_LOADED, leaving currentPlaylist unchanged.
         if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
         {
            if (playlist != null)
            {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
               loadedIntent.addCategory("android.intent.category.DEFAULT");
               currentPlaylist = playlist;
               loadedIntent.putExtra(EXTRA_FILENAME, fileName);
               loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
               return;
            }
            // Carries the status loadPlaylist set (NOT_FOUND, STALE or ERROR_LOADING) so receivers
            // can tell why nothing was loaded.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
            this.broadcastManager.sendBroadcast(notLoadedIntent);
            return;
         }
         setStatus(PlaylistStatus.CANCELLED_LOADING);
         broadcastError(fileName, null);
         return;
      }
      if (ACTION_EXPAND.equals(action))
      {
         expandPlaylist(intent);
         return;
      }
      if (ACTION_SAVE.equals(action))
      {
         // Set here so the status shows SAVING even when savePlaylist rejects its arguments and
         // moves straight to ERROR_SAVING.
         setStatus(PlaylistStatus.SAVING);
         savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         return;
      }
      // ACTION_CANCEL is handled in onStartCommand
   }

   /**
    * Runs on the main thread before the intent is queued, so a cancel reaches work in progress;
    * the cancel intent is still passed to super and later ignored by onHandleIntent, and stopSelf
    * leads to onDestroy.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
      {
         this.cancelled = true;
         if (this.loader != null)
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (this.expander != null)
            this.expander.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }
}
