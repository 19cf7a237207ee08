/*
 * Callback interface that receives a URI together with its new cache state.
 */
package com.peldano.raftaar;

/**
 * Told of every change of an entry's state in the download cache.
 */
public interface CacheStatusListener {
    void onStatusChanged(String fileURI, CacheItem.CacheState status);
}
