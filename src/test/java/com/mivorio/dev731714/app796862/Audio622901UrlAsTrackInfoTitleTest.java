package com.mivorio.dev731714.app796862;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Audio622901's tag callback and fallback show the track's url as dialog 2's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio622901UrlAsTrackInfoTitleTest extends PlaylistActivityScreenTestBase {
    public Audio622901UrlAsTrackInfoTitleTest() {
        super(Audio622901.class);
    }

    @Override
    protected String titleShown(AudioItem item) {
        return item.url;
    }
}
