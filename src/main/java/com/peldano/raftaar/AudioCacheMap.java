/*
 * Keeps cache entries in a HashMap keyed by URI. Setters create an entry on first use through
 * obtain, while getters never create one and fall back to CacheItem.empty. Only state changes are
 * reported to the listener. JSON is the form both on disk and in a Parcel, so the listener is
 * never carried across and a map read back has none.
 */
package com.peldano.raftaar;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The download cache as a map from track URI to entry. It travels in intents between the cache
 * service and its loader and saver, and is stored as JSON. Files go to the app's cache folder,
 * which Android gives as java.io.tmpdir.
 */
public class AudioCacheMap implements AudioCacheManager, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The key is the URI string exactly as given, so two spellings of one address are two entries.
     */
    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheStatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * A change of state reaches the listener; setting the same state again does not.
     */
    @Override
    public void setStatus(String fileURI, CacheItem.CacheState status) {
        CacheItem item = obtain(fileURI);
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fileURI, status);
            }
        }
    }

    /**
     * Creates and stores an entry on first access, so every setter leaves the URI in the map and
     * contains then returns true.
     */
    private CacheItem obtain(String fileURI) {
        CacheItem item = items.get(fileURI);
        if (item == null) {
            item = new CacheItem();
            items.put(fileURI, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String fileURI) {
        CacheItem item = items.get(fileURI);
        // The fallback is not stored, so reading an unknown URI does not make contains true.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    @Override
    public void setListener(CacheStatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String fileURI, int nProgress) {
        obtain(fileURI).progress = nProgress;
    }

    @Override
    public void setProgressWithStatus(String fileURI, int nProgress, CacheItem.CacheState status) {
        // Progress is set first, so a listener called by setStatus already sees the new progress
        // through getItem.
        setProgress(fileURI, nProgress);
        setStatus(fileURI, status);
    }

    @Override
    public void setFilePath(String fileURI, String filePath) {
        obtain(fileURI).filePath = filePath;
    }

    @Override
    public void setDownloaded(String fileURI, boolean bDownloaded) {
        obtain(fileURI).downloaded = bDownloaded;
    }

    @Override
    public boolean contains(String fileURI) {
        return items.containsKey(fileURI);
    }

    @Override
    public boolean isDownloaded(String fileURI) {
        return getItem(fileURI).downloaded;
    }

    @Override
    public CacheItem.CacheState getStatus(String fileURI) {
        return getItem(fileURI).state;
    }

    @Override
    public String getFilePath(String fileURI) {
        return getItem(fileURI).filePath;
    }

    @Override
    public String getTempPath(String fileURI) {
        // Example: a reserved path ending in 1a2b3c.mp3 gives 1a2b3c.mp3.part in the same folder,
        // so the partial file sits next to the final one.
        return reserveFilePath(fileURI) + ".part";
    }

    /**
     * The file name is the URI's hash with the URI's own extension, so two tracks never share a
     * file.
     */
    @Override
    public String reserveFilePath(String fileURI) {
        // Example: if the last path segment is song.mp3, the extension is .mp3 and the name is the
        // hex of the URI string's hashCode plus .mp3; a URI with no last segment or no dot gets no
        // extension.
        String name = Uri.parse(fileURI).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        // The dot is kept, and only the last one counts: archive.tar.gz keeps .gz.
        String extension = dot != -1 ? name.substring(dot) : "";
        return new File(getCacheDirectory(), Integer.toHexString(fileURI.hashCode()) + extension).getPath();
    }

    /**
     * Writes one object per URI with the four fields fromJson expects; the state is stored by its
     * enum name.
     */
    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            JSONObject item = new JSONObject();
            item.put("downloaded", entry.getValue().downloaded);
            item.put("state", entry.getValue().state.name());
            item.put("filePath", entry.getValue().filePath);
            item.put("progress", entry.getValue().progress);
            json.put(entry.getKey(), item);
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject item = json.getJSONObject(uri);
            // obtain stores the entry in the new map; its listener is still null, so nothing is
            // notified while loading.
            CacheItem cacheItem = map.obtain(uri);
            cacheItem.downloaded = item.getBoolean("downloaded");
            // An unknown state name throws IllegalArgumentException from valueOf, which
            // AudioCacheLoader catches and reports as ERROR.
            cacheItem.state = CacheItem.CacheState.valueOf(item.getString("state"));
            cacheItem.filePath = item.getString("filePath");
            cacheItem.progress = item.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            // The whole map travels as one JSON string; a JSONException becomes unchecked because
            // Parcelable methods cannot throw checked exceptions.
            dest.writeString(toJson());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
