package com.mivorio.dev731714.app796862;

import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The screens of issue 6, driven as a user would through the tests of ScreenTest.
 */
public class ScreensIssue6Test extends ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio622878.class}, {Audio622881.class}, {Audio622886.class}, {Audio622887.class}, {Audio622890.class}, {Audio622893.class}});
    }

    public ScreensIssue6Test(Class<? extends MivorioActivity> screenClass) {
        super(screenClass);
    }
}
