/*
 * Reads the tags of one asset track for a TrackInfoCallback: doInBackground opens the descriptor
 * in a MediaMetadataRetriever and leaves tag reading to FileMetadataTask.readTags, and
 * onPostExecute forwards the result, null when the source could not be read.
 */
package com.peldano.raftaar;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track, opened as an AssetFileDescriptor, off the main thread.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final TrackInfoCallback callback;

    public AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is used; offset and length are needed because an asset
            // shares its file with the rest of the package.
            retriever.setDataSource(fds[0].getFileDescriptor(), fds[0].getStartOffset(), fds[0].getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                fds[0].close();
            } catch (IOException e) {
                // Nothing more to read from it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata result) {
        callback.onTrackInfo(result);
    }
}
