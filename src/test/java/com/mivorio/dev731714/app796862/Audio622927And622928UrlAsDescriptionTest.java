package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.List;

/**
 * Audio622927's and Audio622928's tag callbacks put the track's URL where the others put its
 * description, and leave the description out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Audio622927And622928UrlAsDescriptionTest {
    private final Class<? extends PlaylistActivity> screenClass;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622927.class}, {Audio622928.class}});
    }

    public Audio622927And622928UrlAsDescriptionTest(Class<? extends PlaylistActivity> screenClass) {
        this.screenClass = screenClass;
    }

    @Test
    public void trackInfoShowsTheTracksUrlInPlaceOfItsDescription() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ScreenDriver driver = new ScreenDriver(screenClass);
        int index = driver.indexOf(AudioItem.TrackType.URL);

        driver.chooseFromContextMenu(index, R.string.audio_context_menu_track_info);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        TextView description = (TextView) dialog.findViewById(R.id.description_text);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertEquals(driver.adapter().getItem(index).url, description.getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        driver.finish();
    }
}
