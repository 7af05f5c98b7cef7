/*
 * Parcelled cache maps also store each status by its name.
 */
package com.melmetia.aghani.douzi;

// The state of one cache entry. Broadcasts carry it by name.
public enum CacheStatus {
    NONE,
    READY,
    QUEUED,
    DOWNLOADING,
    DOWNLOADED,
    CANCELLED,
    ERROR
}
