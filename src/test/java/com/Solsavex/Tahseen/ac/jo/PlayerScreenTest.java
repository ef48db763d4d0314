/*
 * Launches the player activity through Robolectric and checks what the user sees: the three track
 * titles, the playlist being saved on a first start and loaded on the next, the grid's column
 * count, and the info dialog shown after a tap. Each test goes through launch(), which builds the
 * activity and then lets Host run the services it starts and the main looper until three rows are
 * bound. A test that launches twice destroys its first activity itself, since the field keeps only
 * the latest controller. Host is created per test instance and closed after the activity.
 */
package com.Solsavex.Tahseen.ac.jo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen, launched as Android launches it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * Reassigned by each launch(), so only the latest activity is destroyed in stop().
     */
    private ActivityController<Audioplayer_1590273698_1c18543f1c> controller;

    @After
    public void stop() {
        // The activity is destroyed before Host unregisters its receivers and destroys the
        // services it built.
        controller.destroy();
        host.close();
    }

    @Test
    public void firstStartExpandsTheAppsPlaylistAndTheNextLoadsIt() {
        RecyclerView list = launch();
        assertEquals(Arrays.asList("Morning", "River", "Evening"), titles(list));
        assertEquals("http://127.0.0.1:8080/audio/river.mp3", Audioplayer_1590273698_1c18543f1c_PlaylistManager.getCurrentPlaylist().tracks.get(1).url);
        // Waits until the stored status reads SAVED, so the save that follows the first start has
        // finished before the activity goes away.
        host.await(() -> Audioplayer_1590273698_1c18543f1c_PlaylistManager.readStatus(app) == PlaylistStatus.SAVED);

        controller.destroy();
        // Clearing the in-memory playlist means the second launch has to get its tracks again; its
        // stored status must then read FRESH.
        Audioplayer_1590273698_1c18543f1c_PlaylistManager.setCurrentPlaylist(null);
        list = launch();
        assertEquals(Arrays.asList("Morning", "River", "Evening"), titles(list));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1590273698_1c18543f1c_PlaylistManager.readStatus(app));
    }

    @Test
    public void columnsFollowTheWidthUnlessTurnedOff() {
        // 320 pixels wide, aiming at 160 / 2 = 80 pixels a column: four columns.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(AppPreferences.REFERENCE_GRID_WIDTH, 160).commit();
        RecyclerView list = launch();
        // The asserted 320-pixel width is the figure the column comment above works from.
        assertEquals(320, list.getWidth());
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        // Detached and attached again, as on rotation, the grid keeps its columns.
        ViewGroup parent = (ViewGroup) list.getParent();
        parent.removeView(list);
        parent.addView(list);
        // Still four columns after the remove and add, so reattaching does not recompute a
        // different count.
        assertEquals(4, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());

        controller.destroy();
        // The 160-pixel reference width stays stored, yet the count no longer follows it: 2
        // instead of 4.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(AppPreferences.OPTIMIZE_COLUMNS, false).commit();
        list = launch();
        assertEquals(2, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void tappingATrackShowsItsInfo() {
        RecyclerView list = launch();
        List<AudioItem> tracks = Audioplayer_1590273698_1c18543f1c_PlaylistManager.getCurrentPlaylist().tracks;
        // Tags are registered per URL; the second track gets only an artist, so its album and
        // genre come out as empty strings.
        ShadowMediaMetadataRetriever.addMetadata(tracks.get(0).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist One");
        ShadowMediaMetadataRetriever.addMetadata(tracks.get(0).url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album One");
        ShadowMediaMetadataRetriever.addMetadata(tracks.get(0).url, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre One");
        ShadowMediaMetadataRetriever.addMetadata(tracks.get(1).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist Two");

        AlertDialog first = tap(list, 0);
        assertEquals("Morning", shadowOf(first).getTitle());
        // The message is the track_info string filled with artist, album, genre, an empty fourth
        // value and the track's description.
        assertEquals(app.getString(R.string.track_info, "Artist One", "Album One", "Genre One", "", "A calm start of the day."), shadowOf(first).getMessage());
        first.dismiss();

        AlertDialog second = tap(list, 1);
        assertEquals("River", shadowOf(second).getTitle());
        assertEquals(app.getString(R.string.track_info, "Artist Two", "", "", "", "Water over stones."), shadowOf(second).getMessage());
        second.dismiss();

        // Answered from the cache: a change of the tags since is not read.
        ShadowMediaMetadataRetriever.addMetadata(tracks.get(0).url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Changed");
        assertTrue(shadowOf(tap(list, 0)).getMessage().toString().startsWith("Artist: Artist One\n"));
    }

    @Test
    public void unreadableTrackEndsInTheDialogWithoutTagsOrAToast() {
        RecyclerView list = launch();
        String url = Audioplayer_1590273698_1c18543f1c_PlaylistManager.getCurrentPlaylist().tracks.get(0).url;
        // Makes the retriever throw for this URL's data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException("Cannot open the audio"));
        AlertDialog dialog = tap(list, 0);
        assertEquals("Morning", shadowOf(dialog).getTitle());
        // The dialog still shows, with every tag empty, and the exception's own message is
        // toasted.
        assertEquals(app.getString(R.string.track_info, "", "", "", "", "A calm start of the day."), shadowOf(dialog).getMessage());
        assertEquals("Cannot open the audio", ShadowToast.getTextOfLatestToast());
        dialog.dismiss();

        // Without a network the lookup fails with a code whose message is not kept: a toast, no dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clicked directly rather than through tap(), because no info dialog is expected to
        // replace the progress dialog.
        list.getChildAt(1).performClick();
        host.await(() -> app.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog remains the latest dialog, so nothing was shown after it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertNull(shadowOf(controller.get()).getDialogById(3));
    }

    /**
     * setup() takes the activity through creation to visible; the grid is taken as the first child
     * of the content view.
     */
    private RecyclerView launch() {
        controller = Robolectric.buildActivity(Audioplayer_1590273698_1c18543f1c.class).setup();
        RecyclerView list = (RecyclerView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Three rows match the three tracks the playlist is expected to hold; waiting lets the
        // services load or expand it.
        host.await(() -> list.getChildCount() == 3);
        return list;
    }

    /**
     * Reads only the children currently bound, which here are all three rows.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    /**
     * Taps the track: the progress dialog shows while the lookup runs, then is removed for the info
     * dialog (Robolectric's removeDialog drops it without dismissing it).
     */
    private AlertDialog tap(RecyclerView list, int position) {
        list.getChildAt(position).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Checked straight after the click, before any looper step, so the progress dialog is
        // shown synchronously.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits on identity: any newer latest dialog ends the wait.
        host.await(() -> ShadowDialog.getLatestDialog() != progress);
        // Nothing is held under id 3 once the lookup has finished.
        assertNull(shadowOf(controller.get()).getDialogById(3));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
