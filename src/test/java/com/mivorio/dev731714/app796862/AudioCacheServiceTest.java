/*
 * Tests AudioCacheService against an HttpServer on a loopback port the system picks. It covers a
 * full download and delete, a 404 and a body cut short, and a cache map that survives a restart.
 * Robolectric records the helper services the cache service starts but does not run them.
 * runStartedServices therefore pops each started intent, builds its service and calls
 * onHandleIntent, idling the main looper after each so queued work and broadcasts land. AsyncTasks
 * run inline on the calling thread, and every DOWNLOADED, DELETED or ERROR broadcast is kept in
 * order.
 */
package com.mivorio.dev731714.app796862;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev731714.app796862.";
    /**
     * These bytes are only served and compared byte for byte; nothing decodes them.
     */
    private static final byte[] TRACK = "ID3 not really audio, but bytes all the same".getBytes();

    private HttpServer server;
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    // LocalBroadcastManager outlives a test, so every service made is destroyed after it
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<ServiceController<AudioCacheService>>();

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() reads the chosen one back from the
        // server's address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/cut.mp3", exchange -> {
            // declares more bytes than it sends before it closes
            exchange.sendResponseHeaders(200, 200000);
            try {
                // Only 50000 zero bytes of the 200000 declared are written before the exchange
                // closes, so the client sees the body end early.
                exchange.getResponseBody().write(new byte[50000]);
            } finally {
                exchange.close();
            }
        });
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/track.mp3");
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Any path but /track.mp3 gets a 404, and the length -1 means no body is sent.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? TRACK.length : -1);
            if (found)
                exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
        // Running the executor's tasks inline makes each AsyncTask finish during the call that
        // started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.stop(0);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : controllers)
            controller.destroy();
        // Passing null for "audio_cache.dat" drops the statically registered map, so the next test
        // does not start with this test's entries.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    private ServiceController<AudioCacheService> service(Intent intent) {
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class, intent).create();
        controllers.add(controller);
        return controller;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent action(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    private List<String> actions() {
        List<String> names = new ArrayList<String>();
        for (Intent intent : broadcasts)
            names.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        return names;
    }

    /** Runs the services the cache service started, as the system would, and delivers their broadcasts. */
    private void runStartedServices() throws Exception {
        shadowOf(getMainLooper()).idle();
        Intent intent;
        // getNextStartedService removes each intent it returns. The loop therefore also runs
        // services started by the ones it has just run, and ends when none are left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = Robolectric.buildService(type, intent).create().get();
            // Any service that is neither a downloader nor a loader is cast to AudioCacheSaver, so
            // a fourth kind of service would fail here with a ClassCastException.
            if (service instanceof FileDownloader)
                ((FileDownloader) service).onHandleIntent(intent);
            else if (service instanceof AudioCacheLoader)
                ((AudioCacheLoader) service).onHandleIntent(intent);
            else
                ((AudioCacheSaver) service).onHandleIntent(intent);
            shadowOf(getMainLooper()).idle();
        }
    }

    // the service as a bound screen holds it
    private AudioCacheService bound(ServiceController<AudioCacheService> controller) {
        // The binder does not return the service directly; it holds a reference to it, which is
        // read here.
        ServiceBinder<?> binder = (ServiceBinder<?>) controller.get().onBind(new Intent());
        return (AudioCacheService) binder.serviceRef.get();
    }

    @Test
    public void downloadLeavesTheFileInTheCacheAndDeleteRemovesIt() throws Exception {
        String url = url("/track.mp3");
        ServiceController<AudioCacheService> controller =
                service(action("DOWNLOAD", url)).startCommand(0, 1);
        runStartedServices();

        AudioCacheService cacheService = bound(controller);
        File file = new File(cacheService.getFilePath(url));
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        CacheItem item = cacheService.getCacheItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        // The file name stored in the cache item must resolve to the same path as the URL itself.
        assertEquals(file.getPath(), cacheService.getFilePath(item.fileName));
        assertEquals(List.of("DOWNLOADED"), actions());
        assertEquals(url, broadcasts.get(0).getStringExtra(P + "extra.FROM_URI"));
        // Asked again, the track is found in the cache and the service leaves the foreground
        controller.withIntent(action("DOWNLOAD", url)).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());

        controller.withIntent(action("DELETE", url)).startCommand(0, 3);
        // A delete starts no helper service, so idling the looper is enough to deliver DELETED.
        shadowOf(getMainLooper()).idle();
        assertFalse(file.exists());
        assertFalse(cacheService.isInCache(url));
        assertEquals(List.of("DOWNLOADED", "DELETED"), actions());
    }

    // a track the server doesn't have, and one whose body ends before its Content-Length
    @Test
    public void aMissingOrCutOffDownloadGivesErrorAndNoFile() throws Exception {
        // Each path gets its own service and a cleared broadcast list, so each must end in exactly
        // one ERROR and leave no file behind.
        for (String path : new String[] {"/missing.mp3", "/cut.mp3"}) {
            broadcasts.clear();
            String url = url(path);
            ServiceController<AudioCacheService> controller =
                    service(action("DOWNLOAD", url)).startCommand(0, 1);
            runStartedServices();

            AudioCacheService cacheService = bound(controller);
            assertEquals(path, List.of("ERROR"), actions());
            assertEquals(path, CacheItem.CacheState.ERROR, cacheService.getCacheItem(url).state);
            assertFalse(path, cacheService.isInCache(url));
            assertFalse(path, new File(cacheService.getFilePath(url)).exists());
            // destroy returns the same controller, which is then removed from the list so tearDown
            // does not destroy it a second time.
            controllers.remove(controller.destroy());
        }
    }

    @Test
    public void cacheMapIsSavedAndLoadedAgainAfterARestart() throws Exception {
        String url = url("/track.mp3");
        // The service is built without an intent. switchCache names the map file, and the runs
        // after it let the helper services load and save that map.
        ServiceController<AudioCacheService> controller = service(null);
        bound(controller).switchCache("audio_cache.dat");
        runStartedServices();
        controller.withIntent(action("DOWNLOAD", url)).startCommand(0, 1);
        runStartedServices();
        controller.destroy();
        controllers.clear();
        // a new process starts with no maps registered
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        controller = service(null);
        AudioCacheService cacheService = bound(controller);
        cacheService.switchCache("audio_cache.dat");
        // Right after switchCache the map is not loaded yet; the entry appears only after the
        // started loader has run.
        assertFalse(cacheService.isInCache(url));
        runStartedServices();
        assertTrue(cacheService.isInCache(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.getCacheItem(url).state);
    }
}
