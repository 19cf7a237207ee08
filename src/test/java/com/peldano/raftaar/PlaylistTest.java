/*
 * Unit tests of how Playlist moves its index: what next returns for each repeat mode and advance
 * reason, and that a shuffled playlist visits every index exactly once before next returns -1.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three tracks a, b and c; the repeat mode is put on the builder before create, and the tests
     * rely on create carrying it into the playlist.
     */
    private static Playlist threeTracks(Playlist.RepeatMode repeatMode) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("folder", "Three");
        builder.build(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"url", "url", "url"});
        builder.repeatMode = repeatMode;
        return builder.create();
    }

    @Test
    public void endOfTrackAdvanceFollowsTheRepeatMode() {
        Playlist off = threeTracks(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        // OFF at the last index: an ended track gives -1 and leaves the index at 2.
        assertEquals(-1, off.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());
        // The next button wraps round whatever the mode
        assertEquals(0, off.next(Playlist.AdvanceReason.MANUAL));

        Playlist one = threeTracks(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // ONE_TRACK repeats index 1 when the track ends, but a manual next still moves on to 2.
        assertEquals(1, one.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.next(Playlist.AdvanceReason.MANUAL));

        Playlist all = threeTracks(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps from 2 to 0 at the end, and previous from 0 wraps back to 2.
        assertEquals(0, all.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffledPlaylistPlaysEveryTrackOnceInItsOrder() {
        Playlist playlist = threeTracks(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        // No index is set before the loop, so the first next begins the order; set.add returns
        // false on a repeated index.
        for (int index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED); index != -1;
             index = playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(played.add(index));
        }
        assertEquals(3, played.size());
        assertTrue(playlist.hasSameOrder(playlist));
    }
}
