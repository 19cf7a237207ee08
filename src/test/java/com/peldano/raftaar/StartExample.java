/*
 * Builds both screens under Robolectric with one host, then prints each screen's action bar title
 * followed by one line per row. The row at index 0 prints as two spaces, "1. ", the title, the
 * media type in lower case in brackets, and the URI.
 */
package com.peldano.raftaar;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts both screens under Robolectric, the host, and prints what each shows:
 * mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Host host = new Host();
        show(Robolectric.buildActivity(Audio328767.class).setup().get(), host);
        show(Robolectric.buildActivity(Audio328770.class).setup().get(), host);
    }

    private static void show(AndromoActivity screen, Host host) {
        // The host binds the services and hands each started intent to its service
        host.run();
        System.out.println(screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The cast holds only while the list uses a TrackListAdapter; getItem gives the AudioItem
        // behind each row.
        TrackListAdapter adapter = (TrackListAdapter)list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); ++i) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  " + (i + 1) + ". " + item.title + " (" + item.mediaType.name().toLowerCase() + ") "
                    + item.uri);
        }
    }
}
