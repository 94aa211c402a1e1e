/*
 * Runs every test of PlaylistActivityScreenTestBase once for each of the seven screens listed in
 * screens(), Audio622914 to Audio622931, and names each run after its screen class.
 */
package com.mivorio.dev731714.app796862;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistActivityScreens622914To622931Test extends PlaylistActivityScreenTestBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622914.class}, {Audio622918.class}, {Audio622925.class}, {Audio622926.class}, {Audio622927.class}, {Audio622928.class}, {Audio622931.class}});
    }

    public PlaylistActivityScreens622914To622931Test(Class<? extends PlaylistActivity> screenClass) {
        super(screenClass);
    }
}
