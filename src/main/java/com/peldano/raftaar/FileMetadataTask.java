/*
 * Runs a MediaMetadataRetriever on a background thread for the first URI given to execute, then
 * passes the tags, or null, to the callback on the main thread. readTags is static and
 * package-visible, usable with any retriever that already has a data source.
 */
package com.peldano.raftaar;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track from its URI, a remote file or a local path, off the main thread.
 */
public class FileMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final TrackInfoCallback callback;

    public FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // HTTP and HTTPS URIs use the overload that takes request headers, here an empty map;
            // anything else is opened as a local path.
            if (uris[0].startsWith("http://") || uris[0].startsWith("https://")) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            } else {
                retriever.setDataSource(uris[0]);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // release declares IOException, so it is caught here; the retriever is released
            // whether reading worked or not.
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onTrackInfo(result);
    }

    /**
     * The tags of the retriever's data source, or null when it has none of them.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        TrackMetadata metadata = new TrackMetadata();
        metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (metadata.title == null && metadata.artist == null && metadata.album == null && metadata.year == null) {
            return null;
        }
        return metadata;
    }
}
