/*
 * Checks the broadcasts Audio328770_PlaylistManager sends as the screen loads, expands and saves
 * its playlist file, and as actions are sent to it directly. Each read returns only the broadcasts
 * since the previous read, with the shared prefix cut off, so the expected lists show their order.
 * A missing or stale file gives PLAYLIST_NOT_LOADED with a status, followed by PLAYLIST_EXPANDED
 * and PLAYLIST_SAVED. A fresh file gives PLAYLIST_LOADED, and failures give ERROR with a status.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen 328770's expandable playlist through its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions and broadcasts: broadcasts strips it and start prepends it
     * to an action name.
     */
    private static final String PREFIX = "com.peldano.raftaar.Audio328770.PlaylistManager.";

    private final Host host = new Host();
    /**
     * Declared after host because it needs host.app, and field initializers run in order; this is
     * the file the manager loads and saves.
     */
    private final File file = host.app.getFileStreamPath("Audio328770_playlist.json");

    /**
     * Clears the recorded broadcasts after reading them, so each call sees only new ones. For
     * example, PREFIX + broadcast.ERROR with status CANCELLED_LOADING becomes "broadcast.ERROR
     * CANCELLED_LOADING", and a broadcast without a status keeps just its action.
     */
    private List<String> broadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
            if (intent.getAction().startsWith(PREFIX)) {
                String status = intent.getStringExtra("com.peldano.raftaar.PlaylistManager.extra.STATUS");
                actions.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
            }
        }
        shadowOf(host.app).clearBroadcastIntents();
        return actions;
    }

    /**
     * Row count of the screen's list, which is three after either a load or an expansion.
     */
    private int rows(Audio328770 screen) {
        return ((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    @Test
    public void firstStartExpandsAndSavesAndTheNextStartLoadsTheFile() {
        // With no file yet the manager reports NOT_FOUND, then expands and saves, writing the file
        // that the second screen then loads.
        Robolectric.buildActivity(Audio328770.class).setup();
        host.run();
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND", "broadcast.PLAYLIST_EXPANDED",
                "broadcast.PLAYLIST_SAVED"), broadcasts());
        assertTrue(file.exists());

        Audio328770 second = Robolectric.buildActivity(Audio328770.class).setup().get();
        host.run();
        assertEquals("broadcast.PLAYLIST_LOADED", broadcasts().get(0));
        assertEquals(3, rows(second));
    }

    @Test
    public void aFileOlderThanADayIsExpandedAgain() {
        ActivityController<Audio328770> first = Robolectric.buildActivity(Audio328770.class).setup();
        host.run();
        first.pause().stop().destroy();
        host.run();
        // 25 hours back is 90,000,000 ms, more than a day's 86,400,000, so the file counts as
        // stale; the bare broadcasts call then discards the first run's broadcasts.
        file.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
        broadcasts();

        Audio328770 screen = Robolectric.buildActivity(Audio328770.class).setup().get();
        host.run();
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED STALE", "broadcast.PLAYLIST_EXPANDED",
                "broadcast.PLAYLIST_SAVED"), broadcasts());
        assertEquals(3, rows(screen));
    }

    @Test
    public void refreshShowsProgressWhileExpanding() {
        Audio328770 screen = Robolectric.buildActivity(Audio328770.class).setup().get();
        host.run();
        MenuItem refresh = ((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);

        // Refresh expands the item's action view at once and collapses it only after host.run lets
        // the expansion finish.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertTrue(broadcasts().contains("broadcast.PLAYLIST_EXPANDED"));
    }

    @Test
    public void restartReloadsASavedPlaylist() {
        ActivityController<Audio328770> controller = Robolectric.buildActivity(Audio328770.class).setup();
        host.run();
        // Stopping and restarting the same activity loads the saved file rather than expanding
        // again.
        controller.pause().stop();
        host.run();
        broadcasts();

        controller.restart().resume();
        host.run();
        assertEquals("broadcast.PLAYLIST_LOADED", broadcasts().get(0));
    }

    /**
     * Sends an action straight to the manager with a file-name extra, without going through a
     * screen.
     */
    private void start(String action, String fileName) {
        Intent intent = new Intent(PREFIX + "action." + action, null, host.app, Audio328770_PlaylistManager.class);
        intent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", fileName);
        host.deliver(intent);
        host.run();
    }

    @Test
    public void cancelEndsLoadsAndExpansionsWithCancelledStatus() {
        // A playlist is set so only the cancel can stop the later load and expand; the CANCEL sent
        // first still makes both end with ERROR and a CANCELLED status.
        Audio328770_PlaylistManager.setPlaylist(new Playlist.PlaylistBuilder(host.app).build());
        start("CANCEL", null);
        start("LOAD", "Audio328770_playlist.json");
        start("EXPAND", "Audio328770_playlist.json");
        assertEquals(List.of("broadcast.ERROR CANCELLED_LOADING", "broadcast.ERROR CANCELLED_EXPANDING"), broadcasts());
    }

    @Test
    public void badFilesMissingPlaylistsAndNamesAreErrors() throws IOException {
        // The file holds text that is not a playlist, so the load fails with ERROR_LOADING; with
        // the playlist cleared the expand fails, and an empty file name makes the save fail.
        FileOutputStream out = new FileOutputStream(file);
        out.write("not a playlist".getBytes());
        out.close();
        start("LOAD", "Audio328770_playlist.json");
        Audio328770_PlaylistManager.setPlaylist(null);
        start("EXPAND", "Audio328770_playlist.json");
        start("SAVE", "");
        assertEquals(List.of("broadcast.PLAYLIST_NOT_LOADED ERROR_LOADING", "broadcast.ERROR ERROR_EXPANDING",
                "broadcast.ERROR ERROR_SAVING"), broadcasts());
    }
}
