/*
 * Every key is a track's source URI; downloadFile returns false when the cache refuses the
 * request, as it does without a network.
 */
package com.rennotia.djopusviral;

/**
 * The calls that the app's screens make on AudioCacheService once they are bound to it.
 */
public interface CacheServiceApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    void switchToCache(String filename);

    boolean isCached(String key);

    String getItemPath(String key);

    boolean downloadFile(String fromUri);
}
