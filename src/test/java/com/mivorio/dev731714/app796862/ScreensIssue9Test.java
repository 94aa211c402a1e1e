package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of the screens of issue 9, driven as a user would: open, play, the menu's modes, track
 * info, ringtone, share, download and delete.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensIssue9Test {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // the screen, and whether its track info shows an asset's tags
        return Arrays.asList(new Object[][] {
                {"Audio622922", false},
                {"Audio622929", false},
        });
    }

    private final Class<? extends MivorioActivity> screenClass;
    private final boolean showsTags;
    private HttpServer server;
    private ScreenDriver driver;

    public ScreensIssue9Test(String screen, boolean showsTags) throws Exception {
        screenClass = Class.forName("com.mivorio.dev731714.app796862." + screen).asSubclass(MivorioActivity.class);
        this.showsTags = showsTags;
    }

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (exchange.getRequestURI().getPath().equals("/7.html") ?
                    "<html><body>12,1,40,100,9,128,Artist - Tune</body></html>" : "ID3 a chime").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver = new ScreenDriver(screenClass);
    }

    @After
    public void tearDown() {
        driver.controller.pause().stop().destroy();
        driver.audioService.onDestroy();
        server.stop(0);
    }

    /** Points the first track of the type at the test server and gives its index. */
    private int served(AudioItem.TrackType type, String path) {
        int index = driver.indexOf(type);
        driver.adapter().getItem(index).url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        return index;
    }

    private String text(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void opensWithItsTitleAndTracks() {
        String name = screenClass.getSimpleName();
        assertEquals(driver.screen.getString(driver.screen.getResources().getIdentifier(
                name + "_activity_title", "string", driver.screen.getPackageName())), driver.screen.getTitle());
        assertEquals(3, driver.adapter().getItemCount());
        assertEquals("Tone 440 Hz", ((TextView) driver.row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live stream from a radio server.",
                ((TextView) driver.row(2).findViewById(R.id.row_description)).getText().toString());
    }

    @Test
    public void aClickedTrackPlaysAndPlayTurnsToPause() {
        driver.row(0).performClick();
        driver.runServices();

        assertTrue(driver.audioService.isPlaying());
        assertEquals("Tone 440 Hz", driver.audioService.getCurrentItem().title);
        assertEquals(View.GONE, driver.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreRemembered() {
        shadowOf(driver.screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(driver.screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());

        ActivityController<? extends MivorioActivity> again = Robolectric.buildActivity(screenClass).setup();
        MenuBuilder menu = new MenuBuilder(again.get());
        again.get().getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        again.get().onPrepareOptionsMenu(menu);
        again.pause().stop().destroy();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAsset() throws Exception {
        // The shadow reads no file: every asset is told to hold these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Audio playlists");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        driver.chooseFromContextMenu(driver.indexOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);
        Dialog dialog = driver.waitForDialog();
        assertEquals("Tone 440 Hz", text(dialog, R.id.title_text));
        assertEquals("A short sine tone that comes with the app.", text(dialog, R.id.description_text));
        assertEquals(showsTags ? "Audio playlists" : null, text(dialog, R.id.artist_text));
        assertEquals(showsTags ? "2026" : null, text(dialog, R.id.year_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatus() throws Exception {
        driver.chooseFromContextMenu(served(AudioItem.TrackType.STREAM, "/;stream.mp3"),
                R.string.audio_context_menu_track_info);
        Dialog dialog = driver.waitForDialog();
        assertEquals("Test radio\n\nArtist - Tune", text(dialog, R.id.title_text));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.contains(driver.screen.getString(R.string.metadata_current_listeners, 12, 9)));
        assertTrue(status, status.contains(driver.screen.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void anAssetBecomesTheRingtone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        shadowOf(driver.app.getContentResolver()).registerOutputStream(uri, new ByteArrayOutputStream());

        driver.chooseFromContextMenu(driver.indexOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_ringtone);
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheTracksTitle() {
        driver.chooseFromContextMenu(0, R.string.audio_context_menu_share);
        Intent intent = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("Listening to Tone 440 Hz", intent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aDownloadedTrackIsCachedAndDeleted() {
        int index = served(AudioItem.TrackType.URL, "/chime.mp3");
        File file = new File(AudioCacheMap.EMPTY.getFilePath(driver.adapter().getItem(index).url));

        driver.chooseFromContextMenu(index, R.string.audio_context_menu_download);
        assertTrue(file.exists());
        driver.chooseFromContextMenu(index, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
    }
}
