/*
 * Drives AudioCacheService through its bound AudioCache and its start commands while a local HTTP
 * server answers each path with the text "audio of" plus the path. The server counts requests,
 * labels .html paths as text/html, and holds paths starting with /slow after their first byte
 * until the slow latch opens, which keeps a download in progress for as long as a test needs. Each
 * test checks statuses, files and the broadcasts collected in received.
 */
package com.Solsavex.Tahseen.ac.jo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.Solsavex.Tahseen.ac.jo.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

/**
 * AudioCacheService as Android drives it, downloading from a server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.Solsavex.Tahseen.ac.jo.AudioCache.action.";
    private static final String BROADCAST = "com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.";
    private static final String EXTRA = "com.Solsavex.Tahseen.ac.jo.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Counts every request the server gets, so a test can prove that a cached or cancelled URL was
     * never fetched.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Until this latch opens, /slow responses stall after one byte, for up to ten seconds each.
     */
    private final CountDownLatch slow = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private AudioCache cache;
    private List<Intent> received;

    @Before
    public void start() throws IOException {
        // Port 0 lets the system choose a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes(UTF_8);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first byte is flushed alone so the client has begun receiving before a /slow
                // response waits; the body length was already sent in the headers, so the rest of
                // the bytes completes the body.
                out.write(body, 0, 1);
                out.flush();
                if (path.startsWith("/slow")) {
                    slow.await(10, TimeUnit.SECONDS);
                }
                out.write(body, 1, body.length - 1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        received = host.listen(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "ERROR");
        service = host.start(new Intent(ACTION + "START", null, app, AudioCacheService.class));
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCache> binder = (ServiceBinder<AudioCache>) service.onBind(new Intent(app, AudioCacheService.class));
        cache = binder.getService();
    }

    @After
    public void stop() {
        // Opening the latch first releases any handler still stalled on a /slow path before the
        // host and server stop.
        slow.countDown();
        host.close();
        server.stop(0);
    }

    @Test
    public void downloadsServedAudio() throws IOException {
        String first = url("/first.mp3");
        String second = url("/second.mp3");
        // With AUTOPLAY set, the service is expected to send this pending broadcast, which the
        // last assertion looks for among the app's broadcasts.
        PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.start(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoPlay));
        assertTrue(cache.download(second));
        // A foreground notification with the download id shows that the service went to the
        // foreground for these downloads.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        host.await(() -> cache.isCached(first) && cache.isCached(second));

        // Broadcasts for the first URL come in order: DOWNLOADING, then DOWNLOADED carrying the
        // saved path in TO_PATH.
        List<Intent> firstBroadcasts = received.stream().filter(i -> first.equals(i.getStringExtra(EXTRA + "FROM_URI"))).collect(Collectors.toList());
        assertEquals(BROADCAST + "DOWNLOADING", firstBroadcasts.get(0).getAction());
        assertEquals(BROADCAST + "DOWNLOADED", firstBroadcasts.get(1).getAction());
        String path = firstBroadcasts.get(1).getStringExtra(EXTRA + "TO_PATH");
        // The file must hold the whole body, "audio of /first.mp3", so both the flushed first byte
        // and the rest were written.
        assertEquals("audio of /first.mp3", new String(Files.readAllBytes(new File(path).toPath()), UTF_8));
        CacheItem item = cache.getCacheItem(first);
        assertEquals(Status.DOWNLOADED, item.status);
        assertTrue(item.downloaded && cache.isTracked(first));
        assertEquals(path, service.getFilePath(first));
        assertEquals(new File(path).getName(), service.getFileName(first));
        assertEquals(new File(path).getParent(), service.getDirectory());
        assertEquals(Status.DOWNLOADED, cache.getCacheItem(second).status);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void cachedAudioIsNotRequestedAgain() {
        String url = url("/cached.mp3");
        cache.download(url);
        host.await(() -> cache.isCached(url));
        // A second download of a cached URL still returns true but sends ALREADY_IN_CACHE without
        // a request, so requests stays at 1, the foreground is stopped and the item returns to
        // READY.
        assertTrue(cache.download(url));
        host.settle();
        assertEquals(1, requests.get());
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", received.get(received.size() - 1).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(Status.READY, cache.getCacheItem(url).status);
    }

    @Test
    public void htmlIsRefusedWithTheDownloadersMessage() {
        String url = url("/page.html");
        cache.download(url);
        // The html Content-Type makes the download fail; the ERROR broadcast names the URL in FILE
        // and quotes the content type in its message.
        host.await(() -> cache.getCacheItem(url).status == Status.ERROR);
        Intent error = received.get(received.size() - 1);
        assertEquals(BROADCAST + "ERROR", error.getAction());
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(cache.isCached(url));
    }

    @Test
    public void downloadNeedsANetworkAndAUrl() {
        // An empty URL is refused at once, and after the active network info is cleared a real URL
        // is refused too; neither posts a foreground notification.
        assertFalse(cache.download(""));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("/offline.mp3")));
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() {
        String running = url("/slow-running.mp3");
        String queued = url("/slow-queued.mp3");
        cache.download(running);
        cache.download(queued);
        // The server latch holds the running download, so the second URL waits as QUEUED behind
        // it.
        host.await(() -> cache.getCacheItem(running).status == Status.DOWNLOADING);
        assertEquals(Status.QUEUED, cache.getCacheItem(queued).status);
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        // Both cancels are issued while the latch is still closed, and after one host step it
        // opens so the running transfer can end. Both URLs must end CANCELLED, only one request is
        // made, and the partial file is gone.
        host.step();
        slow.countDown();
        host.await(() -> cache.getCacheItem(running).status == Status.CANCELLED && cache.getCacheItem(queued).status == Status.CANCELLED);
        assertEquals(1, requests.get());
        assertFalse(new File(service.getFilePath(running)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        String url = url("/deleted.mp3");
        cache.download(url);
        host.await(() -> cache.isCached(url));
        File file = new File(service.getFilePath(url));
        host.start(new Intent(ACTION + "DELETE", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url));
        // The DELETE command is done once the newest broadcast is DELETED. The entry stays with
        // status READY and downloaded false, and deleting a URL the cache never knew returns
        // false.
        host.await(() -> BROADCAST.concat("DELETED").equals(received.get(received.size() - 1).getAction()));
        assertFalse(file.exists());
        assertEquals(Status.READY, cache.getCacheItem(url).status);
        assertFalse(cache.getCacheItem(url).downloaded);
        assertFalse(cache.deleteCache(url("/never.mp3")));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedFile() {
        // A map built with 2 becomes current under the name two-items, so a third download must
        // evict one entry.
        AudioCacheService.putCacheMap("two-items", new AudioCacheMap(2, null));
        service.setCurrentFile("two-items");
        String first = url("/lru-first.mp3");
        String second = url("/lru-second.mp3");
        cache.download(first);
        cache.download(second);
        host.await(() -> cache.isCached(first) && cache.isCached(second));
        File secondFile = new File(service.getFilePath(second));
        // Reading the first item marks it as used, which leaves the second as least recently used
        // and so the one that the third download deletes.
        cache.getCacheItem(first);
        cache.download(url("/lru-third.mp3"));
        host.await(() -> received.stream().anyMatch(i -> (BROADCAST + "DELETED").equals(i.getAction())));
        Intent deleted = received.stream().filter(i -> (BROADCAST + "DELETED").equals(i.getAction())).findFirst().get();
        assertEquals(second, deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(secondFile.exists());
        assertFalse(cache.isTracked(second));
        assertTrue(cache.isCached(first));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent download(String url) {
        return new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class).putExtra(EXTRA + "FROM_URI", url);
    }
}
