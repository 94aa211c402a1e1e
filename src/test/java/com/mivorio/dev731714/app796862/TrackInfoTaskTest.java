/*
 * Tests the background info tasks against a local HTTP server whose /7.html answer, status code
 * and body are set by each test before a task runs. StreamInfoTask reports a parsed status through
 * onResult or the page and an error code through onError; AssetInfoTask and UrlInfoTask report
 * tags through onTrackInfo. Both callbacks append to one list, so tests check results in the order
 * they came. run waits for the task's background work, then idles the main looper so the result
 * reaches its callback.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads them while the test thread writes them.
     */
    private volatile int status;
    private volatile String page;
    /**
     * Holds TrackInfo2, TrackInfo, "code:html" strings or null, in callback order.
     */
    private final List<Object> results = new ArrayList<>();

    private final StreamInfoTask.Callback streamCallback = new StreamInfoTask.Callback() {
        @Override
        public void onResult(TrackInfo2 info) {
            results.add(info);
        }

        @Override
        public void onError(String html, int code) {
            results.add(code + ":" + html);
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            results.add(info);
        }
    };

    @Before
    public void serveStatusPage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String streamUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    /**
     * get blocks up to 10 s for the background work and throws on timeout; only the following idle
     * delivers the result on the main thread.
     */
    private void run(TrackInfoTask<?, ?> task) throws Exception {
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamInfoReadsTheServersStatusPage() throws Exception {
        status = 200;
        // The fields map in order: 12 current, 1 status, 40 peak, 100 maximum, 9 unique listeners,
        // 128 bitrate; the rest, comma included, is the song title.
        page = "<html><body>12,1,40,100,9,128,Artist - Tune, live</body></html>";
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(streamUrl());
        run(task);

        assertEquals(1, results.size());
        TrackInfo2 info = (TrackInfo2) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Tune, live", info.getSongTitle());
    }

    /**
     * Each failing run adds two entries, the error first and then a null result, so two runs fill
     * four slots.
     */
    @Test
    public void aPageThatIsNoStatusOrAnHttpErrorHandsBackThePage() throws Exception {
        status = 200;
        page = "<html><body>Welcome</body></html>";
        StreamInfoTask task = new StreamInfoTask(streamCallback);
        task.execute(streamUrl());
        run(task);

        status = 404;
        page = "Not here";
        task = new StreamInfoTask(streamCallback);
        task.execute(streamUrl());
        run(task);

        // A page without status numbers gives code -1 with the page; a 404 gives -3 with the body.
        assertEquals("-1:<html><body>Welcome</body></html>", results.get(0));
        assertNull(results.get(1));
        assertEquals("-3:Not here", results.get(2));
        assertNull(results.get(3));
    }

    @Test
    public void tagTasksReadAnAssetsTagsAndGiveNullForAnUnreadableUrl() throws Exception {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio316200/playlist_4/tone.mp3");
        // The shadow matches by descriptor, offset and length, so the tags are keyed on the same
        // values the task gets from this AssetFileDescriptor.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // The shadow reads no file, so it is told the tags that the asset holds
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone 440 Hz");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Audio playlists");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample sounds");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
        AssetInfoTask assetTask = new AssetInfoTask(tagCallback);
        assetTask.execute(file);
        run(assetTask);

        String url = streamUrl();
        // The URL source with empty headers is set to fail, standing for a URL whose tags cannot
        // be read.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not media"));
        UrlInfoTask urlTask = new UrlInfoTask(tagCallback);
        urlTask.execute(url);
        run(urlTask);

        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Tone 440 Hz", info.title);
        assertEquals("Audio playlists", info.artist);
        assertEquals("Sample sounds", info.album);
        assertEquals("2026", info.year);
        // The URL task hands null to the callback instead of a TrackInfo.
        assertNull(results.get(1));
    }
}
