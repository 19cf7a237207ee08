/*
 * A single-method callback through which a metadata read passes its result, which may be null, to
 * its caller.
 */
package com.peldano.raftaar;

/**
 * Receives what a metadata task read from a track, or null when nothing could be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackMetadata trackInfo);
}
