/*
 * Checks that AudioCacheService keeps its cache map on disk: it saves on command, reloads into a
 * fresh service, saves the old file when the current file changes, merges another file and then
 * deletes it, and records a download meant for another file. Each test starts the service with
 * START and collects SAVED, LOADED, ERROR and DOWNLOADED broadcasts into received.
 */
package com.Solsavex.Tahseen.ac.jo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.Solsavex.Tahseen.ac.jo.CacheItem.Status;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;

/**
 * The cache files of AudioCacheService, written and read by its saver, loader and updater services.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheFilesTest {
    /**
     * Command actions, broadcast actions and extra keys are these prefixes plus a name, as command
     * and awaitBroadcast join them.
     */
    private static final String ACTION = "com.Solsavex.Tahseen.ac.jo.AudioCache.action.";
    private static final String BROADCAST = "com.Solsavex.Tahseen.ac.jo.AudioCache.broadcast.";
    private static final String EXTRA = "com.Solsavex.Tahseen.ac.jo.extra.";
    private static final String URL = "http://127.0.0.1/a.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private AudioCacheService service;
    private List<Intent> received;

    @Before
    public void start() {
        received = host.listen(BROADCAST + "SAVED", BROADCAST + "LOADED", BROADCAST + "ERROR", BROADCAST + "DOWNLOADED");
        service = host.start(command("START"));
    }

    @After
    public void stop() {
        host.close();
    }

    @Test
    public void savedCacheLoadsInANewService() {
        AudioCacheMap items = new AudioCacheMap(8, null);
        items.setFilePath(URL, "/music/a.mp3");
        items.setDownloaded(URL, true);
        items.setStatus(URL, Status.DOWNLOADED);
        AudioCacheService.putCacheMap("seed", items);
        service.setCurrentFile("seed");
        // With the seeded map current, SAVE_CACHE writes it under the FILENAME extra and answers
        // with SAVED naming that file.
        host.start(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        Intent saved = awaitBroadcast("SAVED");
        assertEquals("saved", saved.getStringExtra(EXTRA + "FILENAME"));

        host.close();
        // Putting null under "saved" makes the later checks rest on what LOAD_CACHE reads from the
        // file, and received is set up again after the close.
        AudioCacheService.putCacheMap("saved", null);
        received = host.listen(BROADCAST + "LOADED");
        service = host.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URL));
        assertEquals("/music/a.mp3", service.getFilePath(URL));
        assertEquals(Status.DOWNLOADED, service.getCacheItem(URL).status);
    }

    @Test
    public void switchingFilesSavesTheOldAndRestoresIt() throws IOException {
        service.setDownloaded(URL, true);
        service.setCurrentFile("switch-a");
        assertTrue(service.isCached(URL));
        service.setStatus(URL, Status.DOWNLOADED);
        // Once pending work settles, switching to switch-b must save switch-a to disk and leave
        // the URL untracked in the new current map.
        host.settle();
        service.setCurrentFile("switch-b");
        assertEquals("switch-a", awaitBroadcast("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheLoader.read(app, "switch-a").isCached(URL));
        assertFalse(service.isTracked(URL));

        // Switching back restores the URL from the switch-a file.
        service.setCurrentFile("switch-a");
        assertTrue(service.isCached(URL));
    }

    @Test
    public void mergeJoinsASavedCacheAndDeletesItsFile() throws IOException {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloaded(URL, true);
        AudioCacheSaver.write(app, "merge-other", other);
        service.setDownloaded("http://127.0.0.1/current.mp3", true);
        // The merge adds the other file's entries to the current map, which keeps its own entry,
        // and then the merged file is removed.
        service.mergeCache("merge-other");
        assertEquals("merge-other", awaitBroadcast("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached(URL));
        assertTrue(service.isCached("http://127.0.0.1/current.mp3"));
        host.await(() -> !app.getFileStreamPath("merge-other").exists());

        // Merging a file that was never written raises no ERROR broadcast, and repeating the merge
        // leaves no service start waiting.
        service.mergeCache("merge-missing");
        host.settle();
        assertTrue(received.stream().noneMatch(i -> (BROADCAST + "ERROR").equals(i.getAction())));
        service.mergeCache("merge-missing");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws IOException {
        AudioCacheSaver.write(app, "elsewhere", new AudioCacheMap(8, null));
        // The downloader's broadcast carries AUDIO_CACHE_FILENAME "elsewhere", so the service
        // records the path in that file rather than in its current map, and it still rebroadcasts
        // DOWNLOADED with the same FROM_URI and TO_PATH.
        Intent downloaded = new Intent("com.Solsavex.Tahseen.ac.jo.FileDownloader.broadcast.DOWNLOADED").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "TO_PATH", "/music/elsewhere.mp3").putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere");
        LocalBroadcastManager.getInstance(app).sendBroadcast(downloaded);
        Intent broadcast = awaitBroadcast("DOWNLOADED");
        assertEquals(URL, broadcast.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals("/music/elsewhere.mp3", broadcast.getStringExtra(EXTRA + "TO_PATH"));
        AudioCacheMap recorded = AudioCacheLoader.read(app, "elsewhere");
        assertTrue(recorded.isCached(URL));
        assertEquals("/music/elsewhere.mp3", recorded.getFilePath(URL));
        assertFalse(service.isTracked(URL));
    }

    @Test
    public void loadingAMissingFileIsAnError() {
        // No file named missing exists, so LOAD_CACHE ends in an ERROR broadcast.
        host.start(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing"));
        awaitBroadcast("ERROR");
    }

    private Intent command(String action) {
        return new Intent(ACTION + action, null, app, AudioCacheService.class);
    }

    /**
     * Waits until some received broadcast has the action, then returns the first one with it, so
     * an earlier broadcast of the same name wins.
     */
    private Intent awaitBroadcast(String name) {
        host.await(() -> received.stream().anyMatch(i -> (BROADCAST + name).equals(i.getAction())));
        return received.stream().filter(i -> (BROADCAST + name).equals(i.getAction())).findFirst().get();
    }
}
