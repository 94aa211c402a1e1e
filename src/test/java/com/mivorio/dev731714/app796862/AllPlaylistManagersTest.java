/*
 * Runs the same three tests once for each screen's playlist manager class, found by listing the
 * main source folder. The manager, its static playlist setter and getter, and its static status
 * query are all reached by reflection, matched on signature rather than name. Each test registers
 * a receiver for that manager's five broadcasts under its own action prefix. It then runs the
 * IntentService on the test thread and idles the main looper, so the local broadcasts are
 * delivered before anything is asserted.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Every screen's playlist manager through EXPAND with save, then LOAD: the broadcasts, the
 * expanded tracks with the screen playlist's folder and modes, the player's playlist, the round
 * trip; a cancel before an expansion; and LOAD of a file that is not a playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AllPlaylistManagersTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> managers = new ArrayList<Object[]>();
        String dir = "src/main/java/com/mivorio/dev731714/app796862";
        // The folder is resolved against the working directory. The screen name is the part before
        // the first underscore, so "Audio316200_PlaylistManager.java" yields "Audio316200", which
        // setUp turns into the class name and the action prefix.
        for (String name : new File(dir).list()) {
            if (name.endsWith("_PlaylistManager.java"))
                managers.add(new Object[] {name.substring(0, name.indexOf('_'))});
        }
        return managers;
    }

    private final String screen;
    private final List<String> received = new ArrayList<String>();
    private Application app;
    private Class<?> cls;
    private String prefix;

    public AllPlaylistManagersTest(String screen) {
        this.screen = screen;
    }

    /**
     * Picks a method only by its static modifier, its exact return type and its exact parameter
     * list, so private accessors are found whatever they are called. setAccessible lets the test
     * invoke them. Without a match the test fails with an AssertionError naming the class.
     */
    private Method staticMethod(Class<?> cls, Class<?> returns, Class<?>... parameters) {
        for (Method m : cls.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && java.util.Arrays.equals(m.getParameterTypes(), parameters)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no static " + returns + " method in " + cls);
    }

    @SuppressWarnings("unchecked")
    private void handle(Class<?> cls, Intent intent) {
        // handleIntent runs onHandleIntent synchronously. The broadcasts it sends go through
        // LocalBroadcastManager, which delivers them from the main looper, so the idle below must
        // come before any check of received.
        Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cls = Class.forName(PlaylistManagerTest.APP + screen + "_PlaylistManager");
        // Every action and broadcast of a manager is named under this prefix, for example APP +
        // "Audio316200.PlaylistManager.broadcast.PLAYLIST_SAVED".
        prefix = PlaylistManagerTest.APP + screen + ".PlaylistManager.";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(prefix + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the last dotted segment is kept, so the action above is recorded as
                // "PLAYLIST_SAVED", the form the order checks compare against.
                received.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
    }

    @Test
    public void expandSaveAndLoad() throws Exception {
        // The void method taking a Playlist sets the manager's static playlist, and the
        // no-argument one returning a Playlist reads it back.
        Method set = staticMethod(cls, void.class, Playlist.class);
        Method get = staticMethod(cls, Playlist.class);

        Playlist screenPlaylist = PlaylistManagerTest.screenPlaylist(app);
        screenPlaylist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        set.invoke(null, screenPlaylist);
        // The player holds the screen's playlist as it was before the expansion
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        player.setPlaylist(screenPlaylist);
        // SAVE_AFTER_EXPANDING makes one EXPAND intent also write the result to the file that the
        // LOAD below reads.
        handle(cls, PlaylistManagerTest.withArrays(new Intent(prefix + "action.EXPAND", null, app, cls))
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", screen + ".json")
                .putExtra(PlaylistManagerTest.EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        Playlist expanded = (Playlist) get.invoke(null);
        assertEquals(4, expanded.size());
        assertEquals("Audio316200", expanded.id);
        assertEquals("Audio316200/playlist_4", expanded.folder);
        assertEquals(Playlist.LoadMode.AUTOMATIC, expanded.loadMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, expanded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);
        // The player, given the unexpanded playlist earlier, must now hold the four expanded
        // tracks.
        assertEquals(4, player.getPlaylist().size());

        // Clearing the static playlist first means the getter can only return what LOAD read from
        // the file. The LOAD broadcast is the third one received, after the two from the
        // expansion.
        set.invoke(null, (Playlist) null);
        handle(cls, new Intent(prefix + "action.LOAD", null, app, cls)
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", screen + ".json"));
        assertEquals("PLAYLIST_LOADED", received.get(2));
        assertTrue(expanded.matches(get.invoke(null)));
    }

    @Test
    public void aCancelBeforeTheExpansionIsReportedOnceAsCancelled() throws Exception {
        staticMethod(cls, void.class, Playlist.class).invoke(null, PlaylistManagerTest.screenPlaylist(app));
        @SuppressWarnings("unchecked")
        IntentService service = Robolectric.buildIntentService((Class<IntentService>) cls).create().get();
        // The cancel arrives through onStartCommand, while the EXPAND is handed straight to
        // onHandleIntent by reflection. This makes the cancel certain to be in place before the
        // expansion begins.
        service.onStartCommand(new Intent(prefix + "action.CANCEL", null, app, cls), 0, 1);
        Method onHandleIntent = cls.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, PlaylistManagerTest.withArrays(new Intent(prefix + "action.EXPAND", null, app, cls)));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[ERROR]", received.toString());
        // The static status query takes a ContextWrapper and, after a cancel, must report
        // CANCELLED_EXPANDING alongside the single ERROR broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, staticMethod(cls, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
    }

    @Test
    public void loadOfAFileThatIsNotAPlaylistEndsInErrorLoading() throws Exception {
        // Puts non-playlist text in the app's files folder under the name LOAD will read.
        Files.write(new File(app.getFilesDir(), screen + ".json").toPath(), "not a playlist".getBytes("UTF-8"));

        handle(cls, new Intent(prefix + "action.LOAD", null, app, cls)
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", screen + ".json"));

        assertEquals(PlaylistStatus.ERROR_LOADING, staticMethod(cls, PlaylistStatus.class, ContextWrapper.class).invoke(null, app));
    }
}
