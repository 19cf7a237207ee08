/*
 * Runs playlist requests one at a time on an IntentService worker thread and holds the result in a
 * static playlist that getPlaylist exposes. LOAD reads a file unless it is older than a maximum
 * age, EXPAND builds a new playlist from the current one and four string-array resources and can
 * save it, and SAVE writes the current playlist to a file. Statuses go to its own private
 * SharedPreferences file and actions use its own prefix, while the extra keys match the other
 * playlist service's. A CANCEL handled in onStartCommand marks the loader, the builder and a
 * volatile flag that the worker thread checks.
 */
package com.peldano.raftaar;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */

public class Audio328770_PlaylistManager extends IntentService {

    /**
     * One playlist for all instances of this class in the process. Only a successful load or
     * expand, or setPlaylist, replaces it; failures keep the old one.
     */
    private static Playlist currentPlaylist;

    /**
     * Raised by CANCEL on the main thread and checked by the worker. It is never lowered within an
     * instance, so later queued requests see it too.
     */
    private volatile boolean cancelled;

    /**
     * The most recent loader, for a load or a save, kept so that cancellation from other threads
     * can reach it.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * The builder from the latest EXPAND. A LOAD also treats it being cancelled as a cancelled
     * load.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The last status set by this instance. Broadcast extras use it, and onDestroy checks it for
     * SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio328770_PlaylistManager() {
        // Names the worker thread.
        super("Audio328770_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gives back the playlist in fileName, or null if it is absent, too old, unreadable, cancelled
     * or failed. Cancelled and failed loads write no status.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Read before load so the time spent loading does not count toward the age.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                if (loader.isCancelled() || loader.isFailed()) {
                    // No status is written here, so LOADING from the caller stands until the
                    // caller checks for cancellation.
                    return playlist;
                }
                long ageInMs = now - loader.lastModified;
                // The age check applies only when maxAgeInMs is positive, and a negative age is
                // treated as stale. For example, with a limit of 3600000 and a file modified 2
                // hours earlier, ageInMs is 7200000, so the status is STALE and read is skipped.
                if (maxAgeInMs > 0 && (ageInMs < 0 || ageInMs > maxAgeInMs)) {
                    setStatus(PlaylistStatus.STALE);
                    playlist = null;
                } else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException, its superclass, so a missing file reports
                // NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status from the preferences file, so it answers even when no instance is running,
     * and it returns UNKNOWN if none was saved. A stored name with no matching constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences("com.peldano.raftaar.Audio328770.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success writes through a loader built around the playlist and broadcasts PLAYLIST_SAVED. A
     * null playlist, a null or empty name, or a failed write falls through to ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.write(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent localIntent = new Intent();
                localIntent.setAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_SAVED");
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", fileName);
                sendBroadcast(localIntent);
                // Keeps the success path away from the error handling below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * commit writes synchronously, so the stored status matches the field as soon as this returns.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        SharedPreferences prefs = this.getSharedPreferences("com.peldano.raftaar.Audio328770.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edits = prefs.edit();
            if (edits != null) {
                edits.putString("STATUS", s.name());
                edits.commit();
            }
        }
    }

    /**
     * The status extra says which failure happened. The filename and playlist id are included only
     * when they are given.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(localIntent);
    }

    /**
     * Reads the stored status, so the result reflects the last write by any instance.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status = getStatus(c);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save keeps its loader; in any other status, a running or pending load is flagged
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null) {
            // A builder that is running or failed is cancelled on teardown.
            if (expander.isFailed() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * The IntentService calls this default method when the service receives a start request. In
     * response to the request, this handler runs in a separate worker thread.
     * When this method returns, IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();
            if ("com.peldano.raftaar.Audio328770.PlaylistManager.action.LOAD".equals(action)) {

                // Set first, so queries show LOADING even if the filename turns out to be invalid.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME");

                // defaults to one day
                long maxAgeMs = intent.getLongExtra("com.peldano.raftaar.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                // A null or empty filename fails with ERROR_LOADING before any load.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                playlist = loadPlaylist(fileName, maxAgeMs);
                // Any of the three cancel signals turns the outcome into CANCELLED_LOADING, even
                // if a playlist was read.
                if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    // The STATUS extra carries the reason the load produced nothing.
                    if (playlist == null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.STATUS", status.name());
                        localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", fileName);
                        sendBroadcast(localIntent);
                    } else {
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before broadcasting so listeners can fetch it right away.
                            currentPlaylist = playlist;
                            localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME", fileName);
                            sendBroadcast(localIntent);
                        }
                    }
                }
                return;
            }

            if ("com.peldano.raftaar.Audio328770.PlaylistManager.action.EXPAND".equals(action)) {
                // Needs a current playlist; without one it reports ERROR_EXPANDING with neither a
                // filename nor an id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist toExpand = currentPlaylist;
                if (toExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String id = toExpand.id;

                boolean save = false;
                playlist = null;

                // Each ID defaults to 0 when absent, and getStringArray throws
                // Resources.NotFoundException for an ID with no string-array resource.
                int fileList = intent.getIntExtra("com.peldano.raftaar.PlaylistManager.extra.FILES_RES_ID", 0);
                int titleList = intent.getIntExtra("com.peldano.raftaar.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descList = intent.getIntExtra("com.peldano.raftaar.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypeList = intent.getIntExtra("com.peldano.raftaar.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                String fileName = intent.getStringExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving, but a null one does not, and that case ends
                // in ERROR_SAVING.
                if (!"".equals(fileName)) {
                    save = intent.getBooleanExtra("com.peldano.raftaar.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                }

                // Catches a cancel that came before the build; one during the build is checked
                // afterwards.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                } else {
                    if (toExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The rebuilt playlist keeps the original id and title and the copied
                            // metadata below, with tracks drawn from the four arrays.
                            expander = new Playlist.PlaylistBuilder(toExpand.id, toExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(fileList);
                                String[] titles = res.getStringArray(titleList);
                                String[] descriptions = res.getStringArray(descList);
                                String[] trackTypes = res.getStringArray(trackTypeList);
                                expander.description = toExpand.description;
                                expander.source = toExpand.source;
                                expander.type = toExpand.type;
                                expander.extra = toExpand.extra;
                                playlist = expander.build(files, titles, descriptions, trackTypes).create();
                            }
                        }
                    }
                }
                // A cancel during the build drops its result.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }
                if (playlist != null) {
                    // The expand is reported before the save, which then changes the status to
                    // SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.peldano.raftaar.Audio328770.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        localIntent.putExtra("com.peldano.raftaar.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        sendBroadcast(localIntent);
                    }
                    if (save) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                }
                return;
            }

            if ("com.peldano.raftaar.Audio328770.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the current playlist under the given name; if there is no playlist or no
                // name, the result is ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra("com.peldano.raftaar.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, fileName);
                return;
            }

            if ("com.peldano.raftaar.Audio328770.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread before queuing, which lets a CANCEL reach the busy worker
        // through the volatile fields.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.peldano.raftaar.Audio328770.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Requests a stop; super still receives the CANCEL intent, which onHandleIntent
                // ignores.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
