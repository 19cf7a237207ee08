/*
 * Robolectric tests for the Audio328767 screen. Each test builds and starts the activity, lets
 * Host connect the services and run the queued work, and then checks the title, the four rows, and
 * the share actions from the options menu and a row's context menu.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio328767Test {
    /**
     * Declared before screen, so the service bindings are registered before the activity starts.
     */
    private final Host host = new Host();
    private final Audio328767 screen = Robolectric.buildActivity(Audio328767.class).setup().get();

    @Test
    public void opensWithTitleControlsAndItsFourTracks() {
        // Lets the bindings connect and the queued messages and intents run before anything is
        // read.
        host.run();

        assertEquals("Raftaar Favourites", screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // getChildAt(0) is the first row on screen, which is position 0 because the list starts at
        // the top.
        assertEquals("Morning", ((TextView)list.getChildAt(0).findViewById(R.id.row_title)).getText());
        // Row 3 may be off screen, so it is read from the adapter rather than from a row view.
        assertEquals("Raftaar Live", ((TrackListAdapter)list.getAdapter()).getItem(3).title);
    }

    @Test
    public void sharesTheAppWithNoTrackAndARowWithItsLink() {
        host.run();

        // Sharing from the options menu carries no track, so the text has no title or link.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Raftaar",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Long-presses row 2 and picks the entry in the share group, just as a user would.
        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_SHARE));
        assertEquals("Listening to Night http://localhost:8765/tracks/night.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
