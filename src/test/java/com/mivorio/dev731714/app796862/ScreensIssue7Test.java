package com.mivorio.dev731714.app796862;

import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The screens of issue 7, each driven through ScreenTest's jobs.
 */
public class ScreensIssue7Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622898.class}, {Audio622903.class}, {Audio622904.class}, {Audio622905.class}, {Audio622908.class}, {Audio622913.class}});
    }

    public ScreensIssue7Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }
}
