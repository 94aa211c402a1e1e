/*
 * Runs each screen listed in screens() through user actions under Robolectric. setUp starts a
 * local HTTP server that serves the remote playlist, a stream status page and a small download,
 * makes AsyncTask work run inline, marks external storage as mounted and only then builds a
 * ScreenDriver, which starts the screen and its services. Each test clicks views, menu items or
 * context menu entries, then calls runServices so that started service intents and main looper
 * work are done before it checks the adapter, the AudioService, toasts, dialogs or started
 * activities. tearDown finishes the driver before it stops the server and resets DataSource.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Drives each screen as a user would. A screen joins by adding its class to screens().
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each inner array holds the single constructor argument, and the run is named after it
        // through "{0}"; the list holds one screen class at present.
        return Arrays.asList(new Object[][] {{Audio316200.class}});
    }

    /**
     * Eight bytes served as the download body; the download test compares only their count with
     * the cached file's length.
     */
    private static final byte[] CHIME = {1, 2, 3, 4, 5, 6, 7, 8};

    final Class<? extends MivorioActivity> screenClass;
    /**
     * Bound to port 0, so each test gets a free port that serverUrl reads back.
     */
    private HttpServer server;
    /** What the server gives for the data's remote playlist. */
    private String remotePlaylist = ScreenDriver.REMOTE_PLAYLIST;
    /**
     * Replaced by a fresh driver in the modes test, so tests read it through the field rather than
     * keeping a copy.
     */
    ScreenDriver driver;

    public ScreenTest(Class<? extends MivorioActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() throws Exception {
        // The supplier reads the field on each request, so a test that changes remotePlaylist
        // before a refresh is served the new text.
        server = ScreenDriver.startServer(() -> remotePlaylist);
        // The status page read from a stream's host: the stream track test points a track at
        // serverUrl("/;stream.mp3") and expects these numbers in its info dialog.
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Tune</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        // Served as audio/mpeg, so the download entry of the context menu has a body of known
        // length to store.
        server.createContext("/chime.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, CHIME.length);
            exchange.getResponseBody().write(CHIME);
            exchange.close();
        });
        // The lookups and file tasks run at once, on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Built last, because the constructor already creates the screen and runs its services,
        // which must see the inline executor and mounted storage.
        driver = new ScreenDriver(screenClass);
    }

    @After
    public void tearDown() {
        // The driver is finished first, while the server is still up; DataSource.reset drops the
        // file descriptor transform that the track info tests set.
        driver.finish();
        ScreenDriver.stopServer(server);
        DataSource.reset();
    }

    String serverUrl(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Resource names come from the screen's simple name, e.g. Audio316200 gives
     * Audio316200_activity_title and Audio316200_track_titles.
     */
    @Test
    public void showsItsTitleAndTheTracksOfItsData() {
        Resources res = driver.screen.getResources();
        String name = screenClass.getSimpleName();
        String pkg = driver.screen.getPackageName();
        assertEquals(res.getString(res.getIdentifier(name + "_activity_title", "string", pkg)),
                driver.screen.getTitle().toString());
        String[] titles = res.getStringArray(res.getIdentifier(name + "_track_titles", "array", pkg));
        // The remote playlist, last in the data, stands expanded into the one track it lists
        assertEquals(titles.length, driver.adapter().getItemCount());
        // The row before last is the last plain title; the last row is Bell, so the row count
        // equals the title count only if the playlist entry was replaced by its one track.
        assertEquals(titles[titles.length - 2], text(driver.row(titles.length - 2), R.id.row_title));
        assertEquals("Bell", text(driver.row(titles.length - 1), R.id.row_title));
    }

    @Test
    public void refreshExpandsTheRemotePlaylistAgainAndThereIsNoCurrentTrackToGoTo() {
        int count = driver.adapter().getItemCount();
        // The server reads this field on each request, so the refresh sees two tracks where setUp
        // saw one, and the list grows by exactly one.
        remotePlaylist = ScreenDriver.REMOTE_PLAYLIST + "#EXTINF:7,Gong\nhttp://audio.invalid/gong.mp3\n";
        assertTrue(shadowOf(driver.screen).getOptionsMenu().findItem(R.id.refresh).isVisible());
        shadowOf(driver.screen).clickMenuItem(R.id.refresh);
        // Without this the refresh's service intents and main looper work would not have run, and
        // the count would be unchanged.
        driver.runServices();
        assertEquals(count + 1, driver.adapter().getItemCount());
        assertEquals("Gong", text(driver.row(count), R.id.row_title));

        shadowOf(driver.screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(driver.screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClickedTrackPlaysAndPlayTurnsToPause() {
        int asset = driver.indexOf(AudioItem.TrackType.ASSET);
        driver.row(asset).performClick();
        // The click reaches AudioService through a started service intent, which runServices
        // delivers before playing is checked.
        driver.runServices();

        assertTrue(driver.audioService.isPlaying());
        assertEquals(driver.adapter().getItem(asset).title, driver.audioService.getCurrentItem().title);
        assertEquals(View.GONE, driver.screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, driver.row(asset).findViewById(R.id.row_indicator).getVisibility());

        driver.screen.findViewById(R.id.pause).performClick();
        driver.runServices();
        assertTrue(driver.audioService.isPaused());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.play).getVisibility());
    }

    /**
     * Each click is followed by runServices, since each control acts through the service only
     * after its intent is handled.
     */
    @Test
    public void theControlsResumeSkipSeekAndStop() {
        int asset = driver.indexOf(AudioItem.TrackType.ASSET);
        driver.row(asset).performClick();
        driver.runServices();
        driver.screen.findViewById(R.id.pause).performClick();
        driver.runServices();
        driver.screen.findViewById(R.id.play).performClick();
        driver.runServices();
        assertTrue(driver.audioService.isPlaying());

        driver.screen.findViewById(R.id.next).performClick();
        driver.runServices();
        // Next moves to the adapter's following row, here asset + 1, and prev returns to the
        // asset.
        assertEquals(driver.adapter().getItem(asset + 1).title, driver.audioService.getCurrentItem().title);
        driver.screen.findViewById(R.id.prev).performClick();
        driver.runServices();
        assertEquals(driver.adapter().getItem(asset).title, driver.audioService.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) driver.screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; 400 is expected back
        // unchanged from getPosition.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 400, true);
        driver.runServices();
        assertEquals(400, driver.audioService.getPosition());

        shadowOf(driver.screen).clickMenuItem(R.id.stop);
        driver.runServices();
        assertTrue(driver.audioService.isStopped());
    }

    @Test
    public void modesFromTheIndicatorsAndTheMenuAreKeptForTheNextStart() {
        // These three settings are checked against a brand new driver below, so they must outlive
        // the finished screen and AudioService.
        driver.screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(driver.screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        driver.screen.findViewById(R.id.indicator_repeat).performClick();
        // One click on the repeat indicator gives ONE_TRACK; the menu entry then sets ALL_TRACKS
        // directly.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.audioService.getRepeatMode());
        shadowOf(driver.screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());

        driver.finish();
        // The new driver creates a new AudioService; the modes match only if they were stored
        // outside the old instance.
        driver = new ScreenDriver(screenClass);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() {
        // The shadow reads no file: every file descriptor stands for the asset and its tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The shadow looks tags up by data source, and the transform maps every descriptor to
        // "asset", so tags added here are the ones the lookup finds.
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Audio playlists");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");

        driver.chooseFromContextMenu(driver.indexOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Audio playlists", text(dialog.getWindow().getDecorView(), R.id.artist_text));
        assertEquals("2026", text(dialog.getWindow().getDecorView(), R.id.year_text));
        // With no album tag and no stream status, those rows are hidden instead of shown empty.
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsAlsoWhenARotationComesDuringTheLookup() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Audio playlists");
        // The tags are not read before the rotation
        ShadowPausedAsyncTask.overrideExecutor(runnable -> { });
        driver.chooseFromContextMenu(driver.indexOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_track_info);

        // Inline execution is restored so the lookup started for the re-created screen runs at
        // once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        driver.rotate();
        // Android shows the dialog again before the playlist is listed again
        driver.screen.showDialog(3);
        // Delivers the services the re-created screen started; the dialog must then hold the
        // artist read after the rotation.
        driver.runServices();

        assertEquals("Audio playlists", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.artist_text));
    }

    @Test
    public void trackInfoOfAStreamShowsItsServersStatus() {
        int stream = driver.indexOf(AudioItem.TrackType.STREAM);
        // Points the stream track at the local server so its status page is /7.html there.
        driver.adapter().getItem(stream).url = serverUrl("/;stream.mp3");

        driver.chooseFromContextMenu(stream, R.string.audio_context_menu_track_info);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The dialog text joins its lines with the platform's line separator.
        String eol = System.getProperty("line.separator");
        // Title, a blank line, then the song title taken from the status page.
        assertEquals(driver.adapter().getItem(stream).title + eol + eol + "Artist - Tune", text(dialog, R.id.title_text));
        // Built from the page: 12 current and 9 unique listeners, 40 peak, 100 maximum and a
        // bitrate of 128.
        assertEquals(String.join(eol, "Stream is on air", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                "Maximum listeners: 100", "Bitrate: 128 kbps"), text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aTrackBecomesTheRingtoneOnceStorageMayBeWritten() {
        // The uri the ringtone should end at; registerOutputStream sends writes to it into copy,
        // so the copied bytes can be counted.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        shadowOf(driver.app.getContentResolver()).registerOutputStream(uri, copy);

        driver.chooseFromContextMenu(driver.indexOf(AudioItem.TrackType.ASSET), R.string.audio_context_menu_ringtone);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(driver.screen).getLastRequestedPermission().requestedPermissions[0]);
        // Until permission is granted nothing is copied and the default ringtone stays unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));

        // Answers the permission request as granted, the way the system would; runServices then
        // handles the started ringtone service.
        driver.screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        driver.runServices();
        assertEquals(uri, RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
        assertTrue(copy.size() > 0);
    }

    @Test
    public void aTrackIsSharedFromItsMenuAndTheCurrentOneFromTheActionBar() {
        int url = driver.indexOf(AudioItem.TrackType.URL);
        AudioItem item = driver.adapter().getItem(url);
        driver.chooseFromContextMenu(url, R.string.audio_context_menu_share);
        Intent shared = shadowOf(driver.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // The context menu share text holds the track title and its URL, separated by one space.
        assertEquals(driver.screen.getString(R.string.listening_to, item.title + " " + item.url),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(driver.screen).clickMenuItem(R.id.share);
        shared = shadowOf(driver.app).getNextStartedActivity();
        // The action bar share uses the first row's title alone.
        assertEquals(driver.screen.getString(R.string.listening_to, driver.adapter().getItem(0).title),
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aTrackIsDownloadedToTheCacheAndDeleted() {
        int url = driver.indexOf(AudioItem.TrackType.URL);
        String address = serverUrl("/chime.mp3");
        driver.adapter().getItem(url).url = address;
        // The cache file's path is derived from the address, so it is computed before the download
        // to check for the file afterwards.
        File file = new File(AudioCacheMap.EMPTY.getFilePath(address));

        driver.chooseFromContextMenu(url, R.string.audio_context_menu_download);
        assertTrue(file.exists());
        assertEquals(CHIME.length, file.length());

        driver.chooseFromContextMenu(url, R.string.audio_context_menu_delete_download);
        assertFalse(file.exists());
    }
}
