package com.melmetia.aghani.douzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheLoader results to the service. Results for any file other than loadingFile are
 * ignored.
 */
public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if ("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.LOADED".equals(action))
        {
            String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            // This drops late results from a load that is no longer the current one.
            if ((filename != null) && (filename.equals(this.service.loadingFile)))
            {
                this.service.loadedFile = filename;
                // The loaded map replaces the current one outright; unsaved changes in the old map
                // are lost.
                this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.melmetia.aghani.douzi.extra.AUDIO_CACHE"));
                if (filename.equals(this.service.pendingFile)) {
                    this.service.pendingFile = "";
                }
                this.service.cache.setListener(new LoaderCallback(this));
                // cache and loadedFile are set before LOADED is broadcast, so listeners already
                // see the new cache.
                this.service.broadcastLoaded(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
        else if ("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
        {
            String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if ((filename != null) && (filename.equals(this.service.loadingFile)))
            {
                // On cancel or error, loadedFile and cache keep their previous values.
                this.service.broadcastCancelled(filename);
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
        else if ("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.ERROR".equals(action))
        {
            String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if ((filename != null) && (filename.equals(this.service.loadingFile)))
            {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFile = "";
            }
        }
    }
}
