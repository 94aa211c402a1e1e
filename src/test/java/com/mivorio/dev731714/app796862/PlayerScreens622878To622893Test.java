/*
 * Runs the tests inherited from ScreenTest once for each of six screens, Audio622878 to
 * Audio622893, and adds one test of what each screen does when the stream's server answers with an
 * error. The failing server is a throwaway local one. The test points the stream row's URL at it
 * before asking for track info, so every request the lookup makes gets a 404.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

/**
 * Screens Audio622878 to Audio622893, driven as a user would through the tests of ScreenTest,
 * and the error path of their stream lookups.
 */
public class PlayerScreens622878To622893Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622878.class}, {Audio622881.class}, {Audio622886.class}, {Audio622887.class}, {Audio622890.class}, {Audio622893.class}});
    }

    public PlayerScreens622878To622893Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsTitleAloneOr622886SaysSo() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every path with 404, and
        // the length -1 means no body is sent.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        int stream = driver.indexOf(AudioItem.TrackType.STREAM);
        AudioItem item = driver.adapter().getItem(stream);
        item.url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/;stream.mp3";
        // The try/finally stops the server even when the menu step throws, so the port is released
        // before the next screen runs.
        try {
            driver.chooseFromContextMenu(stream, R.string.audio_context_menu_track_info);
        } finally {
            failing.stop(0);
        }

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Audio622886 reports the failure with a toast, while the other screens open the track
        // dialog with only the row's title and the stream section hidden.
        if (screenClass == Audio622886.class) {
            assertEquals(driver.screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            // No track info dialog came after the progress dialog
            assertNull(dialog.findViewById(R.id.title_text));
        } else {
            assertEquals(item.title, text(dialog.getWindow().getDecorView(), R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        }
    }
}
