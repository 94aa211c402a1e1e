/*
 * Runs ScreenTest's inherited tests for six screens, Audio622898 to Audio622913, and adds two
 * failure cases for track info: a stream whose local server answers 404, and an asset whose tag
 * reading throws. Both cases go through trackInfo, which chooses Track info on the row
 * driver.indexOf finds for a track type and hands back the latest dialog. The assertions branch on
 * the screen class, because Audio622905 and Audio622908 end differently from the rest.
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Screens Audio622898 to Audio622913, driven through ScreenTest's jobs, and the failure paths of
 * their track-info lookups, where each screen goes its own way.
 */
public class PlayerScreens622898To622913Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622898.class}, {Audio622903.class}, {Audio622904.class},
                {Audio622905.class}, {Audio622908.class}, {Audio622913.class}});
    }

    public PlayerScreens622898To622913Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }

    /**
     * Returns whichever dialog was shown last, which may be a progress dialog rather than the
     * track dialog when the lookup fails.
     */
    private Dialog trackInfo(AudioItem.TrackType type) {
        driver.chooseFromContextMenu(driver.indexOf(type), R.string.audio_context_menu_track_info);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aStreamWhoseStatusPageFailsShowsItsTitleAloneAndOnly622905SkipsItNextTime() throws Exception {
        // Counts every request that reaches the failing server over both lookups.
        AtomicInteger asked = new AtomicInteger();
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        failing.start();
        AudioItem item = driver.adapter().getItem(driver.indexOf(AudioItem.TrackType.STREAM));
        item.url = "http://127.0.0.1:" + failing.getAddress().getPort() + "/;stream.mp3";
        try {
            View dialog = trackInfo(AudioItem.TrackType.STREAM).getWindow().getDecorView();
            assertEquals(item.title, text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

            // This is a second lookup of the same stream. Audio622905 does not ask the server
            // again, so the count stays at 1, while every other screen asks again and the count
            // reaches 2.
            trackInfo(AudioItem.TrackType.STREAM);
            assertEquals(screenClass == Audio622905.class ? 1 : 2, asked.get());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void anAssetWhoseTagsCannotBeReadShowsItsTitleAloneOrWhatTheScreenSays() {
        // Every file descriptor maps to the data source "asset", and that source is set to throw
        // IllegalArgumentException, so the tag read fails for whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset"), new IllegalArgumentException());
        AudioItem item = driver.adapter().getItem(driver.indexOf(AudioItem.TrackType.ASSET));

        Dialog dialog = trackInfo(AudioItem.TrackType.ASSET);
        if (screenClass == Audio622905.class) {
            // Only the progress dialog came, and it is gone
            assertNull(dialog.findViewById(R.id.title_text));
            return;
        }
        View view = dialog.getWindow().getDecorView();
        assertEquals(item.title, text(view, R.id.title_text));
        assertEquals(View.GONE, view.findViewById(R.id.artist_text).getVisibility());
        // Audio622908 fills the stream section with the track_info_not_available text, while the
        // other screens show the row's description instead.
        if (screenClass == Audio622908.class) {
            assertEquals(driver.screen.getString(R.string.track_info_not_available), text(view, R.id.shoutcast_text));
        } else {
            assertEquals(item.description, text(view, R.id.description_text));
        }
    }
}
