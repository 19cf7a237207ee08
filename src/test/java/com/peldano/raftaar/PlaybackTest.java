/*
 * Drives the Audio328767 and Audio328770 screens through clicks, menu items and context items,
 * then checks both the views and the AudioService state that the host exposes. Each action is
 * followed by host.run, so intents the screens start reach the service before anything is
 * asserted. Main-looper time is advanced with idleFor so that tracks end or periodic view updates
 * fire. Before each test every media source is given a 5000 ms duration, which is where 0:05, the
 * seek bar maximum of 5000 and the five-second waits come from.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Playback from the screens through the real AudioService; the media player is Robolectric's, with
 * every track five seconds long.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private Host host;
    /**
     * Kept so reopenedScreenAdoptsThePlayingServicePlaylist can take the first screen through
     * pause, stop and destroy.
     */
    private ActivityController<Audio328767> controller;
    private Audio328767 screen;

    @Before
    public void openScreen() {
        // Every data source reports 5000 ms, so a 5000 ms idle is exactly long enough for a
        // playing track to end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        host = new Host();
        // setup takes the activity through create, start and resume; the host.run after it lets
        // whatever the screen started on creation reach the service before the test acts.
        controller = Robolectric.buildActivity(Audio328767.class).setup();
        screen = controller.get();
        host.run();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so only rows on
     * screen can be tapped this way.
     */
    private void tapRow(int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.run();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        // Row 1 is the second track; the title, the total time and the seek bar maximum all follow
        // its 5000 ms duration.
        tapRow(1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening", host.audioService.getCurrentItem().title);
        assertEquals("Evening", text(R.id.track_title));
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(5000, ((SeekBar)screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        tapRow(0);
        click(R.id.pause);

        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // While paused the current-time label toggles its visibility, so after 500 ms of looper
        // time it must differ from the value read just before.
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(time.getVisibility() != before);

        // Play resumes the paused track rather than starting another, so row 0's track is still
        // current.
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Morning", host.audioService.getCurrentItem().title);
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() {
        tapRow(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as if the user had dragged to 2000 ms (fromUser true), which is what
        // makes the screen seek the service.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();

        assertEquals(2000, host.audioService.getCurrentPosition());
        // 2000 ms is shown as whole seconds, 0:02.
        assertEquals("0:02", text(R.id.time_current));
        // The bar follows the playing track every second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(seekBar.getProgress() > 2000);
    }

    @Test
    public void nextAndPreviousMoveThePlayingTrack() {
        tapRow(0);
        // From row 0, next moves the service to row 1 and previous brings it back to row 0.
        click(R.id.next);
        assertEquals("Evening", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning", host.audioService.getCurrentItem().title);
    }

    @Test
    public void whileAnotherPlaylistPlaysNextOnlyMovesTheCursorAndWithoutAPlaylistItSaysSo() {
        // Screen 328770 has no playlist until its manager answers
        Audio328770 radio = Robolectric.buildActivity(Audio328770.class).setup().get();
        // Pressed before host.run lets the manager answer, so next can only show a toast.
        radio.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        host.run();
        // Selecting row 0 on the other screen makes its playlist the one the service plays,
        // starting with that screen's first track.
        radio.onTrackSelected(0);
        host.run();

        // With the other screen's playlist playing, next here only activates row 0 of this list,
        // and the service stays on the other screen's track.
        click(R.id.next);
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(0).itemView.isActivated());
        assertEquals("Intro", host.audioService.getCurrentItem().title);
    }

    @Test
    public void repeatButtonCyclesItsModesAndTheServiceFollowsThemAtTheEnd() {
        // Starts at the last row, index 3, so that the track's end shows what each repeat mode
        // does.
        screen.onTrackSelected(3);
        host.run();
        // Each click moves the mode one step, OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
        // the service following and the choice stored in preferences under REPEAT_MODE.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.peldano.raftaar.AudioActivity", 0)
                .getString("REPEAT_MODE", null));

        // The last track ends and the first one follows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        // Lets the service act on the track's end; with ALL_TRACKS, index 3 wraps to index 0,
        // Morning.
        host.run();
        assertEquals("Morning", host.audioService.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, host.audioService.getRepeatMode());
        // The same end under OFF leaves nothing to follow, so the service stops.
        screen.onTrackSelected(3);
        host.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        host.run();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleButtonShufflesTheServicePlaylistAndIsSaved() {
        tapRow(0);
        // Shuffle is set on the service and saved under PLAYLIST_MODE; the shuffle_mode_off menu
        // item maps back to SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals("SHUFFLE", screen.getSharedPreferences("com.peldano.raftaar.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void stopFromTheMenuResetsTheControls() {
        tapRow(0);
        // Stop resets the current time to 0:00 and shows play; with no current track left,
        // goto_current_track can only toast.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();

        assertTrue(host.audioService.isStopped());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowMenuPausesPlaysRestartsAndStopsItsTrack() {
        // Host.contextItem yields row 2's menu item for the group, or null when that row's menu
        // lacks it, which the last assertion relies on.
        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_PLAY_PLAYLIST_ITEM));
        host.run();
        assertEquals("Night", host.audioService.getCurrentItem().title);

        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_PAUSE));
        host.run();
        assertTrue(host.audioService.isPaused());

        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_PLAY));
        host.run();
        assertTrue(host.audioService.isPlaying());

        // Seeking to 3000 first makes the restart visible: afterwards the position must be under
        // 1000 ms.
        host.audioService.seekTo(3000);
        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_RESTART_TRACK));
        host.run();
        assertTrue(host.audioService.getCurrentPosition() < 1000);

        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_STOP));
        host.run();
        assertTrue(host.audioService.isStopped());
        // Only the row of the current track offers them
        assertNull(Host.contextItem(screen, 1, Audio328767.OPTIONS_MENU_GROUP_PAUSE));
    }

    @Test
    public void reopenedScreenAdoptsThePlayingServicePlaylist() {
        tapRow(1);
        // Repeat is set to ONE_TRACK before the screen is destroyed; the service outlives the
        // screen and keeps playing.
        click(R.id.indicator_repeat);
        Playlist playing = host.audioService.getPlaylist();
        controller.pause().stop().destroy();
        host.run();

        // The new screen takes over the service's own Playlist object (assertSame), so its title,
        // activated row and repeat mode match what was playing.
        Audio328767 reopened = Robolectric.buildActivity(Audio328767.class).setup().get();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertSame(playing, host.audioService.getPlaylist());
        assertEquals("Evening", ((TextView)reopened.findViewById(R.id.track_title)).getText().toString());
        RecyclerView list = reopened.findViewById(R.id.recycler);
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isActivated());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playing.repeatMode);
    }

    @Test
    public void shareWhilePlayingNamesTheTrackAndItsLink() {
        tapRow(2);
        // The share text is "Listening to", then the title and then the track URI.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Night http://localhost:8765/tracks/night.wav",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void screen328770PlaysATappedRowAndPauses() {
        Audio328770 radio = Robolectric.buildActivity(Audio328770.class).setup().get();
        host.run();
        RecyclerView list = radio.findViewById(R.id.recycler);
        // Row 1 of the other screen is a stream, so the service reports streaming as well as the
        // title.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        assertEquals("Raftaar Live", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isStreaming());
        assertEquals("Raftaar Live", ((TextView)radio.findViewById(R.id.track_title)).getText().toString());

        // Only isPlaying is checked after pausing a stream, not isPaused.
        radio.findViewById(R.id.pause).performClick();
        host.run();
        assertFalse(host.audioService.isPlaying());
        assertEquals(View.VISIBLE, radio.findViewById(R.id.play).getVisibility());
    }
}
