/*
 * Returned from AudioCacheService.onBind; the bind test shows that getService gives back the very
 * instance that was started.
 */
package com.melmetia.aghani.douzi;

import android.os.Binder;

// Hands a bound client the running AudioCacheService.
public class ServiceBinder extends Binder {

    private final AudioCacheService service;

    public ServiceBinder(AudioCacheService service) {
        this.service = service;
    }

    public AudioCacheService getService() {
        return service;
    }
}
