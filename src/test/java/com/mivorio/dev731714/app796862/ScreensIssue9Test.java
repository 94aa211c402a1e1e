package com.mivorio.dev731714.app796862;

import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The screens of issue 9, driven through ScreenTest's jobs as a user would.
 */
public class ScreensIssue9Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622922.class}, {Audio622929.class}, {Audio622930.class}, {Audio622932.class}});
    }

    public ScreensIssue9Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }
}
