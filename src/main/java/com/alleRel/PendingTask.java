package com.alleRel;

/**
 * The cache work a screen waits on: the screens hold AudioCacheService as one.
 */
public interface PendingTask {

    // told whenever the status of a cached item is set
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
