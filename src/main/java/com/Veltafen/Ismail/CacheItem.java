/*
 * Holds one mutable cache entry. A new item starts with an empty path, priority 0, state NONE and
 * cached false, and empty() gives one with an empty URI.
 */
package com.Veltafen.Ismail;

/**
 * One cached file: the remote URI, the local path it is stored at, and the state of its caching.
 */
final class CacheItem {

    enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR
    }

    final String uri;
    String path = "";
    int priority;
    CacheState state = CacheState.NONE;
    boolean cached;

    CacheItem(String uri) {
        this.uri = uri;
    }

    /**
     * An item for no URI, in state NONE and not cached.
     */
    static CacheItem empty() {
        return new CacheItem("");
    }
}
