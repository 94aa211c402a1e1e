/*
 * Before each test, a local server on a free port answers /7.html with one comma-separated status
 * line, AsyncTask work is set to run inline on the calling thread, and ScreenDriver opens the
 * screen under test. Each test acts through the driver, mostly by choosing Track info from a row's
 * context menu, and reads the result from the latest dialog through text(). The rotation tests
 * swap in an executor that drops its work, so the lookup is still pending at the rotation. They
 * then restore inline running, show the dialog again and run the services.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Collections;

/**
 * The jobs of a PlaylistActivity screen, driven as a user would: its list, and "Track
 * info" on an asset, on a stream served from 127.0.0.1 and on the error paths. A test class runs
 * it for its screens with @RunWith(ParameterizedRobolectricTestRunner.class), a @Parameters
 * method that lists the screen classes, and a constructor that hands each to this one.
 */
public abstract class PlaylistActivityScreenTestBase {
    private final Class<? extends PlaylistActivity> screenClass;
    /**
     * A new server is created for each test on a port the system picks.
     */
    private HttpServer server;
    private ScreenDriver driver;

    protected PlaylistActivityScreenTestBase(Class<? extends PlaylistActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The numbers in this line reappear in the expected stream status (12 listeners with 9
            // unique, peak 40, maximum 100 and 128 kbps), and "Artist - Tune" is shown under the
            // title.
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Tune</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        // The lookups run at once, on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver = new ScreenDriver(screenClass);
    }

    @After
    public void tearDown() {
        driver.finish();
        server.stop(0);
        // DataSource.reset clears the file-descriptor transform that the asset tests install, so
        // the next test starts without it.
        DataSource.reset();
    }

    /**
     * Returns null when the TextView is not VISIBLE, so assertEquals(null, ...) checks that a
     * section is hidden. An id absent from the dialog throws instead of returning null.
     */
    private String text(int id) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** What dialog 2's title shows for a track its tags or its fallback fill: its title. */
    protected String titleShown(AudioItem item) {
        // A subclass can override this for a screen whose title line differs from the item's
        // title, and every title assertion below goes through it.
        return item.title;
    }

    /**
     * Returns the item of the row that was acted on, so assertions compare against the title and
     * description the list holds.
     */
    private AudioItem trackInfoOf(AudioItem.TrackType type) {
        int index = driver.indexOf(type);
        driver.chooseFromContextMenu(index, R.string.audio_context_menu_track_info);
        return driver.adapter().getItem(index);
    }

    @Test
    public void showsItsTitleAndTheTracksOfItsData() {
        // The expected texts come from resources named after the class, such as the string
        // Audio622883_activity_title and the array Audio622883_track_titles. A missing name gives
        // identifier 0, and then getString throws.
        Resources res = driver.screen.getResources();
        String name = screenClass.getSimpleName();
        String pkg = driver.screen.getPackageName();
        assertEquals(res.getString(res.getIdentifier(name + "_activity_title", "string", pkg)),
                driver.screen.getTitle().toString());
        String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", pkg));
        assertEquals(titles.length, driver.adapter().getItemCount());
        View row = driver.row(titles.length - 1);
        assertEquals(titles[titles.length - 1], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void theRowMenuOffersTrackInfoAlone() {
        // The URL row fills a bare ContextMenuBuilder through createContextMenu, and the menu must
        // then hold exactly one item, Track info.
        ContextMenuBuilder menu = new ContextMenuBuilder(driver.screen);
        driver.row(driver.indexOf(AudioItem.TrackType.URL)).createContextMenu(menu);
        assertEquals(1, menu.size());
        assertEquals(driver.screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle().toString());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // The shadow reads no file: every file descriptor stands for the asset and its tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Audio playlists");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sample sounds");

        AudioItem item = trackInfoOf(AudioItem.TrackType.ASSET);

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(titleShown(item), text(R.id.title_text));
        assertEquals("Audio playlists", text(R.id.artist_text));
        assertEquals("Sample sounds", text(R.id.album_text));
        assertEquals(null, text(R.id.shoutcast_text));
        assertEquals(item.description, text(R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheSameTextsAndPlaceAfterARotation() {
        // An artist of many lines, taller than the dialog
        String artist = String.join("\n", Collections.nCopies(40, "Audio playlists"));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        AudioItem item = trackInfoOf(AudioItem.TrackType.ASSET);
        ScrollView scroll = (ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
        // The assertion right after scrolling shows that the offset of 100 took effect, so the
        // later check tests that the offset survives the rotation.
        scroll.scrollTo(0, 100);
        assertEquals(100, scroll.getScrollY());

        driver.rotate();
        // Android shows the dialog again, prepared as at its first showing
        driver.screen.showDialog(2);
        driver.runServices();

        assertEquals(titleShown(item), text(R.id.title_text));
        assertEquals(artist, text(R.id.artist_text));
        assertEquals(100, ((ScrollView) ShadowDialog.getLatestDialog().findViewById(R.id.scrollview)).getScrollY());
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatusAlsoWhenARotationComesDuringTheLookup() {
        driver.adapter().getItem(driver.indexOf(AudioItem.TrackType.STREAM)).url =
                "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        // The status page does not answer before the rotation
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        AudioItem item = trackInfoOf(AudioItem.TrackType.STREAM);
        // With the no-op executor the lookup never runs, so only the progress dialog is up when
        // the rotation comes.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver.rotate();
        driver.screen.showDialog(3);
        driver.runServices();

        // The expected texts are joined with the platform line separator, so the assertions hold
        // whether it is \n or \r\n.
        String eol = System.getProperty("line.separator");
        assertEquals(item.title + eol + eol + "Artist - Tune", text(R.id.title_text));
        assertEquals(String.join(eol, "Stream is on air", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(R.id.shoutcast_text));
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAlsoWhenARotationComesDuringTheLookup() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Audio playlists");
        // The tags are not read before the rotation
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        trackInfoOf(AudioItem.TrackType.ASSET);

        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver.rotate();
        // Android shows the dialog again before the playlist is listed again
        driver.screen.showDialog(3);
        driver.runServices();

        assertEquals("Audio playlists", text(R.id.artist_text));
    }

    @Test
    public void aTrackWithoutInfoShowsItsTitleAndWithoutATrackTheLookupToasts() {
        // No tags or file-descriptor transform are set in this test, so this asset has no tags to
        // show and the dialog falls back to the title and description.
        driver.adapter().getItem(driver.indexOf(AudioItem.TrackType.ASSET)).url = "missing.mp3";

        AudioItem item = trackInfoOf(AudioItem.TrackType.ASSET);

        assertEquals(titleShown(item), text(R.id.title_text));
        assertEquals(null, text(R.id.artist_text));
        assertEquals(item.description, text(R.id.description_text));

        // Showing dialog 3 straight from the screen, without going through a row's menu, ends in
        // the unable_to_get_track_info toast.
        ShadowDialog.getLatestDialog().dismiss();
        driver.screen.showDialog(3);
        driver.runServices();
        assertEquals(driver.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
