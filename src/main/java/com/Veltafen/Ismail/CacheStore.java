/*
 * Declares the cache's writes and reads by URI. AudioCacheMap implements it: it creates an item on
 * the first write for a URI, returns an unstored empty item for unknown URIs, and calls the
 * listener only from setState.
 */
package com.Veltafen.Ismail;

import com.Veltafen.Ismail.CacheItem.CacheState;

/**
 * Holds the cache items of the audio cache, keyed by their URI.
 */
interface CacheStore {

    /**
     * Told of every change of an item's state.
     */
    interface Listener {
        void onStateChanged(String uri, CacheState state);
    }

    void setListener(Listener listener);

    void setPriority(String uri, int priority);

    void setState(String uri, int priority, CacheState state);

    void setState(String uri, CacheState state);

    void setPath(String uri, String path);

    void setCached(String uri, boolean cached);

    CacheItem getItem(String uri);

    CacheState getState(String uri);

    String getPath(String uri);

    String getFilePath(String uri);

    String createTempPath(String uri);

    boolean contains(String uri);

    boolean isCached(String uri);

    String getCacheDirectory();
}
