/*
 * Opens the track info dialog from the screens' context menus and checks its text for asset
 * tracks, URL tracks and live streams. It also checks ShoutcastMetadata's parsing of
 * comma-separated status text. Overriding the AsyncTask executor holds background fetches in a
 * list, so each test decides when they run and can cancel, recreate or stop the stub host in
 * between. The MediaHost stub is started before each test on MediaHost.PORT and stopped after it,
 * and live streams read their status from it.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import org.junit.After;
import stubs.MediaHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The track info dialog: tags read from asset and URL tracks, Shoutcast status from the stub
 * media host for live streams.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();
    /**
     * AsyncTask work queued by the screens; it runs only when a test takes it out of this list.
     */
    private final List<Runnable> fetches = new ArrayList<>();
    private MediaHost mediaHost;
    private ActivityController<Audio328767> controller;

    @Before
    public void setUp() throws IOException {
        // Fetches run when the test says so
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        mediaHost = new MediaHost(MediaHost.PORT);
        mediaHost.start();
        controller = Robolectric.buildActivity(Audio328767.class).setup();
        host.run();
    }

    @After
    public void tearDown() {
        mediaHost.stop();
    }

    /**
     * Drains the fetches in order, running the host after each, until none are left, so a fetch
     * that queues another also runs. It then returns the newest dialog.
     */
    private Dialog trackInfo(AndromoActivity screen, int row, int group) {
        screen.onContextItemSelected(Host.contextItem(screen, row, group));
        host.run();
        while (!fetches.isEmpty()) {
            fetches.remove(0).run();
            host.run();
        }
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void assetTrackShowsTheTagsReadFromIt() {
        // Every file descriptor maps to the key "asset", so the tags added under that key are what
        // the retriever reads for any asset track.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Raftaar Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        Dialog dialog = trackInfo(controller.get(), 0, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO);
        assertEquals("Morning", text(dialog, R.id.title_text));
        assertEquals("Raftaar Ensemble", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        // No tag is added for the description, so this text does not come from the retriever.
        assertEquals("A quiet start to the day.", text(dialog, R.id.description_text));
    }

    @Test
    public void urlTrackShowsTheTagsReadFromItsUri() {
        // For a URL track the retriever is keyed by the track's URI, so the tag is added under
        // exactly that string.
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/tracks/night.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");

        Dialog dialog = trackInfo(controller.get(), 2, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO);
        assertEquals("Nights", text(dialog, R.id.album_text));
    }

    @Test
    public void liveStreamShowsTheHostsStatusWithItsSongTitle() throws IOException {
        // Opening the stream and reading from it registers one listener on the stub, which the
        // status then reports as 1 (1 unique).
        InputStream listener = new URL("http://localhost:8765/stream").openStream();
        listener.read(new byte[100]);

        Dialog dialog = trackInfo(controller.get(), 3, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO);
        listener.close();
        // The title joins the item's title, a blank line and the song title from the status.
        assertEquals("Raftaar Live\n\nRaftaar Live - Morning Raga", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 1 (1 unique)\nPeak listeners: 1\nMax listeners: 100\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void unreadableStatusFallsBackToTheItemAndIsNotFetchedAgain() {
        // With the host stopped the status can't be read, so the dialog falls back to the item's
        // own title and description.
        mediaHost.stop();
        Dialog dialog = trackInfo(controller.get(), 3, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO);
        assertEquals("Raftaar Live", text(dialog, R.id.title_text));
        assertEquals("The live stream.", text(dialog, R.id.description_text));
        dialog.dismiss();

        controller.get().onContextItemSelected(
                Host.contextItem(controller.get(), 3, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO));
        host.run();
        // The second open queues no fetch and still shows the item's title.
        assertTrue(fetches.isEmpty());
        assertEquals("Raftaar Live", text(ShadowDialog.getLatestDialog(), R.id.title_text));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheFetch() {
        Audio328767 screen = controller.get();
        screen.onContextItemSelected(Host.contextItem(screen, 3, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO));
        host.run();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is cancelled while its fetch is still queued.
        progress.cancel();
        host.run();

        // Running that fetch afterwards shows no new dialog, and the screen's pendingItem is left
        // null.
        fetches.remove(0).run();
        host.run();
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertNull(screen.pendingItem);
    }

    @Test
    public void theDialogAndARunningFetchSurviveRecreation() {
        ShadowMediaMetadataRetriever.addMetadata("http://localhost:8765/tracks/night.wav",
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
        trackInfo(controller.get(), 2, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO);
        // After recreation the dialog is shown again with the album already fetched, without
        // draining any fetch.
        controller.recreate();
        host.run();
        // Robolectric does not restore an activity's managed dialogs: do the platform's part
        controller.get().showDialog(2);
        assertEquals("Nights", text(ShadowDialog.getLatestDialog(), R.id.album_text));

        // A request for row 0 is left waiting across another recreation; clearing the list first
        // means the one fetch counted comes from the new screen.
        controller.get().onContextItemSelected(
                Host.contextItem(controller.get(), 0, Audio328767.OPTIONS_MENU_GROUP_TRACK_INFO));
        host.run();
        controller.recreate();
        host.run();
        fetches.clear();
        controller.get().showDialog(3);
        // The new screen fetches again for the pending track
        assertEquals(1, fetches.size());
    }

    @Test
    public void screen328770ShowsTheStreamStatus() {
        Audio328770 radio = Robolectric.buildActivity(Audio328770.class).setup().get();
        host.run();
        // Row 2 of the other screen is a stream, so its title line joins that item's title with
        // the same song from the status.
        Dialog dialog = trackInfo(radio, 2, 6);
        assertEquals("Raftaar Classics\n\nRaftaar Live - Morning Raga", text(dialog, R.id.title_text));
    }

    @Test
    public void statusPageParsing() {
        // Once the HTML is removed, the fields are read in order: current 3, then 1, peak 7, max
        // 50, unique 5 and bitrate 64. Everything after the sixth comma is the song title, so the
        // comma inside "A, B" stays.
        ShoutcastMetadata metadata = ShoutcastMetadata.parse("<html><body>3,1,7,50,5,64,A, B</body></html>");
        assertEquals(3, metadata.currentListeners);
        assertEquals(7, metadata.peakListeners);
        assertEquals(50, metadata.maxListeners);
        assertEquals(5, metadata.uniqueListeners);
        assertEquals(64, metadata.bitrate);
        assertEquals("A, B", metadata.getSongTitle());
        // Six fields with no title give an empty title; text with no fields, or a field that is
        // not a number, gives null.
        assertEquals("", ShoutcastMetadata.parse("0,0,0,0,0,0").getSongTitle());
        assertNull(ShoutcastMetadata.parse("<html>Not found</html>"));
        assertNull(ShoutcastMetadata.parse("1,x,2,3,4,5,Song"));
    }
}
