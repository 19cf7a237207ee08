/*
 * Holds one track's cache record: whether its file is downloaded, its state, the file path and the
 * resume position.
 */
package com.peldano.raftaar;

/**
 * The download cache's entry for one track URI.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Built once and returned by every empty() call, so a change to its public fields shows in all
     * later results.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public CacheState state = CacheState.NONE;
    /**
     * Where the downloaded file is, or is to be, kept.
     */
    public String filePath = "";
    /**
     * The playback position in milliseconds that the track resumes from.
     */
    public int progress;

    /**
     * The shared entry for URIs that the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
