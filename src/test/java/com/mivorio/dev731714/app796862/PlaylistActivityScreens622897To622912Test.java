/*
 * Runs every test of PlaylistActivityScreenTestBase once for each of the seven screens listed in
 * screens(), Audio622897 to Audio622912, and names each run after its screen class.
 */
package com.mivorio.dev731714.app796862;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistActivityScreens622897To622912Test extends PlaylistActivityScreenTestBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622897.class}, {Audio622899.class}, {Audio622902.class}, {Audio622906.class}, {Audio622907.class}, {Audio622910.class}, {Audio622912.class}});
    }

    public PlaylistActivityScreens622897To622912Test(Class<? extends PlaylistActivity> screenClass) {
        super(screenClass);
    }
}
