/*
 * Checks Playlist shuffling, the expansion of list-file entries into their tracks, and cancelling
 * that expansion from another thread. Each test builds its playlist through
 * PlaylistBuilder.addTracks, which takes parallel arrays of URIs, titles, descriptions and types,
 * and reads the result back by index or URI. The cancel test runs a one-connection HTTP server on
 * the loopback address that holds back the rest of its list until the builder has been cancelled.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mibeno.inc.burung.puyuh.fighter.Playlist.AdvanceReason;
import java.io.File;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Names the tracks t0.mp3 to t(n-1).mp3 and passes them as both URIs and titles, so two calls
     * with the same n give playlists in the same order, which the shuffle test compares against.
     */
    private static Playlist tracks(int n) {
        String[] files = new String[n];
        for (int i = 0; i < n; i++) {
            files[i] = "t" + i + ".mp3";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("list", "List");
        return builder.addTracks(files, files, new String[0], new String[0]).build();
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndPlaysEveryTrackOnce() {
        Playlist p = tracks(20);
        Playlist q = tracks(20);
        assertTrue(p.hasSameOrder(q));
        // Track 7 is made current before shuffling; the test expects shuffle to keep it current
        // while reordering the rest, and q stays as the unshuffled reference.
        p.setCurrentIndex(7);
        p.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        p.shuffle();
        assertEquals(7, p.getCurrentIndex());
        assertFalse(p.hasSameOrder(q));
        Set<Integer> played = new HashSet<>();
        // The loop ends when next returns false; every index it reaches must be new, and since 7
        // was already playing it should reach the other 19 tracks once each.
        while (p.next(AdvanceReason.MANUAL)) {
            assertTrue(played.add(p.getCurrentIndex()));
        }
        assertEquals(19, played.size());
        assertFalse(played.contains(7));
    }

    @Test
    public void expansionReadsTheListsEntries() throws Exception {
        File list = File.createTempFile("list", ".m3u");
        // The list holds a 120-second entry with the relative path one.mp3 and an entry of
        // duration -1 pointing at a URL, which the test expects to be typed as a live stream.
        Files.write(list.toPath(), "#EXTM3U\n#EXTINF:120,One\none.mp3\n#EXTINF:-1,Radio\nhttp://127.0.0.1/live\n".getBytes("UTF-8"));
        Playlist p = new Playlist.PlaylistBuilder("id", "n").addTracks(new String[] {"x.mp3", list.toURI().toString()},
                new String[] {"X", "L"}, new String[] {"dx", "dl"}, new String[] {"file", "playlist"}).build();
        // x.mp3 stays at index 0 and the list entry is replaced by its two entries, giving x.mp3,
        // one.mp3 and the radio URL, so 3 in all.
        assertEquals(3, p.size());
        assertEquals(list.getParentFile().toURI() + "one.mp3", p.getItemUri(1));
        assertEquals("One", p.getItem(1).title);
        assertFalse(p.getItem(1).type.isLiveStream());
        assertEquals("Radio", p.getItem(2).title);
        // The radio entry takes its title from its EXTINF line but its description from the list
        // item that held it.
        assertEquals("dl", p.getItem(2).description);
        assertTrue(p.getItem(2).type.isLiveStream());

        // A list URI with -gone.m3u appended names no file, so the whole build is expected to
        // return null.
        assertNull("an unreadable list fails the expansion", new Playlist.PlaylistBuilder("id", "n")
                .addTracks(new String[] {list.toURI() + "-gone.m3u"}, new String[0], new String[0], new String[0]).build());
    }

    @Test
    public void cancelFromAnotherThreadStopsTheExpansion() throws Exception {
        // Port 0 picks a free port, and the backlog of 1 fits the single connection the test
        // makes.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final CountDownLatch cancelled = new CountDownLatch(1);
        new Thread(() -> {
            try (Socket s = server.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
                // Reads the request headers up to the blank line before answering, so the reply is
                // not sent ahead of the request.
                for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine()) { }
                OutputStream out = s.getOutputStream();
                // Only first.mp3 goes out now; the other entries are written after the latch
                // opens, that is after cancel, so the builder can see them only if it keeps
                // reading after being cancelled.
                out.write("HTTP/1.0 200 OK\r\n\r\nfirst.mp3\n".getBytes("UTF-8"));
                out.flush();
                cancelled.await();
                out.write("second.mp3\nthird.mp3\n".getBytes("UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "n");
        Thread worker = new Thread(() -> builder.addTracks(new String[] {"http://127.0.0.1:" + server.getLocalPort() + "/l.m3u", "after.mp3"},
                new String[0], new String[0], new String[] {"playlist", "file"}));
        worker.start();
        // The pause gives the worker time to connect and read the first entry; the assertions
        // below check only the later entries, so they do not rest on this timing.
        Thread.sleep(300);
        builder.cancel();
        // Opening the latch after cancel lets the server finish and close, so the worker can
        // return; the 5-second join keeps a stuck worker from hanging the test.
        cancelled.countDown();
        worker.join(5000);
        server.close();
        assertTrue(builder.isCancelled());
        Playlist p = builder.build();
        // Neither an entry sent after cancel nor after.mp3, which came after the list in the
        // arrays, may appear in the playlist.
        assertEquals(-1, p.indexOfUri("http://127.0.0.1:" + server.getLocalPort() + "/third.mp3"));
        assertEquals(-1, p.indexOfUri("after.mp3"));
    }
}
