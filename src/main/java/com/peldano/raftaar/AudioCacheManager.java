/*
 * Describes the download cache, keyed by a track's URI string: per-entry setters and getters for
 * state, progress, file path and download flag, path reservation for a track's final and partial
 * files, and a listener for state changes.
 */
package com.peldano.raftaar;

/**
 * The download cache: an entry per track URI with its state, file and playback progress.
 */
public interface AudioCacheManager {
    CacheItem getItem(String fileURI);

    String getCacheDirectory();

    void setListener(CacheStatusListener listener);

    void setProgress(String fileURI, int nProgress);

    void setProgressWithStatus(String fileURI, int nProgress, CacheItem.CacheState status);

    void setStatus(String fileURI, CacheItem.CacheState status);

    void setFilePath(String fileURI, String filePath);

    void setDownloaded(String fileURI, boolean bDownloaded);

    boolean contains(String fileURI);

    boolean isDownloaded(String fileURI);

    CacheItem.CacheState getStatus(String fileURI);

    String getFilePath(String fileURI);

    String getTempPath(String fileURI);

    String reserveFilePath(String fileURI);
}
