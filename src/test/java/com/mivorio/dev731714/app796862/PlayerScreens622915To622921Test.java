package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Screens Audio622915 to Audio622921, driven through ScreenTest's jobs as a user would; where a
 * screen's own code does a job otherwise, the test here checks what that code does.
 */
public class PlayerScreens622915To622921Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622915.class}, {Audio622916.class}, {Audio622917.class},
                {Audio622919.class}, {Audio622920.class}, {Audio622921.class}});
    }

    public PlayerScreens622915To622921Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }

    // Unlike Audio316200, these screens play their first track when they start afresh
    @Test
    public void aFreshStartPlaysTheFirstTrack() {
        assertTrue(driver.audioService.isPlaying());
        assertEquals(driver.adapter().getItem(0).title, driver.audioService.getCurrentItem().title);
    }

    // A stream server without a status page: the dialog shows the track alone, without the stream
    // section
    @Test
    public void trackInfoOfAStreamWithoutStatusPageShowsTheTrackAlone() throws IOException {
        HttpServer noStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noStatus.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        noStatus.start();
        try {
            int stream = driver.indexOf(AudioItem.TrackType.STREAM);
            driver.adapter().getItem(stream).url =
                    "http://127.0.0.1:" + noStatus.getAddress().getPort() + "/;stream.mp3";

            driver.chooseFromContextMenu(stream, R.string.audio_context_menu_track_info);

            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            View view = dialog.getWindow().getDecorView();
            assertEquals(driver.adapter().getItem(stream).title, text(view, R.id.title_text));
            assertEquals(View.GONE, view.findViewById(R.id.shoutcast_text).getVisibility());
        } finally {
            noStatus.stop(0);
        }
    }
}
