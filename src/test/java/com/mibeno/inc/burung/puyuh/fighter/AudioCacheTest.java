/*
 * Robolectric tests for the audio cache service and the downloader and saver services it starts,
 * fed by intents like the screens send and served by a local HttpServer on a free loopback port.
 * One local receiver gathers every broadcast into a list that got and status search. runUntil
 * loops on the main looper and on started services until a condition holds. stopAll drops the
 * services and the in-memory cache maps, so a service created afterwards must read its index back
 * from the saved files.
 */
package com.mibeno.inc.burung.puyuh.fighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The cache jobs, driven by intents as the screens send them, against a loopback HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the action and extra names built in these tests.
     */
    static final String P = "com.mibeno.inc.burung.puyuh.fighter.";
    /**
     * The saver's broadcast uses a different prefix from P, so its name is spelled out in full.
     */
    static final String SAVER_SAVED = "com.example.studio.burung.puyuh.fighter.AudioCacheSaver.broadcast.SAVED";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class, so repeated starts reach the same instance, the way the
     * system would deliver them.
     */
    final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
    final List<Intent> received = new ArrayList<>();
    /**
     * Started intents that name no component, such as the autoplay intent, are recorded here
     * instead of being started.
     */
    final List<Intent> played = new ArrayList<>();
    /**
     * Holds /slow responses after their first 1000 bytes until a test or tearDown counts it down.
     */
    final CountDownLatch release = new CountDownLatch(1);
    HttpServer server;
    String base;
    AudioCacheService cache;
    /**
     * Rises by one on every start command runUntil delivers.
     */
    int startId;

    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and base is built from the port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Every body is 5000 zero bytes, sent as 1000 then 4000 so /slow can stall in between.
            // The declared length is 5000 either way.
            byte[] body = new byte[5000];
            // Paths ending in .html answer as text/html and every other path as audio/mpeg, which
            // lets a test get a well-formed response that is not audio.
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // Paths under /missing get 404 but still send a body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, 1000);
                out.flush();
                if (path.startsWith("/slow"))
                    release.await();
                out.write(body, 1000, 4000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "STATUS_CHANGE", "LOADED", "SAVED"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        filter.addAction(FileDownloader.BROADCAST_ERROR);
        filter.addAction(SAVER_SAVED);
        // Broadcasts that carry the default category still match, since every category on an
        // intent must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // Created here and put in running, so runUntil delivers DOWNLOAD and DELETE intents to
        // this same instance.
        cache = create();
    }

    @After
    public void tearDown() {
        // Releasing the latch first lets a stalled /slow handler finish before the server stops.
        release.countDown();
        stopAll();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        server.stop(0);
    }

    /** As when the process ends: the services go, and the maps they held in memory with them. */
    void stopAll() {
        for (ServiceController<? extends Service> service : running.values())
            service.destroy();
        running.clear();
        // A null map for each cache file name the tests use clears what the class keeps in memory
        // for it.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService.putCacheMap("Audio221889_cache.dat", null);
    }

    AudioCacheService create() {
        // Only created, not started. Start commands come later through runUntil.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        running.put(AudioCacheService.class, controller);
        return controller.get();
    }

    /** Plays the system's part: runs the main looper and starts each service that was asked for. */
    void runUntil(BooleanSupplier done) throws Exception {
        // Ten seconds in all; the 5 ms sleep between rounds gives the server and download threads
        // time to run.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            // Every intent queued since the last round is handled before the condition is checked
            // again.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                if (intent.getComponent() == null) {
                    played.add(intent);
                    continue;
                }
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = running.get(type);
                // The first start of a class builds its service with that intent; later starts
                // reuse the controller.
                if (service == null)
                    running.put(type, service = Robolectric.buildService(type, intent).create());
                service.withIntent(intent).startCommand(0, ++startId);
            }
            Thread.sleep(5);
        }
    }

    boolean got(String action, String extra, String value) {
        for (Intent intent : received)
            if (intent.getAction().equals(action) && String.valueOf(intent.getStringExtra(extra)).contains(value))
                return true;
        return false;
    }

    boolean status(String uri, CacheItem.CacheState state) {
        for (Intent intent : received)
            if (intent.getAction().endsWith("STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))
                    && state.name().equals(intent.getStringExtra(P + "extra.STATUS")))
                return true;
        return false;
    }

    Intent cacheIntent(String action, String uri) {
        // An explicit intent to AudioCacheService, so runUntil can find its class from the
        // component.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
    }

    void download(String uri) throws Exception {
        // Autoplay is off, so no play intent is sent and waiting for DOWNLOADED is enough.
        app.startService(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", false));
        runUntil(() -> got(P + "AudioCache.broadcast.DOWNLOADED", P + "extra.FROM_URI", uri));
    }

    @Test
    public void downloadFetchesTheTrackIntoTheCacheSavesTheIndexAndPlays() throws Exception {
        String uri = base + "song.mp3";
        // Naming the current file makes the later SAVED broadcast carry audio_cache.dat.
        cache.setCurrentFile("audio_cache.dat");
        // The play intent has a package but no component, so it ends up in played.
        Intent play = new Intent("PLAY").setPackage(app.getPackageName());
        app.startService(cacheIntent("DOWNLOAD", uri).putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, 0)));
        // Waiting for SAVED rather than DOWNLOADED means the index file is already written when it
        // is read below.
        runUntil(() -> got(P + "AudioCache.broadcast.SAVED", P + "extra.FILENAME", "audio_cache.dat"));

        assertTrue(status(uri, CacheItem.CacheState.DOWNLOADING));
        assertTrue(got(P + "FileDownloader.broadcast.PROGRESS", P + "extra.FROM_URI", uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        assertTrue(cache.isCached(uri));
        File file = new File(cache.getFilePath(cache.getCacheItem(uri).fileName));
        // 5000 is the full body from the server, both parts of the write.
        assertEquals(5000, file.length());
        // Looking up by uri gives the same path as looking up by the item's file name.
        assertEquals(file.getPath(), cache.getFilePath(uri));
        assertEquals("PLAY", played.get(0).getAction());
        String index = new String(java.nio.file.Files.readAllBytes(app.getFileStreamPath("audio_cache.dat").toPath()));
        assertTrue(index.contains(uri));

        // Asked again, the cache answers with its file and shows no download going on.
        assertTrue(shadowOf(cache).isForegroundStopped());
        // A second DOWNLOAD for a cached uri, here without the autoplay extras.
        app.startService(cacheIntent("DOWNLOAD", uri));
        runUntil(() -> status(uri, CacheItem.CacheState.READY));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void refusedDownloadsEndInErrorAndAreNotCached() throws Exception {
        // A 404 and a text/html answer must both end in ERROR, with no cache entry and no file at
        // the uri's path.
        for (String uri : new String[] {base + "missing.mp3", base + "page.html"}) {
            app.startService(cacheIntent("DOWNLOAD", uri));
            runUntil(() -> status(uri, CacheItem.CacheState.ERROR));
            assertTrue(got(P + "AudioCache.broadcast.ERROR", P + "extra.FILE", uri));
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getFilePath(uri)).exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception {
        String uri = base + "slow.mp3";
        // The /slow body stalls after 1000 bytes, so the download is still running when it is
        // cancelled.
        app.startService(cacheIntent("DOWNLOAD", uri));
        runUntil(() -> status(uri, CacheItem.CacheState.DOWNLOADING));
        cache.cancelDownload(uri);
        runUntil(() -> status(uri, CacheItem.CacheState.CANCELLED));
        // The latch is released only after CANCELLED, so the handler can finish while the cancel
        // is already in effect.
        release.countDown();
        // The path is taken once, so the wait and the check below test the same file.
        String path = cache.getFilePath(uri);
        // The partial download, path plus ".part", must be gone, and no finished file may take its
        // place.
        runUntil(() -> !new File(path + ".part").exists());
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aCancelNamingNoTrackIsAnsweredWithoutACrash() throws Exception {
        // A cancel sent straight to FileDownloader with no uri extra must be answered with both a
        // cancelled and an error broadcast, each carrying "null" as the uri.
        app.startService(new Intent(FileDownloader.ACTION_CANCEL, null, app, FileDownloader.class));
        runUntil(() -> got(FileDownloader.BROADCAST_CANCELLED, FileDownloader.EXTRA_FROM_URI, "null")
                && got(FileDownloader.BROADCAST_ERROR, FileDownloader.EXTRA_FROM_URI, "null"));
    }

    @Test
    public void deleteRemovesTheCachedFileOrReportsWhyItCannot() throws Exception {
        String uri = base + "a.mp3";
        download(uri);
        File file = new File(cache.getFilePath(uri));
        app.startService(cacheIntent("DELETE", uri));
        runUntil(() -> got(P + "AudioCache.broadcast.DELETED", P + "extra.FROM_URI", uri));
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        // Deleting an entry that is already gone returns false.
        assertFalse(cache.deleteCachedFile(uri));

        String stuck = base + "b.mp3";
        download(stuck);
        File dir = new File(cache.getFilePath(stuck));
        // The cached file is replaced by a non-empty directory of the same name, so deleting it
        // fails and the ERROR message names that directory.
        assertTrue(dir.delete() && dir.mkdir() && new File(dir, "x").createNewFile());
        app.startService(cacheIntent("DELETE", stuck));
        runUntil(() -> got(P + "AudioCache.broadcast.ERROR", P + "extra.ERROR_MESSAGE", "Unable to delete " + dir));
        // A failed delete keeps the entry cached.
        assertTrue(cache.isCached(stuck));
    }

    @Test
    public void theIndexOutlivesTheServiceAndAScreensOldFileIsMergedIn() throws Exception {
        String old = base + "old.mp3", current = base + "current.mp3";
        cache.setCurrentFile("Audio221889_cache.dat");
        // Entries are written into two cache files by switching the current file between calls.
        cache.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        cache.setCached(old, true);
        cache.setCurrentFile("audio_cache.dat");
        cache.setStatus(current, CacheItem.CacheState.READY);
        // Removing the controller from running before destroy keeps stopAll from destroying it
        // again. Destroying it has the saver write both files.
        running.remove(AudioCacheService.class).destroy();
        runUntil(() -> got(SAVER_SAVED, P + "extra.FILENAME", "audio_cache.dat")
                && got(SAVER_SAVED, P + "extra.FILENAME", "Audio221889_cache.dat"));
        // With the in-memory maps cleared, the new service sees only what was saved.
        stopAll();

        cache = create();
        cache.setCurrentFile("audio_cache.dat");
        // Merging loads the old file (LOADED) and then deletes it. Its entries join the current
        // map, and entries already there keep their state.
        cache.mergeAndDeleteFile("Audio221889_cache.dat");
        File oldFile = app.getFileStreamPath("Audio221889_cache.dat");
        runUntil(() -> got(P + "AudioCache.broadcast.LOADED", P + "extra.FILENAME", "Audio221889_cache.dat")
                && !oldFile.exists());
        assertTrue(cache.isCached(old));
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(current).state);
    }

    @Test
    public void aDownloadThatEndsAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
        String uri = base + "slow.mp3";
        // The download starts while Audio221889_cache.dat is current and stalls on /slow.
        cache.setCurrentFile("Audio221889_cache.dat");
        app.startService(cacheIntent("DOWNLOAD", uri));
        runUntil(() -> status(uri, CacheItem.CacheState.DOWNLOADING));
        // Switching files saves the old one before the download ends.
        cache.setCurrentFile("audio_cache.dat");
        runUntil(() -> got(SAVER_SAVED, P + "extra.FILENAME", "Audio221889_cache.dat"));
        release.countDown();
        runUntil(() -> got(P + "AudioCache.broadcast.DOWNLOADED", P + "extra.FROM_URI", uri));
        // The finished download is recorded in the file it began under: loaded from disk, it holds
        // the 5000-byte file. The now-current map never sees the uri.
        AudioCacheMap saved = AudioCacheLoader.load(app, "Audio221889_cache.dat");
        assertTrue(saved.isCached(uri));
        assertEquals(5000, new File(saved.getPath(uri)).length());
        assertFalse(cache.hasCacheItem(uri));
    }
}
