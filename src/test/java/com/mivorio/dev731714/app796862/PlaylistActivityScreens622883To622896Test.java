/*
 * Runs every test of PlaylistActivityScreenTestBase once for each of the eight screens listed in
 * screens(), Audio622883 to Audio622896. The {0} name pattern labels each run with its screen's
 * class.
 */
package com.mivorio.dev731714.app796862;

import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistActivityScreens622883To622896Test extends PlaylistActivityScreenTestBase {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622883.class}, {Audio622888.class}, {Audio622889.class},
                {Audio622891.class}, {Audio622892.class}, {Audio622894.class}, {Audio622895.class},
                {Audio622896.class}});
    }

    public PlaylistActivityScreens622883To622896Test(Class<? extends PlaylistActivity> screenClass) {
        super(screenClass);
    }
}
