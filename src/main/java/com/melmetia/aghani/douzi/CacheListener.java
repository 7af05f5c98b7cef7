/*
 * Callback that AudioCacheMap calls from setStatus and setProgressState.
 */
package com.melmetia.aghani.douzi;

// Told of each status change in a CacheStore.
public interface CacheListener {
    void onStatusChange(String uri, CacheStatus status);
}
