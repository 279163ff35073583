/*
 * Checks how track info reaches its listeners: MetadataFetchTask reads tags through
 * MediaMetadataRetriever, and StreamMetadataTask reads a Shoutcast status page or the ICY title
 * inside a stream. Both listeners append to calls in arrival order, so the tests check the
 * sequence of results as well as their content. run blocks until the task finishes and then idles
 * the main looper so results posted there are delivered. serve gives a test a local HttpServer,
 * and stopServer stops it after each test.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Track info as the screens fetch it: tags of URI tracks, Shoutcast figures, ICY titles. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Results in arrival order: an info object, a null info, or an error string.
     */
    private final List<Object> calls = new ArrayList<>();
    private HttpServer server;

    private final MetadataCallback callback = new MetadataCallback() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, String message) {
            calls.add("error " + url);
        }
    };

    private final StreamMetadataTask.TrackListener listener = new StreamMetadataTask.TrackListener() {
        @Override
        public void onShoutcastInfo(ShoutcastInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int errorCode) {
            calls.add("error " + url + " " + errorCode);
        }
    };

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    @SafeVarargs
    private final <P> void run(MetadataTask<P> task, P... params) throws Exception {
        // get waits up to 10 seconds for the background work; the idle after it runs what the task
        // posted to the main looper.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Serves one page at path, with the given extra header, on the loopback address; returns the base URL. */
    private String serve(String path, String header, String value, byte[] body) throws Exception {
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            if (header != null) exchange.getResponseHeaders().add(header, value);
            // A length of 0 makes HttpServer send the body chunked, so the client reads until the
            // stream ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    public void uriTrackTagsReachTheCallback() throws Exception {
        // The shadow retriever returns metadata only for sources registered with it, so this album
        // value belongs to a.mp3 alone.
        ShadowMediaMetadataRetriever.addMetadata("http://127.0.0.1/a.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Songs");

        run(new MetadataFetchTask(callback), "http://127.0.0.1/a.mp3");

        assertEquals("Songs", ((TrackInfo) calls.get(0)).album);
    }

    @Test
    public void trackWithoutTagsGivesNullAndUnreadableOneAnErrorFirst() throws Exception {
        // none.mp3 has nothing registered and should give a null info; bad.mp3 throws, and the
        // test expects an error followed by a null info.
        run(new MetadataFetchTask(callback), "http://127.0.0.1/none.mp3");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1/bad.mp3"),
                new IllegalArgumentException("bad"));
        run(new MetadataFetchTask(callback), "http://127.0.0.1/bad.mp3");

        assertEquals(3, calls.size());
        assertNull(calls.get(0));
        assertEquals("error http://127.0.0.1/bad.mp3", calls.get(1));
        assertNull(calls.get(2));
    }

    @Test
    public void statusPageIsParsedIntoItsFigures() throws Exception {
        // The figures are read in order as current listeners, status, peak, max, unique and
        // bitrate, and the rest is the title, commas kept and &amp; turned into &.
        String base = serve("/7.html", null, null,
                "<html><body>12,1,40,100,9,128,Bird &amp; Song, live</body></html>".getBytes(StandardCharsets.UTF_8));

        // The server answers only at /7.html, so the task has to fetch that page on the stream's
        // host rather than the stream path.
        run(new StreamMetadataTask(listener), base + "/;stream.mp3");

        ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Bird & Song, live", info.getSongTitle());
    }

    @Test
    public void badMissingOrUnreachableStatusPageGivesErrorThenEmpty() throws Exception {
        String bad = serve("/7.html", null, null, "<html><body>Not a status</body></html>".getBytes(StandardCharsets.UTF_8));
        // The unparseable page should give error code -3, the stopped server -2 and the server
        // without /7.html -1, each followed by an empty info.
        run(new StreamMetadataTask(listener), bad + "/stream");
        server.stop(0);
        run(new StreamMetadataTask(listener), bad + "/stream");
        String none = serve("/stream", null, null, new byte[0]);
        run(new StreamMetadataTask(listener), none + "/stream");

        assertEquals(6, calls.size());
        assertEquals("error " + bad + "/stream -3", calls.get(0));
        assertEquals("error " + bad + "/stream -2", calls.get(2));
        assertEquals("error " + none + "/stream -1", calls.get(4));
        // assertSame checks that each empty result is the one shared instance that
        // ShoutcastInfo.empty() returns.
        for (int i = 1; i < 6; i += 2) assertSame(ShoutcastInfo.empty(), calls.get(i));
    }

    @Test
    public void streamTitleIsReadFromIcyMetadata() throws Exception {
        byte[] meta = "StreamTitle='Quail - Morning';StreamUrl='';".getBytes(StandardCharsets.UTF_8);
        // 8 audio bytes, then a length byte of 3, meaning 3 × 16 = 48 metadata bytes; the 43-byte
        // title text fits, and the rest stays zero.
        byte[] body = new byte[8 + 1 + 48];
        body[8] = 3;
        System.arraycopy(meta, 0, body, 9, meta.length);
        // icy-metaint 8 tells the reader that a metadata block follows every 8 audio bytes.
        String base = serve("/live", "icy-metaint", "8", body);

        // Built with the MetadataCallback rather than the TrackListener, the task is expected to
        // report a TrackInfo carrying the stream title.
        run(new StreamMetadataTask(callback), base + "/live");

        assertEquals("Quail - Morning", ((TrackInfo) calls.get(0)).title);
    }
}
