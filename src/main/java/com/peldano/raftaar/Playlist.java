/*
 * Keeps a screen's tracks with a parallel order array of list indexes and a cursor, currentIndex,
 * that is a list position or -1. next and previous find the cursor's position in the play order,
 * sequential unless shuffling, and step along it under the repeat mode. PlaylistBuilder fills a
 * track list from resource arrays, expanding M3U assets, and create copies it into a new Playlist.
 * PlaylistLoader saves and restores the whole state, order and cursor included, as JSON in
 * app-private storage.
 */
package com.peldano.raftaar;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its play order, cursor and modes. The order is the sequence the
 * tracks play in: the list order, or a random one while shuffling. The cursor is a list index.
 */
public class Playlist {
    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * AUTOMATIC playlists are built or loaded by the screen itself when it opens.
     */
    public enum LoadMode {
        AUTOMATIC,
        MANUAL
    }

    /**
     * Why the cursor moves on: MANUAL for the next button, TRACK_ENDED when a track has played out.
     */
    public enum AdvanceReason {
        MANUAL,
        TRACK_ENDED
    }

    /**
     * Only read through isLoggingEnabled; nothing here sets it to true.
     */
    private static boolean loggingEnabled = false;

    public String id;
    public String title;
    public String description;
    public String source;
    public String type;
    public String extra;
    /**
     * The asset folder of the playlist's asset tracks and M3U files.
     */
    public String folder;
    public String ownerClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * order[i] is the list index played at step i; setItems fills it with 0..n-1 sized to the
     * items, and shuffle rewrites it in place.
     */
    private int[] order = new int[0];
    /**
     * -1 means no current track.
     */
    private int currentIndex = -1;

    public static boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    /**
     * True when the track types name a playlist entry, which must be expanded into its tracks.
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // Entries past the shorter array are ignored, and the files array is read only for its
        // length; one PLAYLIST type is enough to return true.
        for (int i = 0; i < types.length && i < files.length; ++i) {
            if (AudioItem.MediaType.fromName(types[i]) == AudioItem.MediaType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An invalid index clears the cursor to -1.
     */
    public void setCurrentIndex(int index) {
        // E.g. with 3 tracks, 2 is kept while 3 or -5 become -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // Index -1 never matches, even while the cursor is -1 too.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            // Equality is left to AudioItem.matches; with duplicates the first match wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Two instances of one playlist share its id.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two playlists whose ids are both null also count as the same.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * True only for this very instance.
     */
    public boolean matches(Object other) {
        return other == this;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the stored order arrays element by element, lengths included; the shuffle modes
        // are not compared.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * Gives the tracks a new random play order. The cursor stays on its track.
     */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); ++i) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        // Copies into the existing array, so its length stays equal to the item count and every
        // slot gets one index of the permutation.
        for (int i = 0; i < order.length; ++i) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves the cursor to the track that plays next and returns its index, or -1 when playback
     * ends there. A track that ends under ONE_TRACK plays again. Past the last track the cursor
     * wraps to the first when all tracks repeat or the user asked for the next one.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // A cursor of -1 skips the replay and falls through to the first track in play order.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return currentIndex;
        }
        // orderPosition gives -1 when there is no cursor, so this becomes 0 and the first track in
        // play order is chosen.
        int position = orderPosition() + 1;
        if (position >= order.length) {
            // Example, 3 tracks sequential, cursor on 2: TRACK_ENDED with OFF returns -1 and
            // leaves the cursor on 2, while MANUAL or ALL_TRACKS wraps to 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL) {
                return -1;
            }
            position = 0;
        }
        // The stored order array is used only under SHUFFLE; sequential play ignores it.
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /**
     * Moves the cursor to the track before the current one in play order, wrapping to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // With no cursor, orderPosition is -1, so this becomes -2 and wraps to the last track in
        // play order.
        int position = orderPosition() - 1;
        if (position < 0) {
            position = order.length - 1;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    private int[] playOrder() {
        // Returns the stored array itself, not a copy.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        // Sequential order is rebuilt as 0..n-1 on every call rather than kept.
        int[] sequential = new int[items.size()];
        for (int i = 0; i < sequential.length; ++i) {
            sequential[i] = i;
        }
        return sequential;
    }

    /**
     * Linear search for the cursor within the play order; -1 when the cursor is -1 or absent from
     * it.
     */
    private int orderPosition() {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; ++i) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Replacing the tracks resets order to 0..n-1, dropping any earlier shuffle, and leaves the
     * cursor untouched.
     */
    private void setItems(List<AudioItem> newItems) {
        items.clear();
        items.addAll(newItems);
        order = new int[items.size()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = i;
        }
    }

    /**
     * Builds a playlist from a screen's track arrays. Each playlist entry, an M3U file in the
     * folder, is expanded into its stream tracks.
     */
    public static class PlaylistBuilder {
        /**
         * Asset access for builders made without a context, as the playlist managers make them.
         */
        private static Context appContext;

        public String id;
        public String title;
        public String description;
        public String source;
        public String type;
        public String extra;
        public String folder;
        public String ownerClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile so a cancel set on another thread is seen by the loops in build and expand.
         */
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;

        public PlaylistBuilder(Context context) {
            // Only stores the application context in the shared static field; every other builder
            // field stays unset.
            appContext = context.getApplicationContext();
        }

        /**
         * A playlist's id is its asset folder, so a builder for an id reads that folder.
         */
        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
            this.folder = id;
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId,
                                             int descriptionsResId, int typesResId) {
            // Refreshes the static context before build so expand can open assets.
            appContext = context.getApplicationContext();
            return build(context.getResources().getStringArray(filesResId),
                    context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId),
                    context.getResources().getStringArray(typesResId));
        }

        public PlaylistBuilder build(String[] files, String[] titles, String[] descriptions, String[] types) {
            running = true;
            try {
                // Checking cancelled per entry stops between entries, and the items added so far
                // stay in the builder.
                for (int i = 0; i < files.length && !cancelled; ++i) {
                    // Missing titles, descriptions or types default to empty strings, so the files
                    // array alone sets the count; e.g. 4 files with 2 titles give items 2 and 3 an
                    // empty title.
                    String title = i < titles.length ? titles[i] : "";
                    String description = i < descriptions.length ? descriptions[i] : "";
                    AudioItem.MediaType mediaType = AudioItem.MediaType.fromName(i < types.length ? types[i] : "");
                    if (mediaType == AudioItem.MediaType.PLAYLIST) {
                        // The entry is replaced by its stream tracks, all sharing this entry's
                        // description; its own title is not used.
                        expand(files[i], description);
                    } else {
                        items.add(new AudioItem(files[i], title, description, mediaType));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                failed = true;
            } finally {
                // Cleared in finally so isRunning turns false after a failure too.
                running = false;
            }
            return this;
        }

        /**
         * An M3U entry is a URL line, titled by the #EXTINF line before it when there is one.
         */
        private void expand(String fileName, String description) throws IOException {
            // E.g. folder rock and file a.m3u give rock/a.m3u; with no folder the name is used as
            // it is.
            String path = TextUtils.isEmpty(folder) ? fileName : folder + "/" + fileName;
            // appContext is static and set only by the context-taking constructor or
            // fromResources, so one of them must have run before a playlist entry is expanded.
            InputStream in = appContext.getAssets().open(path);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String entryTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // Example: "#EXTINF:180,Song A" gives the title "Song A"; a line without a
                        // comma clears the pending title.
                        entryTitle = comma != -1 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // Without a pending #EXTINF title, the URL itself becomes the track title.
                        items.add(new AudioItem(line, entryTitle != null ? entryTitle : line, description,
                                AudioItem.MediaType.STREAM));
                        // Reset so a title applies only to the next URL line.
                        entryTitle = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        public Playlist create() {
            Playlist playlist = new Playlist();
            // With no id set, the folder serves as the playlist id.
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.description = description;
            playlist.source = source;
            playlist.type = type;
            playlist.extra = extra;
            playlist.folder = folder;
            playlist.ownerClassName = ownerClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // setItems copies the list, though not the AudioItems, so later changes to the
            // builder's list do not reach the playlist.
            playlist.setItems(items);
            // Runs after setItems because shuffle fills the order array that setItems sizes.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Same result as create; no resources are read again.
         */
        public Playlist build() {
            return create();
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isFailed() {
            return failed;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Public and volatile: setting CANCELLED from another thread stops load's read loop at its
         * next chunk.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded file was last written, in milliseconds since the epoch.
         */
        public long lastModified;

        private Playlist playlist;
        private String json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file's text. A missing file throws FileNotFoundException.
         */
        public void load(Context context, String fileName) throws IOException {
            // Resolves the name inside the app's private files folder, the one openFileInput reads
            // from.
            File file = context.getFileStreamPath(fileName);
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // A loader cancelled before it starts reads nothing, so json stays unset and read
            // returns null.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            lastModified = file.lastModified();
            InputStream in = context.openFileInput(fileName);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                // Cancelling mid-read stops the copy; the partial text is still stored, but state
                // stays CANCELLED instead of DONE.
                while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                    out.write(buffer, 0, n);
                }
                // Decoded as UTF-8, the same encoding write uses.
                json = out.toString(StandardCharsets.UTF_8.name());
            } finally {
                in.close();
            }
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * The playlist from the loaded text, or null when it is not a playlist file.
         */
        public Playlist read(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                JSONObject o = new JSONObject(json);
                Playlist p = new Playlist();
                // optString with a null fallback turns absent keys into null; the enum fields,
                // items, order and currentIndex are required, and a missing one fails the read.
                p.id = o.optString("id", null);
                p.title = o.optString("title", null);
                p.description = o.optString("description", null);
                p.source = o.optString("source", null);
                p.type = o.optString("type", null);
                p.extra = o.optString("extra", null);
                p.folder = o.optString("folder", null);
                p.ownerClassName = o.optString("owner", null);
                // valueOf throws IllegalArgumentException for an unknown name, caught below like
                // malformed JSON.
                p.loadMode = LoadMode.valueOf(o.getString("loadMode"));
                p.shuffleMode = ShuffleMode.valueOf(o.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(o.getString("repeatMode"));
                p.playerState = AudioService.PlaybackState.valueOf(o.getString("playerState"));
                JSONArray items = o.getJSONArray("items");
                List<AudioItem> list = new ArrayList<AudioItem>();
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject t = items.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioItem.MediaType.valueOf(t.getString("mediaType")));
                    item.album = t.optString("album", null);
                    item.artist = t.optString("artist", null);
                    item.year = t.optString("year", null);
                    list.add(item);
                }
                // setItems resets order to 0..n-1 before the saved order is copied over it.
                p.setItems(list);
                JSONArray order = o.getJSONArray("order");
                // Copies only as many entries as both arrays hold, so a shorter saved order leaves
                // the rest of 0..n-1 in place.
                for (int i = 0; i < order.length() && i < p.order.length; ++i) {
                    p.order[i] = order.getInt(i);
                }
                // Goes through setCurrentIndex, so a saved index outside the items becomes -1.
                p.setCurrentIndex(o.getInt("currentIndex"));
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                // Malformed text or unknown names mark the loader FAILED and reach the caller as
                // one IOException.
                state = LoaderState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
        }

        public void write(Context context, String fileName) throws IOException {
            // IOExceptions from opening or writing the file pass to the caller with state still
            // RUNNING; only JSON errors set FAILED.
            state = LoaderState.RUNNING;
            try {
                JSONObject o = new JSONObject();
                // JSONObject.put with a null value removes the key, so null fields are absent from
                // the file, and read's optString turns them back into null.
                o.put("id", playlist.id);
                o.put("title", playlist.title);
                o.put("description", playlist.description);
                o.put("source", playlist.source);
                o.put("type", playlist.type);
                o.put("extra", playlist.extra);
                o.put("folder", playlist.folder);
                o.put("owner", playlist.ownerClassName);
                o.put("loadMode", playlist.loadMode.name());
                o.put("shuffleMode", playlist.shuffleMode.name());
                o.put("repeatMode", playlist.repeatMode.name());
                o.put("playerState", playlist.playerState.name());
                // The cursor and order are saved as list indexes, so they hold only together with
                // the items in the same order.
                o.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject t = new JSONObject();
                    t.put("uri", item.uri);
                    t.put("title", item.title);
                    t.put("description", item.description);
                    t.put("album", item.album);
                    t.put("artist", item.artist);
                    t.put("year", item.year);
                    t.put("mediaType", item.mediaType.name());
                    items.put(t);
                }
                o.put("items", items);
                JSONArray order = new JSONArray();
                for (int index : playlist.order) {
                    order.put(index);
                }
                o.put("order", order);
                // MODE_PRIVATE replaces any existing file of the same name.
                FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(o.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }
    }
}
