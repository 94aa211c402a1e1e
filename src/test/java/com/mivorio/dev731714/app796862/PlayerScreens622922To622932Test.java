/*
 * Runs every test inherited from ScreenTest once for each of four screens, Audio622922,
 * Audio622929, Audio622930 and Audio622932, and adds no tests of its own.
 */
package com.mivorio.dev731714.app796862;

import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * Screens Audio622922 to Audio622932, driven through ScreenTest's jobs as a user would.
 */
public class PlayerScreens622922To622932Test extends ScreenTest {
    /**
     * The {0} pattern labels each run with its screen class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622922.class}, {Audio622929.class}, {Audio622930.class}, {Audio622932.class}});
    }

    public PlayerScreens622922To622932Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }
}
