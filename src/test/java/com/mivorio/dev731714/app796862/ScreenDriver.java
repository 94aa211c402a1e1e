package com.mivorio.dev731714.app796862;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Starts a screen under Robolectric the way the app runs it: the screen binds to a running
 * AudioService and AudioCacheService, and each service it (or a service) starts gets its intent,
 * until none is left.
 * Used by Launch and by the screen tests.
 */
class ScreenDriver {
    /** The remote playlist that the present screens' data name, http://audio.invalid/more.m3u. */
    static final String REMOTE_PLAYLIST = "#EXTM3U\n#EXTINF:5,Bell\nhttp://audio.invalid/bell.mp3\n";

    final Application app = RuntimeEnvironment.getApplication();
    final ActivityController<? extends MivorioActivity> controller;
    MivorioActivity screen;
    final AudioService audioService;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    ScreenDriver(Class<? extends MivorioActivity> screenClass) {
        // Every data source plays as a track of 1 s, ready at once
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class, audio);
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class, cache);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev731714.app796862.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        runServices();
    }

    /**
     * Starts a server on 127.0.0.1 that stands for the data's .invalid hosts: the JVM's proxy
     * settings send plain HTTP for other hosts to it, and it serves the remote playlist (what
     * playlist gives at the time) on /more.m3u. stopServer ends both.
     */
    static HttpServer startServer(Supplier<String> playlist) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/more.m3u", exchange -> {
            byte[] body = playlist.get().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    static void stopServer(HttpServer server) {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Hands every started service its intent and runs what the main thread has to do. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runServices() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            Class cls;
            try {
                cls = Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (IntentService.class.isAssignableFrom(cls)) {
                Robolectric.buildIntentService(cls, intent).create().handleIntent();
            } else {
                ServiceController<? extends Service> service = services.get(cls);
                if (service == null) {
                    service = Robolectric.buildService(cls).create();
                    services.put(cls, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    /** Re-creates the screen from its saved state, as a rotation does; its services run later. */
    void rotate() {
        controller.recreate();
        screen = controller.get();
    }

    /** Ends the screen and the services, whose receivers would outlive the test otherwise. */
    void finish() {
        controller.pause().stop().destroy();
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) list().getAdapter();
    }

    /** The first track of the given type. */
    int indexOf(AudioItem.TrackType type) {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            if (adapter().getItem(i).trackType == type) {
                return i;
            }
        }
        throw new AssertionError("no " + type + " track");
    }

    View row(int index) {
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses a row and picks the entry of its context menu with the given title. */
    void chooseFromContextMenu(int index, int titleResId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        String title = screen.getString(titleResId);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                screen.onContextItemSelected(item);
                runServices();
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }
}
