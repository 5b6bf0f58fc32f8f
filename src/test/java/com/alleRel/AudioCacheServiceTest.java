/*
 * Drives AudioCacheService's download, delete, cancel, save, load, merge and update jobs. Each job
 * runs through the helper service the cache service starts. The test finds that started intent in
 * Robolectric's queue and delivers it to a freshly built instance of the helper. It then idles
 * every looper so worker threads finish and their posts reach the main thread. An HttpServer on
 * the loopback address serves fixed bytes and can fail with a 404, answer as an HTML page, or
 * stall mid-body. RecordedBroadcasts keeps the local broadcasts so each test can check the last
 * one of an action.
 */
package com.alleRel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * AudioCacheService's jobs through its helper services, each started intent
 * delivered as Android would; the downloads come from HTTP on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * 20000 zero bytes, served as the body of every audio path, so a downloaded file can be
     * compared byte for byte.
     */
    private static final byte[] SONG = new byte[20000];
    /**
     * The cache file names the tests touch. Before each test, setUp registers each of them with
     * null.
     */
    private static final String[] CACHE_FILES = {"audio_cache.dat", "other_cache.dat", "Audio600004_cache.dat"};

    private final Application app = RuntimeEnvironment.getApplication();
    private RecordedBroadcasts broadcasts;
    /**
     * Counted down by the server once slow.mp3's first 100 bytes are flushed, so a test knows the
     * download is under way.
     */
    private final CountDownLatch slowStarted = new CountDownLatch(1);
    /**
     * Holds the slow.mp3 handler for at most 10 seconds. tearDown also counts it down, so a test
     * that never releases it does not leave the handler waiting.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private HttpServer server;
    private String acceptHeader;

    @Before
    public void setUp() throws Exception {
        // each test is a new process: the services of the last one must not hear its broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run their background work at once on the calling thread, so no extra executor
        // thread has to be waited for.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : CACHE_FILES) {
            AudioCacheService.registerCache(name, null);
        }
        // Port 0 picks a free port, which url() reads back for each request URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // missing.mp3 is not found, page.mp3 is an HTML page, slow.mp3 waits after its first bytes
        server.createContext("/audio/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
            // page.mp3 answers 200 with an HTML content type. The error for it can only come from
            // the type, not from the status.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is SONG.length even for the 404, so missing.mp3 still sends a
            // full body.
            exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, 100);
                if (path.endsWith("slow.mp3")) {
                    // The flush pushes the first 100 bytes to the client before the handler
                    // blocks. Without it, the client might see nothing and slowStarted would prove
                    // little.
                    out.flush();
                    slowStarted.countDown();
                    slowRelease.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, 100, SONG.length - 100);
            } catch (InterruptedException ex) {
                throw new IOException(ex);
            }
        });
        server.start();
        // Only these actions are recorded: the cache service's results and the downloader's
        // progress.
        broadcasts = new RecordedBroadcasts("com.alleRel.AudioCache.broadcast.DOWNLOADED",
                "com.alleRel.AudioCache.broadcast.ALREADY_IN_CACHE", "com.alleRel.AudioCache.broadcast.DELETED",
                "com.alleRel.AudioCache.broadcast.ERROR", "com.alleRel.AudioCache.broadcast.SAVED",
                "com.alleRel.AudioCache.broadcast.LOADED", "com.alleRel.FileDownloader.broadcast.PROGRESS");
    }

    @After
    public void tearDown() {
        // Frees a slow handler still waiting before server.stop(0) closes the server.
        slowRelease.countDown();
        server.stop(0);
    }

    @Test
    public void downloadKeepsTheFileWhichASecondDownloadFindsAndDeleteRemoves() throws Exception {
        String url = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("com.alleRel.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The DOWNLOAD intent carries the URL, the autoplay flag and the PendingIntent.
        // startCommand delivers it with start id 1, and the service then starts FileDownloader,
        // which run() delivers.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.alleRel.AudioCache.action.DOWNLOAD")
                        .putExtra("com.alleRel.extra.FROM_URI", url)
                        .putExtra("com.alleRel.extra.AUTOPLAY", true)
                        .putExtra("com.alleRel.extra.AUTOPLAY_INTENT", autoplay))
                .create().startCommand(0, 1);
        AudioCacheService cacheService = controller.get();
        run(FileDownloader.class);

        CacheItem item = cacheService.getCacheItem(url);
        File file = new File(cacheService.getCacheDirectory(), "song.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.isProtected);
        assertEquals(file.getPath(), cacheService.getCachePath(item.fileName));
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
        // No ".part" file may remain next to the finished file.
        assertFalse(new File(file.getPath() + ".part").exists());
        assertEquals("audio/*", acceptHeader);
        // The TOTAL_BYTES of the last progress broadcast must match the declared length, 20000.
        assertEquals(SONG.length, broadcasts.last("com.alleRel.FileDownloader.broadcast.PROGRESS").getLongExtra("com.alleRel.extra.TOTAL_BYTES", 0));
        assertEquals(file.getPath(), broadcasts.last("com.alleRel.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.alleRel.extra.TO_PATH"));
        // The autoplay PendingIntent was sent, so its PLAY broadcast is the first one the
        // application saw.
        assertEquals("com.alleRel.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // a second download finds the file in the cache and fetches nothing
        assertTrue(cacheService.download(url));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(file.getPath(), broadcasts.last("com.alleRel.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.alleRel.extra.TO_PATH"));
        assertTrue(shadowOf(cacheService).isForegroundStopped());

        // The same controller gets a DELETE intent with start id 2, as a second startService to a
        // running service would.
        controller.withIntent(new Intent("com.alleRel.AudioCache.action.DELETE").putExtra("com.alleRel.extra.FROM_URI", url)).startCommand(0, 2);
        idle();
        assertFalse(file.exists());
        assertFalse(cacheService.isCached(url));
        assertEquals(url, broadcasts.last("com.alleRel.AudioCache.broadcast.DELETED").getStringExtra("com.alleRel.extra.FROM_URI"));
    }

    @Test
    public void aMissingFileOrAnErrorPageEndsInError() throws Exception {
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // Each pair is a failing path and the text its error message must contain: the 404 status
        // or the HTML content type.
        for (String[] page : new String[][]{{"missing.mp3", "404"}, {"page.mp3", "text/html"}}) {
            String url = url(page[0]);
            cacheService.download(url);
            run(FileDownloader.class);
            assertEquals(CacheItem.Status.ERROR, cacheService.getCacheItem(url).status);
            assertFalse(cacheService.isCached(url));
            Intent error = broadcasts.last("com.alleRel.AudioCache.broadcast.ERROR");
            assertEquals(url, error.getStringExtra("com.alleRel.extra.FILE"));
            assertTrue(error.getStringExtra("com.alleRel.extra.ERROR_MESSAGE").contains(page[1]));
        }
        // Neither failure leaves any file, partial or whole, in the cache directory.
        assertEquals(0, new File(cacheService.getCacheDirectory()).list().length);
        // a download of no url starts nothing and leaves no notification up
        assertFalse(cacheService.download(""));
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String url = url("slow.mp3");
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService.download(url);
        // The downloader is built by hand instead of through run(), because run() idles the
        // loopers and would block until the stalled body finishes.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, started(FileDownloader.class))
                .create().startCommand(0, 1);
        assertTrue(slowStarted.await(10, TimeUnit.SECONDS));

        // After cancelDownload, a second FileDownloader intent must be in the queue; started()
        // throws if there is none. It is delivered to the same downloader with start id 2 while
        // the first download is still held.
        cacheService.cancelDownload(url);
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        // Only after the cancel is delivered does the server send the rest of the body.
        slowRelease.countDown();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, cacheService.getCacheItem(url).status);
        // The cancelled download leaves no file behind.
        assertEquals(0, new File(cacheService.getCacheDirectory()).list().length);
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    @Test
    public void saveCacheThenLoadCacheRestoresTheMap() throws Exception {
        String url = url("song.mp3");
        ServiceController<AudioCacheService> saving = Robolectric.buildService(AudioCacheService.class).create();
        saving.get().download(url);
        saving.get().setItemStatus(url, CacheItem.Status.DOWNLOADED);
        saving.get().setItemProtected(url, true);
        saving.get().setPlaybackPosition(url, 1234);
        // SAVE_CACHE goes to the running service with start id 2, and the AudioCacheSaver it
        // starts writes audio_cache.dat.
        saving.withIntent(new Intent("com.alleRel.AudioCache.action.SAVE_CACHE")
                .putExtra("com.alleRel.extra.FILENAME", "audio_cache.dat")).startCommand(0, 2);
        run(AudioCacheSaver.class);
        assertEquals("audio_cache.dat", broadcasts.last("com.alleRel.AudioCache.broadcast.SAVED").getStringExtra("com.alleRel.extra.FILENAME"));
        saving.destroy();
        // The name is registered with null again, as in setUp, before a new service loads that
        // file.
        AudioCacheService.registerCache("audio_cache.dat", null);

        // a new process
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class, new Intent("com.alleRel.AudioCache.action.LOAD_CACHE")
                .putExtra("com.alleRel.extra.FILENAME", "audio_cache.dat")).create().startCommand(0, 1).get();
        run(AudioCacheLoader.class);
        CacheItem item = cacheService.getCacheItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.isProtected);
        assertEquals("song.mp3", item.fileName);
        assertEquals(1234, item.position);
        assertEquals("audio_cache.dat", broadcasts.last("com.alleRel.AudioCache.broadcast.LOADED").getStringExtra("com.alleRel.extra.FILENAME"));
    }

    @Test
    public void mergeAndDeleteFoldsAScreensCacheFileIntoTheCurrentOne() throws Exception {
        String screenUrl = url("screen.mp3");
        String url = url("song.mp3");
        // The screen's cache is built and written straight to the app's files directory with
        // AudioCacheSaver.write, with no service involved.
        AudioCacheMap screenCache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        screenCache.setPath(screenUrl, "screen.mp3");
        screenCache.setProtected(screenUrl, true);
        File screenFile = app.getFileStreamPath("Audio600004_cache.dat");
        AudioCacheSaver.write(screenCache, screenFile);

        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        cacheService.setCurrentFileName("audio_cache.dat");
        // setCurrentFileName must have queued an AudioCacheLoader, since started() would throw
        // otherwise.
        run(AudioCacheLoader.class);
        // The QUEUED status is set before the merge, so the merge is checked for keeping the
        // current map's own items.
        cacheService.setItemStatus(url, CacheItem.Status.QUEUED);
        cacheService.mergeAndDelete("Audio600004_cache.dat");
        // mergeAndDelete queues a loader of its own for the screen's file.
        run(AudioCacheLoader.class);

        assertTrue(cacheService.isCached(screenUrl));
        assertEquals("screen.mp3", cacheService.getCacheItem(screenUrl).fileName);
        assertEquals(CacheItem.Status.QUEUED, cacheService.getCacheItem(url).status);
        // getCache is looked up statically, so the merged item is checked in the registered cache
        // as well as in the service.
        assertTrue(AudioCacheService.getCache("audio_cache.dat").isCached(screenUrl));
        assertFalse(screenFile.exists());
        // the file is known to be gone: a second merge loads nothing
        cacheService.mergeAndDelete("Audio600004_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theUpdaterRecordsADownloadForACacheThatIsNoLongerCurrent() throws Exception {
        String url = url("song.mp3");
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("com.alleRel.test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // The download starts while other_cache.dat is current, and the current file changes
        // before FileDownloader runs.
        cacheService.setCurrentFileName("other_cache.dat");
        cacheService.startDownload(url, false, true, autoplay);
        cacheService.setCurrentFileName("audio_cache.dat");
        run(FileDownloader.class);
        // The updater writes the result to other_cache.dat, read back below from disk. The
        // service's current map must not gain the item.
        run(AudioCacheUpdater.class);

        CacheItem item = AudioCacheLoader.read(app.getFileStreamPath("other_cache.dat")).getItem(url);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.isProtected);
        assertEquals("song.mp3", item.fileName);
        assertFalse(cacheService.hasCacheItem(url));
        assertEquals(url, broadcasts.last("com.alleRel.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.alleRel.extra.FROM_URI"));
        assertEquals("com.alleRel.test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(cacheService).isForegroundStopped());
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/" + name;
    }

    // the next started intent for the service class; the others are passed over
    private Intent started(Class<? extends Service> cls) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        throw new AssertionError("no intent started for " + cls.getSimpleName());
    }

    // delivers the next intent started for the service class, as Android would, and lets it finish
    private void run(Class<? extends Service> cls) {
        // Each call builds a new instance of the service and delivers the intent with start id 1.
        Robolectric.buildService(cls, started(cls)).create().startCommand(0, 1);
        idle();
    }

    // waits for the services' worker threads, then delivers what they posted to the main thread
    private static void idle() {
        // The worker loopers are idled first, so work they post to the main thread is there when
        // the main looper is idled last.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
        ShadowLooper.idleMainLooper();
    }
}
