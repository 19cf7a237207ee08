/*
 * Robolectric tests for the Audio328770 screen. After Host.run, the adapter holds three entries,
 * including stream URIs, and sharing a row from its context menu sends the track's title and link.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio328770Test {
    private final Host host = new Host();
    private final Audio328770 screen = Robolectric.buildActivity(Audio328770.class).setup().get();

    @Test
    public void opensWithItsExpandedPlaylist() {
        // Lets the bindings connect and any queued loading finish before the adapter is read.
        host.run();

        assertEquals("Raftaar Radio", screen.getSupportActionBar().getTitle());
        // Entries are read from the adapter, so rows that are off screen can still be checked.
        TrackListAdapter adapter = (TrackListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Intro", adapter.getItem(0).title);
        assertEquals("http://localhost:8765/stream2", adapter.getItem(2).uri);
    }

    @Test
    public void sharesARowWithItsLink() {
        host.run();

        // Group 4 is given as a number; the assertion below shows that it is row 1's share entry.
        screen.onContextItemSelected(Host.contextItem(screen, 1, 4));
        assertEquals("Listening to Raftaar Live http://localhost:8765/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
