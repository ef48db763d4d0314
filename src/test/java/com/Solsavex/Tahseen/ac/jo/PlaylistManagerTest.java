/*
 * Runs the same scenarios against two PlaylistManager service classes, one per parameter row,
 * checking each only through what Android would see: intents started by Host and the local
 * broadcast each request answers with. Static members of the chosen class are reached by
 * reflection through call() and loadIntent(), because the two classes name their load-intent
 * factories differently. Actions and broadcasts carry a per-class prefix, while extras share one
 * key prefix. run() registers a listener before starting a request, so a reply sent during the
 * start is not missed.
 */
package com.Solsavex.Tahseen.ac.jo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Both PlaylistManagers, driven as Android drives them: intents in, local broadcasts out.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys use this single prefix for both managers, unlike actions and broadcasts.
     */
    private static final String EXTRA = "com.Solsavex.Tahseen.ac.jo.PlaylistManager.extra.";

    /**
     * Each run is labelled with its class name, the first element of its row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // A row holds the simple class name, the action and broadcast prefix, and the name of that
        // class's static load-intent factory.
        return Arrays.asList(new Object[][] {
                { "Audioplayer_1590273698_1c18543f1c_PlaylistManager", "com.Solsavex.Tahseen.ac.jo.Audioplayer_1590273698_1c18543f1c.PlaylistManager.", "loadIntent" },
                { "Audioplayer_1590269393_d288c9e589_PlaylistManager", "com.Solsavex.Tahseen.ac.jo.Audioplayer_1590269393_d288c9e589.PlaylistManager.", "createLoadIntent" } });
    }

    private final Class<?> manager;
    private final String prefix;
    private final String loadIntentMethod;
    private final Host host = new Host();

    /**
     * An unknown class name fails the whole run here with ClassNotFoundException.
     */
    public PlaylistManagerTest(String name, String prefix, String loadIntentMethod) throws ClassNotFoundException {
        this.manager = Class.forName("com.Solsavex.Tahseen.ac.jo." + name);
        this.prefix = prefix;
        this.loadIntentMethod = loadIntentMethod;
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void savedPlaylistLoadsBackWithEveryField() throws Exception {
        Playlist playlist = new Playlist("p1", "First");
        playlist.baseUri = "http://127.0.0.1/audio/";
        playlist.fileExtension = ".ogg";
        playlist.language = "ar";
        playlist.options = "loop";
        playlist.artist = "Artist";
        playlist.artwork = "art.png";
        playlist.album = "Album";
        playlist.genre = "Genre";
        playlist.tracks.add(new AudioItem("one", "One", "The first", "audio", "http://127.0.0.1/audio/one.ogg"));
        call("setCurrentPlaylist", playlist);
        // A save answers with PLAYLIST_SAVED; the file name "full" is then used to read it back.
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", run(saveIntent("full")).getAction());

        // The cast passes one null argument; without it the null would be taken as the whole
        // varargs array and call() would fail reading its length.
        call("setCurrentPlaylist", (Object) null);
        Intent loaded = run(loadIntent("full"));
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("full", loaded.getStringExtra(EXTRA + "FILENAME"));
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, call("readStatus", RuntimeEnvironment.getApplication()));
        Playlist read = (Playlist) call("getCurrentPlaylist");
        // Loading also hands the very same playlist instance to AudioService.
        assertSame(read, AudioService.getPlaylist());
        assertEquals(Arrays.asList("p1", "First", "http://127.0.0.1/audio/", ".ogg", "ar", "loop", "Artist", "art.png", "Album", "Genre"),
                Arrays.asList(read.id, read.title, read.baseUri, read.fileExtension, read.language, read.options, read.artist, read.artwork, read.album, read.genre));
        AudioItem track = read.tracks.get(0);
        assertEquals(Arrays.asList("one", "One", "The first", "audio", "http://127.0.0.1/audio/one.ogg"),
                Arrays.asList(track.file, track.title, track.description, track.trackType, track.url));
    }

    @Test
    public void expandAddsTheTracksAndSavesThem() throws Exception {
        Playlist playlist = new Playlist("p2", "Second");
        playlist.baseUri = "http://127.0.0.1/audio/";
        playlist.fileExtension = ".mp3";
        playlist.artist = "Artist";
        call("setCurrentPlaylist", playlist);
        // Listening starts before the service does, so both the expanded and the saved broadcasts
        // are caught, in that order.
        List<Intent> received = listen();
        host.start(expandIntent().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.await(() -> received.size() == 2);
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
        assertEquals("p2", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());

        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertSame(expanded, AudioService.getPlaylist());
        assertEquals(3, expanded.tracks.size());
        AudioItem track = expanded.tracks.get(1);
        assertEquals(Arrays.asList("river", "River", "Water over stones.", "audio"), Arrays.asList(track.file, track.title, track.description, track.trackType));
        // The two managers expand differently: one builds full URLs from the base URI and
        // extension and drops the artist, the other keeps the bare file name as the URL and the
        // artist.
        if (prefix.contains("1c18543f1c")) {
            // This manager hands the expander the base URI and file extension, not the artist.
            assertEquals("http://127.0.0.1/audio/river.mp3", track.url);
            assertNull(expanded.artist);
        } else {
            assertEquals("river", track.url);
            assertEquals("Artist", expanded.artist);
        }

        // Destroys the services and clears Host's map, so the load below builds a fresh service
        // instance.
        host.close();
        call("setCurrentPlaylist", (Object) null);
        assertEquals(prefix + "broadcast.PLAYLIST_LOADED", run(loadIntent("expanded")).getAction());
        assertEquals(3, ((Playlist) call("getCurrentPlaylist")).tracks.size());
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        call("setCurrentPlaylist", new Playlist("p3", "Third"));
        run(saveIntent("old"));
        // Sleeping 20 ms makes the saved file older than the 1 ms maximum age passed with the
        // load.
        Thread.sleep(20);
        Intent stale = run(loadIntent("old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        Intent missing = run(loadIntent("never-saved"));
        assertEquals(prefix + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));

        // Creates a zero-byte file in private mode, which loads as an error rather than as not
        // found.
        RuntimeEnvironment.getApplication().openFileOutput("empty", 0).close();
        assertEquals("ERROR_LOADING", run(loadIntent("empty")).getStringExtra(EXTRA + "STATUS"));
        // A failed load leaves no LOADING status behind.
        assertFalse((Boolean) call("isLoading", RuntimeEnvironment.getApplication()));

        // An empty file name answers with an ERROR broadcast, not with PLAYLIST_NOT_LOADED.
        Intent unnamed = run(loadIntent(""));
        assertEquals(prefix + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutPlaylistReportErrors() throws Exception {
        // With no current playlist, expanding and saving each answer with ERROR and their own
        // status.
        call("setCurrentPlaylist", (Object) null);
        Intent expand = run(expandIntent());
        assertEquals(prefix + "broadcast.ERROR", expand.getAction());
        assertEquals("ERROR_EXPANDING", expand.getStringExtra(EXTRA + "STATUS"));

        Intent save = run(saveIntent("nothing"));
        assertEquals(prefix + "broadcast.ERROR", save.getAction());
        assertEquals("ERROR_SAVING", save.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void loadAfterCancelIsCancelled() throws Exception {
        call("setCurrentPlaylist", new Playlist("p4", "Fourth"));
        run(saveIntent("kept"));
        // The cancel is started without waiting for any reply; the load that follows must report
        // CANCELLED_LOADING.
        host.start(new Intent(prefix + "action.CANCEL", null, RuntimeEnvironment.getApplication(), manager));
        Intent load = run(loadIntent("kept"));
        assertEquals(prefix + "broadcast.ERROR", load.getAction());
        assertEquals("CANCELLED_LOADING", load.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void statusReadersFollowTheStoredStatus() throws Exception {
        ContextWrapper context = RuntimeEnvironment.getApplication();
        // The preferences file is named after the prefix without its trailing dot.
        String preferences = prefix.substring(0, prefix.length() - 1);
        context.getSharedPreferences(preferences, 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING counts as loading, saving and expanding; SAVING only as saving; LOADING as
        // loading but not saving.
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(call("isLoading", context), call("isSaving", context), call("isExpanding", context)));
        context.getSharedPreferences(preferences, 0).edit().putString("STATUS", "SAVING").commit();
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(call("isLoading", context), call("isSaving", context), call("isExpanding", context)));
        context.getSharedPreferences(preferences, 0).edit().putString("STATUS", "LOADING").commit();
        assertTrue((Boolean) call("isLoading", context));
        assertFalse((Boolean) call("isSaving", context));
    }

    private Intent loadIntent(String filename) throws Exception {
        // The factory is looked up by its per-class name with a (Context, String) signature and
        // invoked on no instance, being static.
        Method method = manager.getDeclaredMethod(loadIntentMethod, android.content.Context.class, String.class);
        return (Intent) method.invoke(null, RuntimeEnvironment.getApplication(), filename);
    }

    private Intent saveIntent(String filename) {
        return new Intent(prefix + "action.SAVE", null, RuntimeEnvironment.getApplication(), manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Passes the resource ids of the four arrays the expander reads tracks from.
     */
    private Intent expandIntent() {
        return new Intent(prefix + "action.EXPAND", null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    private List<Intent> listen() {
        return host.listen(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED", prefix + "broadcast.PLAYLIST_SAVED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    /**
     * Starts the request and returns the one broadcast it answers with.
     */
    private Intent run(Intent request) {
        List<Intent> received = listen();
        host.start(request);
        host.await(() -> !received.isEmpty());
        return received.get(0);
    }

    private Object call(String name, Object... args) throws Exception {
        // Matches on name and argument count only, not on parameter types, and invokes the first
        // match statically.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(null, args);
            }
        }
        // No match gives NoSuchMethodException, which fails the test.
        throw new NoSuchMethodException(name);
    }
}
