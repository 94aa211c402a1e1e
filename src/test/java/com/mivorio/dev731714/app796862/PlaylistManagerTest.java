/*
 * Sends requests to Audio316200_PlaylistManager as intents and checks the broadcasts it answers
 * with through LocalBroadcastManager. setUp registers one receiver for the five broadcast actions,
 * which collects every intent into received, and clears the manager's current playlist. handle
 * runs a single request on a newly created service. Tests read the last broadcast's action suffix
 * and STATUS extra through last and lastStatus.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** One manager's jobs through its intents: Audio316200_PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    static final String APP = "com.mivorio.dev731714.app796862.";
    static final String EXTRA = APP + "PlaylistManager.extra.";
    static final String ACTION = APP + "Audio316200.PlaylistManager.action.";
    static final String BROADCAST = APP + "Audio316200.PlaylistManager.broadcast.";

    private Application app;
    private final List<Intent> received = new ArrayList<Intent>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // An IntentFilter rejects an intent carrying a category the filter lacks, so adding the
        // default category lets broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "ERROR", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"})
            filter.addAction(BROADCAST + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The current playlist is set through a static call, so it is cleared before each test to
        // keep one test's playlist out of the next.
        Audio316200_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Runs one request the way the service's worker thread does, then delivers the broadcasts. */
    private void handle(Intent intent) {
        // LocalBroadcastManager delivers through the main looper, so received fills only once the
        // looper is idled.
        Robolectric.buildIntentService(Audio316200_PlaylistManager.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent intent(String action, String filename) {
        return new Intent(ACTION + action, null, app, Audio316200_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /** The framework's email address types stand in for the four parallel data arrays. */
    static Intent withArrays(Intent intent) {
        // All four resource-id extras name the same array, so the four arrays the manager reads
        // are of equal length.
        int res = android.R.array.emailAddressTypes;
        return intent.putExtra(EXTRA + "FILES_RES_ID", res).putExtra(EXTRA + "TITLES_RES_ID", res)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", res).putExtra(EXTRA + "TRACK_TYPES_RES_ID", res);
    }

    /**
     * Builds a playlist from the folder Audio316200/playlist_4 with automatic loading and
     * all-tracks repeat, for the requests that need a current playlist, such as SAVE.
     */
    static Playlist screenPlaylist(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.folder = "Audio316200/playlist_4";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.id = "Audio316200";
        return expander.build();
    }

    private String last() {
        // Strips the broadcast prefix, so a PLAYLIST_LOADED broadcast's action becomes
        // "PLAYLIST_LOADED". It throws IndexOutOfBoundsException when nothing has been received.
        return received.get(received.size() - 1).getAction().substring(BROADCAST.length());
    }

    private String lastStatus() {
        return received.get(received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadTellsAMissingFileFromAStaleOne() {
        handle(intent("LOAD", "none.json"));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("NOT_FOUND", lastStatus());

        Audio316200_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
        handle(intent("SAVE", "old.json"));
        // Moves the saved file's time back 25 hours (25 × 3600 × 1000 = 90,000,000 ms), which a
        // LOAD without a max-age extra reports as STALE.
        assertTrue(new File(app.getFilesDir(), "old.json").setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L));
        handle(intent("LOAD", "old.json"));
        assertEquals("PLAYLIST_NOT_LOADED", last());
        assertEquals("STALE", lastStatus());
        // Max age 0 skips the check.
        handle(intent("LOAD", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("PLAYLIST_LOADED", last());
    }

    @Test
    public void requestsWithoutPlaylistOrFileNameFail() {
        // None of these requests has what it needs: EXPAND and SAVE run with no current playlist,
        // and LOAD runs with an empty file name. Each answers with its own error status, and
        // getStatus then reports the last one.
        handle(withArrays(intent("EXPAND", "x.json")));
        assertEquals("ERROR", last());
        assertEquals("ERROR_EXPANDING", lastStatus());
        handle(intent("SAVE", "x.json"));
        assertEquals("ERROR_SAVING", lastStatus());
        handle(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(PlaylistStatus.ERROR_LOADING, Audio316200_PlaylistManager.getStatus(app));
    }

    @Test
    public void cancelStopsTheRequestsThatFollowInTheSameService() {
        Audio316200_PlaylistManager.setCurrentPlaylist(screenPlaylist(app));
        handle(intent("SAVE", "c.json"));
        // This second service handles no intent at creation, so the cancel reaches it through
        // onStartCommand, and the next two requests go straight to onHandleIntent on the same
        // instance.
        Audio316200_PlaylistManager service = Robolectric.buildIntentService(Audio316200_PlaylistManager.class).create().get();
        service.onStartCommand(new Intent(ACTION + "CANCEL", null, app, Audio316200_PlaylistManager.class), 0, 1);
        service.onHandleIntent(intent("LOAD", "c.json"));
        service.onHandleIntent(withArrays(intent("EXPAND", "c.json")));
        shadowOf(Looper.getMainLooper()).idle();
        // The list starts from index 1 to skip the broadcast of the earlier SAVE, which leaves
        // only the two answers that come after the cancel.
        List<String> statuses = new ArrayList<String>();
        for (Intent i : received.subList(1, received.size()))
            statuses.add(i.getAction().substring(BROADCAST.length()) + " " + i.getStringExtra(EXTRA + "STATUS"));
        assertEquals("[ERROR CANCELLED_LOADING, ERROR CANCELLED_EXPANDING]", statuses.toString());
    }
}
