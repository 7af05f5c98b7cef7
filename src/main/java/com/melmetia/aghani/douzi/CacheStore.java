/*
 * Interface over the cache map, with every query and setter keyed by the URI string; AudioCacheMap
 * implements it.
 */
package com.melmetia.aghani.douzi;

// A map of audio URIs to their cache entries.
public interface CacheStore {

    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheStatus getStatus(String uri);

    CacheItem getItem(String uri);

    String getDisplayName(String uri);

    String getCacheDirectory();

    String getFilePath(String uri);

    // Where a download of this URI is written.
    String getTargetPath(String uri);

    /**
     * AudioCacheMap keeps one listener, and a later call replaces it.
     */
    void setListener(CacheListener l);

    void setStatus(String uri, CacheStatus cacheStatus);

    void setProgress(String uri, int progress);

    void setProgressState(String uri, int progress, CacheStatus cacheStatus);

    void setFilePath(String uri, String filePath);

    void setDownloaded(String uri, boolean success);
}
