/*
 * A ServiceCacheListener tied to the service that owns the given loader receiver.
 */
package com.melmetia.aghani.douzi;

// Reports status changes in a map that arrived through a load, through that receiver's service.
public class LoaderCallback extends ServiceCacheListener {

    public LoaderCallback(AudioCacheService.AudioCacheLoaderReceiver receiver) {
        super(receiver.service);
    }
}
