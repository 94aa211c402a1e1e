package com.mivorio.dev731714.app796862;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the screen named by -Dscreen (e.g. Audio316200) under Robolectric and prints its title
 * and tracks, with the remote playlist of its data served from 127.0.0.1:
 * mvn -q test -Dtest=Launch -Dscreen=Audio316200 -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String name = System.getProperty("screen", "Audio316200");
        HttpServer server = ScreenDriver.startServer(() -> ScreenDriver.REMOTE_PLAYLIST);
        ScreenDriver driver = new ScreenDriver(
                Class.forName("com.mivorio.dev731714.app796862." + name).asSubclass(MivorioActivity.class));
        ScreenDriver.stopServer(server);
        System.out.println(driver.screen.getTitle());
        PlaylistAdapter adapter = driver.adapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println((i + 1) + ". " + item.title + " - " + item.description
                    + " [" + item.trackType.name().toLowerCase() + ": " + item.url + "]");
        }
    }
}
