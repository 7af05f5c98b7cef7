/*
 * Set as a map's listener. It reads service.listener on every call, so a client listener set later
 * takes effect without replacing this object.
 */
package com.melmetia.aghani.douzi;

// Hands a status change in the service's map to its broadcast and to the client's listener.
public class ServiceCacheListener implements CacheListener {

    final AudioCacheService service;

    public ServiceCacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChange(String uri, CacheStatus status) {
        // The broadcast goes out first and then the client listener runs, both on the thread that
        // changed the status.
        service.broadcastStatusChange(uri, status);
        if(service.listener != null) {
            service.listener.onStatusChange(uri, status);
        }
    }
}
