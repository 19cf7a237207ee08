/*
 * Fixed answers for the cache settings: each method returns a constant, so no stored preference is
 * read.
 */
package com.peldano.raftaar;

/**
 * The download cache's settings: the cache is on, downloads are kept, and tracks are downloaded
 * only when asked for.
 */
public final class CachePrefs {
    private CachePrefs() {
    }

    public static boolean isAvailable() {
        return true;
    }

    public static boolean keepDownloads() {
        return true;
    }

    public static boolean autoDownload() {
        return false;
    }
}
