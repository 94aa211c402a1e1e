/*
 * Builds the app-wide Glide instance under Robolectric, reads its private decodeFormat field by
 * reflection and checks that it is PREFER_ARGB_8888.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideIsBuiltWithTheModulesDecodeFormat() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDeclaredField throws NoSuchFieldException when Glide has no field of exactly this
        // name, which fails the test.
        java.lang.reflect.Field field = Glide.class.getDeclaredField("decodeFormat");
        field.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
    }
}
