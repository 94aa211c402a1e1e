/*
 * Drives AudioService through the same intents its notification buttons send, using the service
 * instance that its binder holds. Every STATE_CHANGED or ERROR broadcast is recorded as its STATE
 * extra, or as its ERROR_MESSAGE when there is no STATE, so a play reads "[Preparing, Playing]".
 * send() starts one command and idles the main looper. endTrack() moves the clock forward by one
 * track length so exactly one track completes.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FOLDER = "Audio316200/playlist_4";
    private static final String STREAM = "http://127.0.0.1:9/live";

    private ServiceController<AudioService> controller;
    private AudioService service;
    private final List<String> received = new ArrayList<String>();

    @Before
    public void setUp() {
        // Every data source is a track of 1 s that is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        // onBind returns a ServiceBinder, and the service is read from its reference so the test
        // calls the same object the intents reach.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent())).serviceRef.get();

        IntentFilter filter = new IntentFilter("com.mivorio.dev731714.app796862.broadcast.STATE_CHANGED");
        filter.addAction("com.mivorio.dev731714.app796862.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.hasExtra("com.mivorio.dev731714.app796862.extra.STATE")
                        ? intent.getStringExtra("com.mivorio.dev731714.app796862.extra.STATE")
                        : intent.getStringExtra("com.mivorio.dev731714.app796862.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Builds a two-track list: "One" is the asset tone.mp3, and "Two" has the given URL and type.
     * Both have empty descriptions and sit in FOLDER.
     */
    private static Playlist playlist(String secondUrl, AudioItem.TrackType secondType) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("com.mivorio.dev731714.app796862.Audio316200", "Tones");
        expander.folder = FOLDER;
        return expander.addTracks(new String[] {"tone.mp3", secondUrl}, new String[] {"One", "Two"},
                new String[] {"", ""}, new String[] {"asset", secondType.name()}).build();
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, service, AudioService.class);
        // A trackIndex below zero leaves out the TRACK_INDEX extra, which the pause, next,
        // previous and stop actions are sent without.
        if (trackIndex >= 0) {
            intent.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", trackIndex);
        }
        controller.withIntent(intent).startCommand(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endTrack() {
        // 1000 ms matches the duration every source is given in setUp, so the current track
        // reaches its end once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playPauseResumeAndNextWithTheNotificationsControls() {
        service.setPlaylist(playlist("tone.mp3", AudioItem.TrackType.ASSET));

        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("[Preparing, Playing]", received.toString());
        assertEquals("One", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification.contentIntent);
        // The notification carries four actions, and the second must fire the service's pause
        // action.
        assertEquals(4, notification.actions.length);
        assertEquals(service.getPauseAction(),
                shadowOf(notification.actions[1].actionIntent).getSavedIntent().getAction());

        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        // A play for index 0 while paused must leave the service playing again.
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());

        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void nextAndPreviousFollowTheShuffleAndRepeatModes() {
        Playlist list = playlist("tone.mp3", AudioItem.TrackType.ASSET);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(1);
        list.shuffle();
        service.setPlaylist(list);

        // Play starts at "Two", the track set as current before shuffling. With only two tracks,
        // the next one is "One".
        send(service.getPlayAction(), 1);
        send(service.getNextAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        // past the end of the shuffled order only ALL_TRACKS goes on
        send(service.getNextAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals("Two", service.getCurrentItem().title);
        send(service.getPreviousAction(), -1);
        assertEquals("One", service.getCurrentItem().title);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        service.setPlaylist(playlist("tone.mp3", AudioItem.TrackType.ASSET));
        send(service.getPlayAction(), 1);

        // With ONE_TRACK the end of "Two" replays "Two". With ALL_TRACKS, the end of the last
        // track wraps to "One". With OFF, "One" ends into "Two", and the end of "Two" stops
        // playback.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        endTrack();
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        endTrack();
        assertEquals("One", service.getCurrentItem().title);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        endTrack();
        assertEquals("Two", service.getCurrentItem().title);
        endTrack();
        assertTrue(service.isStopped());
    }

    @Test
    public void aStreamThatFailsStopsWithAnError() {
        // The shadow player throws this IOException when the stream URL is set as a data source,
        // so no connection is made.
        ShadowMediaPlayer.addException(DataSource.toDataSource(STREAM), new IOException("refused"));
        service.setPlaylist(playlist(STREAM, AudioItem.TrackType.STREAM));

        send(service.getPlayAction(), 1);
        assertTrue(service.isStopped());
        // A failed play must end with a "Stopped" state, followed by an error message built from
        // the string resource with the track's title, here "Two".
        assertEquals("Stopped", received.get(received.size() - 2));
        assertEquals(service.getString(R.string.unable_to_play_track, "Two"), received.get(received.size() - 1));
    }

    @Test
    public void aPlayForAPlaylistNotHeldStartsWhenItsManagerLoadsIt() {
        Playlist list = playlist("tone.mp3", AudioItem.TrackType.ASSET);
        Intent play = new Intent(service.getPlayAction(), null, service, AudioService.class);
        play.putExtra("com.mivorio.dev731714.app796862.extra.TRACK_INDEX", 1);
        // The service does not hold a playlist with this id, so the play must wait and leave it
        // stopped.
        play.putExtra("com.mivorio.dev731714.app796862.extra.PLAYLIST_ID", list.id);
        controller.withIntent(play).startCommand(0, 0);
        assertTrue(service.isStopped());

        // Once the list is handed over as loaded, the pending play must start index 1 of that list
        // on the next idle.
        AudioService.onPlaylistLoaded(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list, service.getPlaylist());
        assertEquals("Two", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}
