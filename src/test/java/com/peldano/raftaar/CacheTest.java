/*
 * Drives AudioCacheService from end to end against a local MediaHost, which is started before each
 * test and stopped after it. Row 2 of an Audio328767 screen is long-pressed to download, play,
 * delete or cancel its track, and Host.run delivers the resulting intents and drains the queues.
 * AsyncTasks run inline and the media player prepares without delay, so every step has finished
 * when run returns. The checks read the cache's state, the files on disk and the row's status
 * text. The last test covers saving the cache to named files and loading it back.
 */
package com.peldano.raftaar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;

import stubs.MediaHost;

/**
 * The download cache: real downloads from the stub media host, driven from the screens' row menus.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The link of the track in the screen's row 2; the cache keys everything by this string.
     */
    private static final String NIGHT = "http://localhost:8765/tracks/night.wav";

    private Host host;
    private MediaHost mediaHost;
    private Audio328767 screen;

    @Before
    public void setUp() throws IOException {
        // Runs every AsyncTask inline on the calling thread, so a task started by a menu action
        // has finished by the time the call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source reports a 5000 ms duration and no preparation delay, so playback can
        // start during Host.run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Started before the screen and Host, so the first request already finds the server
        // running.
        mediaHost = new MediaHost(MediaHost.PORT);
        mediaHost.start();
        host = new Host();
        screen = Robolectric.buildActivity(Audio328767.class).setup().get();
        // Connects the bindings before any row is long-pressed.
        host.run();
    }

    @After
    public void tearDown() {
        mediaHost.stop();
    }

    /**
     * Picks one entry from row 2's context menu, then lets every resulting intent and task run to
     * the end.
     */
    private void select(int group) {
        screen.onContextItemSelected(Host.contextItem(screen, 2, group));
        host.run();
    }

    private String rowStatus() {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 2 must have a holder; contextItem has already scrolled it into view when needed.
        return ((TextView)list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.row_status))
                .getText().toString();
    }

    @Test
    public void downloadStoresTheFileAndTheRowShowsIt() {
        select(Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_ONLY);

        assertTrue(host.cacheService.isDownloaded(NIGHT));
        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getStatus(NIGHT));
        // The stored file must be exactly as long as the host's answer, 44 + 5 * 16000 = 80044
        // bytes.
        assertEquals(44 + 5 * 16000, new File(host.cacheService.getFilePath(NIGHT)).length());
        assertEquals("Downloaded", rowStatus());
        // A download-only action must not start playback.
        assertNull(host.audioService.getCurrentItem());
    }

    @Test
    public void downloadAndPlayPlaysFromTheFile() {
        select(Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_PLAY);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Night", host.audioService.getCurrentItem().title);
        // Playback must come from the cached file rather than from the stream.
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void anAlreadyCachedTrackIsNotFetchedAgain() {
        select(Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_ONLY);
        // With the host stopped, any new fetch would fail, so the READY state and the playback
        // below show that the stored file was reused.
        mediaHost.stop();

        assertTrue(host.cacheService.downloadFile(NIGHT, false, true));
        host.run();
        assertEquals(CacheItem.CacheState.READY, host.cacheService.getStatus(NIGHT));
        assertEquals("Night", host.audioService.getCurrentItem().title);
    }

    @Test
    public void deleteRemovesTheFileAndTheRowShowsIt() {
        select(Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_ONLY);
        File file = new File(host.cacheService.getFilePath(NIGHT));
        select(Audio328767.OPTIONS_MENU_GROUP_DELETE_DOWNLOAD);

        // Both the file on disk and the cache's record must be gone.
        assertFalse(file.exists());
        assertFalse(host.cacheService.isDownloaded(NIGHT));
        // The status text is empty again, as it is for a track that was never downloaded.
        assertEquals("", rowStatus());
        // The row offers the download again
        assertTrue(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_ONLY) != null);

        // A deletion that ends after the service is destroyed
        select(Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_ONLY);
        // Returns at once; the file must be gone after the queues drain, even though onDestroy ran
        // before that.
        assertTrue(host.cacheService.deleteCachedFile(NIGHT));
        host.cacheService.onDestroy();
        host.run();
        assertFalse(file.exists());
    }

    @Test
    public void cancelStopsTheDownload() {
        // The cache marks the track DOWNLOADING, as the downloader's first report does
        host.cacheService.setStatus(NIGHT, CacheItem.CacheState.DOWNLOADING);
        screen.onContextItemSelected(Host.contextItem(screen, 2, Audio328767.OPTIONS_MENU_GROUP_CANCEL_DOWNLOAD));
        // The cancel goes out as a started-service intent for FileDownloader; the cache does not
        // handle it itself.
        Intent cancel = shadowOf(host.app).getNextStartedService();
        assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());

        // The cancel reaches the downloader before its queued download reads the file
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Intent download = new Intent(host.app, FileDownloader.class);
        download.putExtra("com.peldano.raftaar.extra.FROM_URI", NIGHT);
        download.putExtra("com.peldano.raftaar.extra.TO_PATH", host.cacheService.reserveFilePath(NIGHT));
        // The cancel goes through onStartCommand, as the system would deliver it, and then the
        // download is handled directly on this thread.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        host.run();

        // The result must be CANCELLED rather than ERROR, and no file may remain at the reserved
        // path.
        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getStatus(NIGHT));
        assertFalse(new File(host.cacheService.reserveFilePath(NIGHT)).exists());
    }

    @Test
    public void anHtmlAnswerFailsTheDownload() {
        // This address answers with an HTML page instead of audio; the download must end in ERROR
        // and not count as downloaded.
        host.cacheService.downloadFile("http://localhost:8765/7.html", false, false);
        host.run();
        assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getStatus("http://localhost:8765/7.html"));
        assertFalse(host.cacheService.isDownloaded("http://localhost:8765/7.html"));
    }

    /**
     * Sends a cache action intent with the file name extra, as an outside caller would, and then
     * lets it run.
     */
    private void cacheIntent(String action, String fileName) {
        Intent intent = new Intent("com.peldano.raftaar.AudioCache.action." + action, null, host.app,
                AudioCacheService.class);
        intent.putExtra("com.peldano.raftaar.extra.FILENAME", fileName);
        host.deliver(intent);
        host.run();
    }

    @Test
    public void theSavedCacheComesBackAndAPendingLoadSavesFirst() {
        select(Audio328767.OPTIONS_MENU_GROUP_DOWNLOAD_ONLY);
        cacheIntent("SAVE_CACHE", "saved.dat");
        cacheIntent("LOAD_CACHE", "other.dat");
        // Loading other.dat leaves the cache without NIGHT, so a load replaces the cache's
        // contents rather than merging with them.
        assertFalse(host.cacheService.contains(NIGHT));

        cacheIntent("LOAD_CACHE", "saved.dat");
        // Loading saved.dat again brings back the downloaded entry.
        assertTrue(host.cacheService.isDownloaded(NIGHT));

        // The loaded file is saved before the next one loads
        host.cacheService.requestPendingLoad("third.dat");
        host.run();
        // saved.dat still exists and NIGHT is gone, so the contents loaded from saved.dat were
        // written back before third.dat replaced them.
        assertTrue(host.app.getFileStreamPath("saved.dat").exists());
        assertFalse(host.cacheService.contains(NIGHT));
    }
}
