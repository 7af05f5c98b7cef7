/*
 * Holds the state of one cached URI as plain public fields, which AudioCacheMap reads and writes
 * directly.
 */
package com.melmetia.aghani.douzi;

// One cache entry.
public class CacheItem {

    public CacheStatus status = CacheStatus.NONE;
    public int progress;
    public String filePath = "";
    public boolean downloaded;
    public String displayName = "";

    // The entry of a URI that the cache does not hold.
    public static CacheItem empty() {
        return new CacheItem();
    }
}
