package com.mivorio.dev731714.app796862;

/**
 * The cache side that a screen keeps while it is bound to AudioCacheService, and the listener
 * the service's cache map reports each item's changed state to.
 */
public interface CacheSession {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
