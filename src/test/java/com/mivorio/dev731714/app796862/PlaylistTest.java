/*
 * Checks Playlist on its own: moving between tracks under each repeat mode, shuffling, comparing
 * playlists, and expanding m3u and pls rows into their tracks. playlist() builds all-asset test
 * lists, and serve() publishes playlist bodies from one local HTTP server per test.
 */
package com.mivorio.dev731714.app796862;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private HttpServer server;

    @After
    public void tearDown() {
        // Only tests that called serve have a server to stop.
        if (server != null)
            server.stop(0);
    }

    /**
     * Passes the same array as files, titles and descriptions, so size 3 gives three asset tracks,
     * t0.mp3 to t2.mp3.
     */
    private static Playlist playlist(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1", "One");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        return expander.addTracks(files, files, files, types).build();
    }

    /**
     * Starts the server on a free port at first use and adds one context per path, each answering
     * 200 with the given body. An empty body goes out with length 0, which HttpServer sends
     * chunked.
     */
    private String serve(String path, String body) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.start();
        }
        final byte[] bytes = body.getBytes("UTF-8");
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        // With repeat OFF the list stops at both ends: previous fails at 0, two advances reach 2,
        // and a third advance fails and leaves the index at 2.
        Playlist off = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        assertTrue(off.next(Playlist.AdvanceReason.AUTOMATIC));
        assertTrue(off.next(Playlist.AdvanceReason.MANUAL));
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());

        // ALL_TRACKS wraps both ways: previous from 0 goes to 2, and an automatic next from 2
        // returns to 0.
        Playlist all = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
        assertTrue(all.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());

        // ONE_TRACK repeats on an automatic advance and stays at 0, but a manual next still moves
        // to 1.
        Playlist one = playlist(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
        assertTrue(one.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(0, one.getCurrentIndex());
        assertTrue(one.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, one.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        // Starting from index 7 of 20, shuffling and then calling manual next until it fails must
        // visit 20 distinct indices, and previous still succeeds at the end.
        Playlist list = playlist(20, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(7);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffle();
        Set<Integer> played = new HashSet<Integer>();
        played.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.MANUAL))
            played.add(list.getCurrentIndex());
        assertEquals(20, played.size());
        assertTrue(list.previous());

        // Compared with the same 20 tracks in sequential order, the shuffled list differs in order
        // yet passes isSameAs and matches. A 19-track list fails matches, and a different folder
        // fails isSameAs.
        Playlist copy = playlist(20, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertFalse(list.hasSameOrder(copy));
        assertTrue(list.isSameAs(copy));
        assertTrue(list.matches(copy));
        assertFalse(list.matches(playlist(19, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
        copy.folder = "other";
        assertFalse(list.isSameAs(copy));
    }

    @Test
    public void remotePlaylistsAreExpandedIntoTheirTracks() throws Exception {
        // The m3u holds a live entry with length -1 and a relative 215-second entry. The pls lists
        // File2 before File1. Together with the asset this gives 1 + 2 + 2 = 5 tracks.
        String m3u = serve("/radio/list.m3u",
                "#EXTM3U\n#EXTINF:-1,Live one\nhttp://127.0.0.1:1/live\n#EXTINF:215,Song\nsong.mp3\n");
        String pls = serve("/show.pls",
                "[playlist]\nFile2=http://127.0.0.1:1/b.mp3\nLength2=60\nFile1=http://127.0.0.1:1/a\nNumberOfEntries=2\n");
        Playlist list = new Playlist.PlaylistExpander("Audio2", "Two").addTracks(
                new String[] {"a.mp3", m3u, pls},
                new String[] {"Asset", "Radio", "Show"},
                new String[] {"d0", "d1", "d2"},
                new String[] {"asset", "m3u", "pls"}).build();

        assertEquals(5, list.size());
        assertTrue(list.getItem(0).isAsset());
        assertEquals("Live one", list.getItem(1).title);
        assertTrue(list.getItem(1).trackType.isLiveStream());
        // The relative song.mp3 is resolved against the m3u's own URL, and the entry takes the
        // row's description, d1.
        assertEquals(m3u.replace("list.m3u", "song.mp3"), list.getItem(2).url);
        assertTrue(list.getItem(2).isDownloadable() && !list.getItem(2).trackType.isLiveStream());
        assertEquals("d1", list.getItem(2).description);
        // The pls entries come in number order, File1 first, with the row's title Show. File1,
        // which has no length, is a live stream, and File2, which has Length2=60, is a URL track.
        assertEquals("Show", list.getItem(3).title);
        assertEquals("http://127.0.0.1:1/a", list.getItem(3).url);
        assertTrue(list.getItem(3).trackType.isLiveStream());
        assertEquals(AudioItem.TrackType.URL, list.getItem(4).trackType);

        // The m3u URL here points at a path no context serves, so the server answers 404, and
        // build returns null.
        assertNull(new Playlist.PlaylistExpander("Audio2", "Two").addTracks(new String[] {serve("/gone", "").replace("gone", "missing.m3u")},
                new String[] {"t"}, new String[] {"d"}, new String[] {"m3u"}).build());
    }
}
