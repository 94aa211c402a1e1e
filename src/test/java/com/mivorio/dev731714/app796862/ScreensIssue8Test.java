package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

/**
 * The screens of issue 8, driven through ScreenTest's jobs as a user would; where a screen's own
 * code does a job otherwise, the test here checks what that code does.
 */
public class ScreensIssue8Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622915.class}, {Audio622916.class}, {Audio622917.class},
                {Audio622919.class}, {Audio622920.class}, {Audio622921.class}});
    }

    public ScreensIssue8Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }

    // Audio622917, Audio622920 and Audio622921 read an asset's tags but show only its title and description
    @Test
    @Override
    public void trackInfoOfAnAssetShowsItsTags() {
        if (screenClass != Audio622917.class && screenClass != Audio622920.class
                && screenClass != Audio622921.class) {
            super.trackInfoOfAnAssetShowsItsTags();
            return;
        }
        int asset = driver.indexOf(AudioItem.TrackType.ASSET);
        driver.chooseFromContextMenu(asset, R.string.audio_context_menu_track_info);

        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(driver.adapter().getItem(asset).title, text(dialog, R.id.title_text));
        assertEquals(driver.adapter().getItem(asset).description, text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
    }
}
