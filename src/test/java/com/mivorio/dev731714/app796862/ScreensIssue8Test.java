package com.mivorio.dev731714.app796862;

import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The screens of issue 8, driven through ScreenTest's jobs as a user would.
 */
public class ScreensIssue8Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622916.class}});
    }

    public ScreensIssue8Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }
}
