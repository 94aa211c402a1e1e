/*
 * Keeps the active in-memory audio cache map for one named cache file, starts download, load, save
 * and update work in other services, and follows their progress through in-app broadcasts. Public
 * methods and onStartCommand actions change the map and start that work. Four inner receivers
 * handle the results: they update item states, release the download count and send AudioCache
 * broadcasts to the rest of the app. A static filename-to-map registry lets the loader, saver and
 * this service hand maps to one another. activeDownloadCount keeps the service in the foreground
 * while work is outstanding; when it drops to zero, the map is saved if lastChangeTime is newer
 * than lastSaveTime, and the notification is removed.
 */
package com.mivorio.dev731714.app796862;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheSession {
    /**
     * Static registry from cache filename to map, created lazily by putCacheMap. It is static, so
     * maps registered here stay reachable through getCacheMap independently of this service
     * instance. startSave stores a map here before starting the saver, and the loader results are
     * looked up here.
     */
    static private Map<String,AudioCacheMap> cacheMaps;

    /**
     * Turns deletions reported by an AudioCacheMap into either a DELETED broadcast with key and
     * path or an ERROR broadcast carrying the formatted "unable to delete" message. Every map the
     * service adopts gets this listener attached, and onDestroy detaches it.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(final String key, final String path, final boolean deleted) {
            if (deleted)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(
                        key,
                        getString(R.string.unable_to_delete_file, path)
                );
        }
    };

    /**
     * Starts as an empty map with the default capacity; onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY and attaches statusListener.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);

    /**
     * Called by the active map on every item state change. Stamping lastChangeTime makes
     * hasUnsavedChanges true until the next SAVED result, so the next saveIfChanged writes the
     * change. The STATUS_CHANGE broadcast carries the state's enum name and the item key.
     */
    private CacheSession.StatusListener statusListener = new CacheSession.StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
            // something changed, mark for saving
            lastChangeTime = System.currentTimeMillis();

            // broadcast to this app
            final Intent intent = new Intent();
            intent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev731714.app796862.extra.FILE", key);
            localBroadcast.sendBroadcast(intent);

            // notify any bound activity
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional bound-client listener that statusListener forwards to after broadcasting; while it
     * is null, only the local broadcast is sent.
     */
    private StatusListener listener;
    /**
     * Name of the cache file the active map belongs to, empty until switchCache sets it. Downloads
     * are tagged with it so FileDownloaderReceiver can tell whether a result belongs to this map
     * or to another cache file.
     */
    private String currentFilename = "";

    /**
     * Number of requests holding the foreground state. showForegroundNotification raises it. It is
     * lowered when a tracked download finishes, is cancelled or fails, or when queueDownload
     * starts nothing. It is clamped at zero, and reaching zero triggers saveIfChanged and
     * stopForeground.
     */
    private int activeDownloadCount;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * File the loader was last asked to load; startLoad skips a repeated request for the same name
     * until a loader result clears this back to empty.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * When nonempty, this name is loaded as soon as the saver reports any outcome for
     * savingFilename; startLoad and a LOADED result for the same name clear it.
     */
    private String nextFilename = "";

    /**
     * File currently being saved. startSave will not start a second save of the same name, saver
     * broadcasts for any other name are ignored, and every saver outcome resets this to empty.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. For example, a change stamped at 5000
     * after a save at 4000 means a save is due; a SAVED result stamped at 6000 clears that.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Source URLs whose downloads this service is waiting on. The set is held as null rather than
     * empty, so every removal nulls it once it empties, and isPending checks for null first.
     */
    private Set<String> pendingUrls;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * In-process broadcast manager obtained in onCreate; every receiver registration and every
     * AudioCache broadcast below goes through it, so these messages stay inside the app.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Capacity handed to every AudioCacheMap created by this service.
     */
    static int getDefaultCapacity() {
        return 1024;
    }

    /**
     * Handles FileDownloader broadcasts. A result concerns this service when its
     * AUDIO_CACHE_FILENAME equals currentFilename or the active map already holds the source URL.
     * DOWNLOADED, PROGRESS and CANCELLED return early, and ERROR is checked last.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            String intentFilename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so in that case only cache.contains decides whether
            // the active map is touched.
            boolean currentCache = intentFilename != null && intentFilename.equals(currentFilename);

            if ("com.mivorio.dev731714.app796862.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI");
                if (fromPath != null &&
                        fromPath.length() > 0 &&
                        (currentCache || cache.contains(fromPath))) {

                    String toPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.TO_PATH");

                    // The ArraySet ignores a URL already pending. activeDownloadCount is not
                    // raised here, because queueDownload raised it when the request was made.
                    cache.setState(fromPath, CacheItem.CacheState.DOWNLOADING);
                    addPendingUrl(fromPath);
                    broadcastDownloading(fromPath, toPath);
                }
            }

            if ("com.mivorio.dev731714.app796862.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0) {
                    if (currentCache || cache.contains(fromPath)) {

                        String toPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.TO_PATH");
                        // The state change fires statusListener, which stamps lastChangeTime, so
                        // the save that follows when the count reaches zero includes this item.
                        cache.setFlag(fromPath, true);
                        cache.setState(fromPath, CacheItem.CacheState.DOWNLOADED);

                        // if there's an autoplay intent, present it
                        if (intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false)) {
                            // A cancelled PendingIntent is ignored so that the bookkeeping below
                            // still runs.
                            PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // don't care
                                }
                            }
                        }

                        // remove it from the pending list
                        boolean releaseQueue = currentCache || isPending(fromPath);
                        // releaseQueue is decided above, before the URL leaves pendingUrls; after
                        // the removal isPending would be false and the count would never be
                        // lowered.
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromPath);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }

                        // broadcast to this app
                        broadcastDownloaded(fromPath, toPath);

                        // if it should reduce the pending download count
                        if (releaseQueue) {
                            // reduce the number of active downloads
                            activeDownloadCount--;
                            // For example, with two queued downloads the first DOWNLOADED result
                            // takes the count from 2 to 1 and does nothing more; the second takes
                            // it to 0, saves pending changes and removes the foreground
                            // notification.
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;

                                // save the cache file if there is any pending change
                                saveIfChanged();

                                // stop from foreground state and notification
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, record it there
                    if (!currentCache) {
                        // The download was tagged with another cache file, so an AudioCacheUpdater
                        // records it there. Its result returns to AudioCacheUpdaterReceiver, which
                        // releases the count. When the active map also holds the URL, both this
                        // branch and the one above run.
                        String toPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.TO_PATH");

                        // make sure name and path are both set
                        if (intentFilename != null &&
                                intentFilename.length() > 0 &&
                                fromPath != null &&
                                fromPath.length() > 0 &&
                                toPath != null &&
                                toPath.length() > 0) {

                            // Start an AudioCacheUpdater to mark the item as downloaded in that cache file.
                            Intent updaterIntent = new Intent(
                                    "com.mivorio.dev731714.app796862.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class
                            );

                            if (intent != null) {
                                // All downloader extras, including AUTOPLAY and AUTOPLAY_INTENT,
                                // are copied first, so the three explicit extras below override
                                // any keys with the same names.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.mivorio.dev731714.app796862.extra.KEY", fromPath);
                            updaterIntent.putExtra("com.mivorio.dev731714.app796862.extra.PATH", toPath);
                            // Uses startForegroundService, so on API 26 and later the updater must
                            // call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev731714.app796862.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI");
                if (fromPath != null &&
                        fromPath.length() > 0 &&
                        (currentCache || cache.contains(fromPath))) {
                    // Both counts default to 0 when missing and are cast to int because
                    // NotificationCompat.setProgress takes ints.
                    long progress = intent.getLongExtra("com.mivorio.dev731714.app796862.extra.PROGRESS_BYTES", 0);
                    long bytes = intent.getLongExtra("com.mivorio.dev731714.app796862.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.TO_PATH");

                    String name;
                    if (path != null) {
                        // Shows only the file name, for example "/data/cache/a.mp3" gives "a.mp3".
                        name = baseName(path);
                    } else {
                        name = "";
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int) bytes, (int) progress, false)
                            .build();

                    // Uses the same id as the foreground notification, so each update replaces
                    // that notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.mivorio.dev731714.app796862.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI");
                if (fromPath != null &&
                        fromPath.length() > 0 &&
                        (currentCache || cache.contains(fromPath))) {

                    // Releases the download like DOWNLOADED does, but presents no autoplay intent
                    // and sends no DOWNLOADED broadcast; nothing is recorded for another cache
                    // file.
                    cache.setState(fromPath, CacheItem.CacheState.CANCELLED);

                    // update internal pending list
                    if (currentCache || isPending(fromPath)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromPath);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // save the cache file if there is any pending change
                            saveIfChanged();

                            // stop from foreground state and notification
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.mivorio.dev731714.app796862.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromPath = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI");
                if (fromPath != null &&
                        fromPath.length() > 0 &&
                        (currentCache || cache.contains(fromPath))) {

                    cache.setState(fromPath, CacheItem.CacheState.ERROR);

                    // The downloader's message travels in the FILE extra of the ERROR broadcast;
                    // without a message, broadcastError sends the same action with an empty FILE.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // broadcast to this app
                        final Intent errorIntent = new Intent();
                        errorIntent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.mivorio.dev731714.app796862.extra.FILE", errorMessage);
                        localBroadcast.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }

                    // update internal pending list
                    if (currentCache || isPending(fromPath)) {
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromPath);
                            if (pendingUrls.isEmpty()) {
                                pendingUrls = null;
                            }
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // save the cache file if there is any pending change
                            saveIfChanged();

                            // stop from foreground state and notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only results whose FILENAME equals savingFilename. Each of the three outcomes clears
     * savingFilename, so a later save of the same file can start, and then starts any queued
     * nextFilename load. Only SAVED stamps lastSaveTime, so after a cancelled or failed save the
     * changes still count as unsaved and are retried by the next saveIfChanged.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if the cache was saved, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped with the time this result arrives.
                    lastSaveTime = System.currentTimeMillis();

                    // broadcast to this app
                    final Intent cacheSavedIntent = new Intent();
                    cacheSavedIntent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.SAVED");
                    cacheSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheSavedIntent.putExtra("com.mivorio.dev731714.app796862.extra.FILENAME", filename);
                    localBroadcast.sendBroadcast(cacheSavedIntent);

                    savingFilename = "";

                    // if there is another filename to load, fire it up
                    if (nextFilename != null && nextFilename.length() > 0) {
                        // startLoad clears nextFilename itself when it starts; clearing it here
                        // also covers the case where startLoad skipped because that name was
                        // already loading.
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }

            // if the cache save was cancelled, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // broadcast to this app
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // if there is another filename to load, fire it up
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }

            // if the cache save had an error, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {

                    // broadcast to this app
                    broadcastError();

                    savingFilename = "";

                    // if there is another filename to load, fire it up
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoad(nextFilename);
                        nextFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles two kinds of loads: ordinary loads of currentFilename, and merge-and-delete loads
     * from mergeAndDelete, marked by the MERGE_AND_DELETE extra. Both depend on getCacheMap
     * finding the loaded map under the filename. A LOADED result for a name that is neither a
     * merge nor the current file is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if the cache was loaded, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
                if (filename != null && filename.length() > 0) {

                    // if the actions were to delete and merge
                    if (intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.MERGE_AND_DELETE", false)) {
                        // load it and merge it with the active one, deleting the file on disk
                        if (mergeLoaded(filename)) {
                            // mark for saving
                            lastChangeTime = System.currentTimeMillis();

                            // broadcast to this app
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // this will set the cache map to that existing copy or load a new one
                        setCurrentFilename(filename, true);

                        // if it was queued for loading directly afterwards clear that queued item
                        if (filename.equals(nextFilename))
                            nextFilename = "";

                        // mark for saving
                        lastChangeTime = System.currentTimeMillis();

                        // broadcast to this app
                        broadcastLoaded(filename);

                        // clear out the loading file name
                        loadingFilename = "";
                    }
                }
                return;
            }

            // if the cache load was cancelled, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancellation of the file this service asked to load is reported.
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {

                    // broadcast to this app
                    broadcastCancelled(filename);

                    // clear out the loading file name
                    loadingFilename = "";
                }
                return;
            }

            // if the cache file wasn't found, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");

                // if this was a merge and delete, mark it so we don't do it again
                if (intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // if it was the requested
                    if (filename != null && filename.equals(loadingFilename)) {

                        // broadcast to this app
                        broadcastError();

                        // clear out the loading file name
                        loadingFilename = "";
                    }
                }
                return;
            }

            // if the cache load had an error, broadcast this to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");

                // errors during a merge and delete are not reported
                if (intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.MERGE_AND_DELETE", false)) {
                    // don't say anything, we seem to have an empty cache
                } else {
                    // if it was the requested
                    if (filename != null && filename.equals(loadingFilename)) {

                        // broadcast to this app
                        broadcastError();

                        // clear out the loading file name
                        loadingFilename = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads recorded in another cache file. Only
     * keys still in pendingUrls lower activeDownloadCount. SAVED presents any autoplay intent and
     * broadcasts DOWNLOADED whether or not the key is pending; CANCELLED and ERROR only release.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // if the other cache file was updated, broadcast the download to any listener
            if ("com.mivorio.dev731714.app796862.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.PATH");

                    // if there's an autoplay intent, present it
                    if (intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // don't care
                            }
                        }
                    }

                    // remove it from the pending list
                    boolean releaseQueue = isPending(key);
                    // A download queued before switchCache changed currentFilename is still in
                    // pendingUrls, so its completion through the updater releases the count; a key
                    // that is not pending is only broadcast.
                    if (releaseQueue) {
                        // isPending returned true, so pendingUrls is non-null here.
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        broadcastDownloaded(key, path);
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // save the cache file if there is any pending change
                            saveIfChanged();

                            // stop from foreground state and notification
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // if the update was cancelled, release the pending download
            if ("com.mivorio.dev731714.app796862.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // save the cache file if there is any pending change
                            saveIfChanged();

                            // stop from foreground state and notification
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            // if the update had an error, release the pending download
            if ("com.mivorio.dev731714.app796862.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;

                            // save the cache file if there is any pending change
                            saveIfChanged();

                            // stop from foreground state and notification
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this instance.
        ServiceBinder<AudioCacheService> serviceBinder = new ServiceBinder<AudioCacheService>(this);
        return serviceBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set first, because every receiver registration below uses it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id "audio_cache" must match the id used in getNotificationBuilder. Low
        // importance with no lights, vibration or badge, hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // set up the default cache, but don't load it
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy unregisters it
        // and nulls the field, so a receiver is never registered twice for this instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app796862.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev731714.app796862.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev731714.app796862.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev731714.app796862.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app796862.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starts with no save in progress, so the first startSave for any name goes ahead.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                // Starts with no load in progress, so the first startLoad for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev731714.app796862.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // stop receiving broadcast messages
        if (downloaderReceiver != null) {
            // Receivers are removed first so no result arrives while the map is being released
            // below.
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // startSave registers the map under currentFilename before the saver starts, so the map
        // stays reachable after this instance drops its reference.
        saveIfChanged();
        if (cache != null) {
            // Detaching the listeners stops a registered map from calling back into this destroyed
            // service; setCurrentFilename and mergeLoaded attach them again to a map they adopt.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Public methods test cache for null and fall back to empty results.
        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not restart the service with a null intent after
        // killing it. Actions not listed below fall through and do nothing.
        final String action = intent.getAction();

        if (action.equals("com.mivorio.dev731714.app796862.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.mivorio.dev731714.app796862.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to currentFilename; if both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // overwrite it if we so desire
            if (!intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev731714.app796862.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // Only starts the loader; the result arrives at AudioCacheLoaderReceiver and replaces
            // the active map only when the name equals currentFilename.
            startLoad(filename);
        } else if (action.equals("com.mivorio.dev731714.app796862.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev731714.app796862.AudioCache.action.DOWNLOAD")) {
            // The autoplay PendingIntent is forwarded to the downloader and later sent by a
            // receiver once the file has arrived.
            queueDownload(
                    intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.mivorio.dev731714.app796862.AudioCache.action.DELETE")) {
            // Returns nothing to the caller; the outcome is reported through DELETED or ERROR
            // broadcasts.
            deleteCached(
                    intent.getStringExtra("com.mivorio.dev731714.app796862.extra.FROM_URI")
            );
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Unbind needs to return true to allow onRebind calls if clients rebind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Stores a true flag under "notfound_" plus the filename, for example "notfound_songs.cache",
     * in private preferences, since mode 0 is MODE_PRIVATE. apply writes the value in the
     * background. This class never clears the flag.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final String PREFS_NAME = "AudioCacheService";
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putBoolean("notfound" + "_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Reads the flag written by markNotFound; a null or empty name gives false.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        boolean marked = false;

        if (filename != null && filename.length() > 0) {
            final String PREFS_NAME = "AudioCacheService";
            SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
            if (settings != null) {
                marked = settings.getBoolean("notfound" + "_" + filename, false);
            }
        }

        return marked;
    }

    /**
     * When no map is registered under filename, a new empty map (with load true, the current
     * in-memory map) is registered and a load is
     * started. Otherwise the registered map is reused with this service's listeners attached
     * again, because onDestroy may have cleared them. With load true, the outgoing map is merged
     * into it by mergeFrom. currentFilename is set last.
     */
    private void setCurrentFilename(final String filename, final boolean load) {
        AudioCacheMap activeMap = getCacheMap(filename);

        // After switchCache, for example, the loader's LOADED result calls this again with load
        // true. If the registry then holds a different map for the name, the map active meanwhile
        // is merged into it, so items added during the load are kept.
        if (activeMap == null) {
            // With load true the current map is kept and registered under the new name, so its
            // items carry over; with load false, a fresh map replaces it.
            if (!load || cache == null)
                cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            startLoad(filename);
        } else {
            activeMap.deleteListener = deleteListener;
            activeMap.statusListener = statusListener;
            if (load && cache != null && activeMap != cache)
                activeMap.mergeFrom(cache);
            cache = activeMap;
        }

        currentFilename = filename;
    }

    /**
     * Merges another cache file into the active map and then discards that file. The loaded map
     * for filename absorbs the current map, becomes active, and is registered under
     * currentFilename. The disk copy is deleted, the name is marked not found and removed from the
     * registry. Returns false and does nothing for the current file or when no map is registered
     * under filename.
     */
    private boolean mergeLoaded(final String filename) {
        boolean merged = false;

        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(currentFilename)) {

            final AudioCacheMap activeMap = getCacheMap(filename);
            if (activeMap != null) {
                if (activeMap != null) {
                    activeMap.deleteListener = deleteListener;
                    activeMap.statusListener = statusListener;
                    if (activeMap != cache && cache != null)
                        activeMap.mergeFrom(cache);
                    cache = activeMap;
                    // The merged map replaces the active file's registry entry, so a save of
                    // currentFilename writes the merged contents; putCacheMap ignores an empty
                    // currentFilename.
                    putCacheMap(currentFilename, cache);
                }

                // delete the file we just loaded and merged
                File cacheFile = getFileStreamPath(filename);
                final String path = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    DeleteFileTask task = new DeleteFileTask(
                            new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onFileChecked(boolean deleted) {
                                    // a leftover file isn't really an issue that should bother the user, we're done with it
                                }
                            }
                    );
                    // The callback ignores the result, so a failed delete changes nothing here.
                    task.execute(new String[]{path});
                }

                // Marked before the registry entry is removed, so later mergeAndDelete calls skip
                // this file even though its map is gone.
                markNotFound(this, filename);

                if (filename != null && filename.length() > 0 && cacheMaps != null)
                    cacheMaps.remove(filename);

                merged = true;
            }
        }

        return merged;
    }

    public final boolean isInCache(String key) {
        // Checks hasFile, while hasItem checks contains; both give false when no map is active.
        return cache != null && cache.hasFile(key);
    }

    public final boolean hasItem(String key) {
        return cache != null && cache.contains(key);
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem item;

        if (cache != null) {
            item = cache.getItem(key);
        } else {
            // With no active map, CacheItem.empty() is returned instead of touching the map.
            item = CacheItem.empty();
        }

        return item;
    }

    /**
     * Needs a network, as NetworkState.isAvailable reports it, and an item recorded with a file.
     * Returns true whenever those checks pass, even if the stored path is empty or the delete
     * later fails. The outcome arrives through DELETED or ERROR broadcasts.
     */
    public final boolean deleteCached(final String fromPath) {
        boolean deleting = false;

        if (cache != null &&
                fromPath != null &&
                fromPath.length() > 0 &&
                NetworkState.isAvailable() &&
                cache.hasFile(fromPath)) {
            // The item's file path is read from the active map.
            final String filePath = cache.getFilePath(fromPath);

            // if the file actually has a path
            if (filePath != null && filePath.length() > 0) {
                // check that the file exists on disk
                File file = new File(filePath);
                if (file.exists()) {

                    // also delete the cached version
                    final AudioCacheMap deleteMap = cache;
                    DeleteFileTask task = new DeleteFileTask(
                            new DeleteFileTask.DeleteCallback() {
                                @Override
                                public final void onFileChecked(boolean deleted) {
                                    if (deleted) {
                                        deleteMap.setFlag(fromPath, false);
                                        deleteMap.setState(fromPath, CacheItem.CacheState.READY);
                                        broadcastDeleted(fromPath, filePath);
                                    } else {
                                        broadcastErrorMessage(fromPath, getString(R.string.unable_to_delete_file, filePath));
                                    }
                                }
                            }
                    );
                    task.execute(new String[]{filePath});
                } else {
                    // file doesn't exist, just mark it deleted
                    cache.setFlag(fromPath, false);
                    cache.setState(fromPath, CacheItem.CacheState.READY);
                }
            }

            deleting = true;
        }

        return deleting;
    }

    /**
     * Entering the foreground comes right after the duplicate check, so a repeated request never
     * raises the count. Every exit that starts no download calls releaseForeground to balance the
     * increment. A started download keeps the count raised until a downloader or updater result
     * releases it. For example, starting from 0, a URL already on disk without overwrite raises
     * the count to 1, marks it READY, broadcasts ALREADY_IN_CACHE, then drops the count back to 0
     * and leaves the foreground.
     */
    public final boolean queueDownload(final String fromPath,
                                       final boolean overwrite,
                                       final boolean autoplay,
                                       final PendingIntent autoplayIntent) {
        boolean handled = false;

        // if it is already pending
        if (isPending(fromPath)) {
            // pretend
            return true;
        }

        // build a notification to promote ourselves to the foreground
        Notification notification = getNotificationBuilder().setContentText("").build();

        showForegroundNotification(notification);

        if (cache != null &&
                fromPath != null &&
                fromPath.length() > 0) {
            // unless overwriting, check existing files
            if (!overwrite && cache.hasFile(fromPath)) {
                // if an existing file, then mark it as already cached
                String actualPath = cache.getFilePath(fromPath);
                File local = new File(actualPath);
                if (local.exists()) {
                    cache.setState(fromPath, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromPath, actualPath);
                    releaseForeground();
                    return true;
                }
            }

            // nothing can be downloaded without a network
            if (!NetworkState.isAvailable()) {
                releaseForeground();
                return false;
            }

            // The item is QUEUED and its pending path is stored before the downloader starts, so
            // the path is known before any DOWNLOADING broadcast. mkdirs leaves an existing
            // directory alone.
            cache.setState(fromPath, CacheItem.CacheState.QUEUED);
            File cacheDir = new File(cache.getDirectory());
            cacheDir.mkdirs();

            // get the cache file name
            String cachePath = cache.getPendingPath(fromPath);
            cache.setFilePath(fromPath, cachePath);

            // accept any audio
            Intent audioIntent = new Intent(this, FileDownloader.class);
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", fromPath);
            // Read back from the map, so the downloader writes to exactly the path the map
            // recorded.
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.TO_PATH", cache.getFilePath(fromPath));
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.ACCEPT_HEADER", "audio/*");
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME it receives in broadcasts
            // with currentFilename to decide which cache file a result belongs to.
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUDIO_CACHE_FILENAME", currentFilename);
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The overwrite parameter only affects the existing-file check above; the downloader
            // receives false.
            audioIntent.putExtra("com.mivorio.dev731714.app796862.extra.OVERWRITE", false);
            ArrayList<String> types = new ArrayList<String>();
            types.add("text/html");
            audioIntent.putStringArrayListExtra("com.mivorio.dev731714.app796862.extra.UNACCEPTABLE_MIME_TYPES", types);

            // pass it to the FileDownloader
            startService(audioIntent);

            // add it to the pending list
            addPendingUrl(fromPath);

            handled = true;
        }

        // Reached when no map is active or fromPath is null or empty.
        if (!handled)
            releaseForeground();

        return handled;
    }

    public final boolean downloadFile(String fromPath) {
        // Plain download with no overwrite and no autoplay.
        return queueDownload(fromPath, false, false, null);
    }

    public final void cancelDownload(final String fromPath) {
        if (cache != null &&
                fromPath != null &&
                fromPath.length() > 0) {
            // stop any active download
            CacheItem.CacheState status = cache.getState(fromPath);
            // Only QUEUED or DOWNLOADING items are cancelled; the pending entry and the count are
            // released when the downloader's CANCELLED broadcast comes back.
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent canceller = new Intent(
                        "com.mivorio.dev731714.app796862.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class
                );
                canceller.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", fromPath);
                canceller.putExtra("com.mivorio.dev731714.app796862.extra.TIMESTAMP", System.currentTimeMillis());
                canceller.putExtra("com.mivorio.dev731714.app796862.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(canceller);
            }
        }
    }

    public final void mergeAndDelete(final String filename) {
        // filename must be non-null. The current file and names already marked not found are
        // skipped. The loader's answer comes back with MERGE_AND_DELETE set and is handled by
        // mergeLoaded.
        if (filename.length() > 0 &&
                !isMarkedNotFound(this, filename)) {

            // make sure it's not the one we're currently working with
            if (!filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev731714.app796862.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev731714.app796862.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * An empty name or the current name does nothing. With no map yet, the file is adopted without
     * merging. With no current name, the new file's load merges in the items held in memory.
     * Otherwise the current map is saved under its old name before switching, so its items stay
     * with that file.
     */
    public final void switchCache(final String cacheFileName) {
        if (cacheFileName.length() > 0) {
            // okay, so is this the same one we're currently displaying?
            if (cache == null) {
                // not initialized yet, just switch to the selected one
                setCurrentFilename(cacheFileName, false);
            } else if (!cacheFileName.equals(currentFilename)) {
                if (currentFilename == null || currentFilename.length() <= 0) {
                    // current file name wasn't set, go ahead and load the new one and merge with existing
                    setCurrentFilename(cacheFileName, true);
                } else {
                    saveCurrent();

                    // load the selected one
                    setCurrentFilename(cacheFileName, false);
                }
            }
        }
    }

    /**
     * Registering the map under currentFilename lets the saver find it; startSave also registers
     * the map it is given.
     */
    private void saveCurrent() {
        // keep the current map so the saver can find it
        putCacheMap(currentFilename, cache);

        // trigger a save to disk in case we crash in the middle of a cache load
        saveFile(currentFilename);
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so a change and a save stamped in the same millisecond count as saved.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged() {
        // Saves under currentFilename; with an empty name startSave ignores it, and the change
        // stays unsaved.
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSave(currentFilename, this.cache);
        }
    }

    /**
     * Counts before startForeground; each call must be balanced by exactly one decrement, from
     * releaseForeground or from a receiver.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers the count raised by showForegroundNotification for a request that starts no download.
     */
    private void releaseForeground() {
        activeDownloadCount--;
        if (activeDownloadCount <= 0) {
            activeDownloadCount = 0;

            // save the cache file if there is any pending change
            saveIfChanged();

            // stop from foreground state and notification
            stopForeground(true);
        }
    }

    /**
     * One builder is reused, so each PROGRESS update keeps the title, icon and channel and changes
     * only the text and progress. setOnlyAlertOnce stops those updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder =
                    new NotificationCompat.Builder(
                            getApplicationContext(),
                            "audio_cache"
                    )
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The cache parameter hides the field of the same name. The saver intent carries only
     * FILENAME, so the map is put into the registry first, under that name, before the saver
     * starts.
     */
    private void startSave(final String filename, final AudioCacheMap cache) {
        if (filename != null &&
                filename.length() > 0 &&
                cache != null) {
            // don't start a new save if one is in progress
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(
                        this,
                        AudioCacheSaver.class
                );
                putCacheMap(filename, cache);
                intent.putExtra("com.mivorio.dev731714.app796862.extra.FILENAME", filename);
                savingFilename = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * A null map removes the entry, because ConcurrentHashMap rejects null values; a null or empty
     * filename is ignored.
     */
    static public void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null &&
                filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name or when nothing has been registered yet.
     */
    static public AudioCacheMap getCacheMap(final String filename) {
        AudioCacheMap map = null;
        if (filename != null &&
                filename.length() > 0 &&
                cacheMaps != null) {
            map = cacheMaps.get(filename);
        }
        return map;
    }

    /**
     * loadingFilename is set before the loader starts, so a repeated request for the same name is
     * skipped until a loader result clears it.
     */
    final void startLoad(final String filename) {
        if (filename != null &&
                filename.length() > 0 &&
                !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev731714.app796862.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(nextFilename))
                nextFilename = "";
        }
    }

    /**
     * Tries '/' first and '\\' only when there is none. For example, "C:\\x\\a.mp3" gives "a.mp3",
     * "a.mp3" is returned unchanged, "dir/" gives an empty string, and null gives an empty string.
     */
    static private String baseName(String filePath) {
        String name = "";

        if (filePath != null) {
            int pathSep = filePath.lastIndexOf('/');
            if (pathSep < 0)
                pathSep = filePath.lastIndexOf('\\');
            if (pathSep >= 0) {
                name = filePath.substring(pathSep + 1);
            } else {
                name = filePath;
            }
        }

        return name;
    }

    private void addPendingUrl(String fromPath) {
        // The set is created lazily because pendingUrls is held as null whenever it is empty.
        if (pendingUrls == null)
            pendingUrls = new ArraySet<String>();
        pendingUrls.add(fromPath);
    }

    private void saveFile(String filename) {
        startSave(filename, cache);
    }

    final boolean isPending(String fromPath) {
        // Null-safe for both the set and the URL.
        return pendingUrls != null && fromPath != null && pendingUrls.contains(fromPath);
    }

    public final String getFilePath(String fromPath) {
        // These accessors return an empty string instead of touching a missing map.
        String filename = "";
        if (cache != null)
            filename = cache.getFilePath(fromPath);
        return filename;
    }

    public final String getCacheDirectory() {
        String path = "";
        if (cache != null)
            path = cache.getDirectory();
        return path;
    }

    public final String getDisplayName(String key) {
        String name = "";
        if (cache != null)
            name = cache.getDisplayName(key);
        return name;
    }

    /**
     * Progress changes go to the active map; they are dropped when no map is active.
     */
    public final void updateProgress(String fromPath, int progress) {
        if (cache != null) {
            cache.setProgress(fromPath, progress);
        }
    }

    public final void updateProgressState(String fromPath, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(fromPath, progress, state);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheState state) {
        if (cache != null)
            cache.setState(key, state);
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cache != null)
            cache.setFlag(key, flag);
    }

    // broadcast the source of the cached file and the local path where it already is
    private void broadcastAlreadyInCache(final String fromPath, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.TO_PATH", localPath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcast the source of the downloaded file and the local path to which it was downloaded
    final void broadcastDownloaded(final String fromPath, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.TO_PATH", localPath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcast the source of the deleted file and the local path from which it was deleted
    final void broadcastDeleted(final String fromPath, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.TO_PATH", localPath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcast the source of the downloading file
    private void broadcastDownloading(final String fromPath, final String localPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.FROM_URI", fromPath);
        intent.putExtra("com.mivorio.dev731714.app796862.extra.TO_PATH", localPath);
        localBroadcast.sendBroadcast(intent);
    }

    // broadcast the error that occurred
    final void broadcastError() {
        // broadcast to this app
        final Intent errorIntent = new Intent();
        // FILE is empty because no file or message is known here.
        errorIntent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev731714.app796862.extra.FILE", "");
        localBroadcast.sendBroadcast(errorIntent);
    }

    // broadcast the error that occurred
    final void broadcastErrorMessage(final String filename, final String message) {
        // broadcast to this app
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.mivorio.dev731714.app796862.extra.FILE", filename);
        localBroadcast.sendBroadcast(errorIntent);
    }

    // broadcast the source of the requested file
    final void broadcastCancelled(final String filename) {
        // broadcast to this app
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev731714.app796862.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(cancelledIntent);
    }

    // broadcast the source of the loaded file
    final void broadcastLoaded(final String filename) {
        // broadcast to this app
        final Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev731714.app796862.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.mivorio.dev731714.app796862.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(loadedIntent);
    }
}
