package com.melmetia.aghani.douzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mirrors FileDownloader progress into the cache. Broadcasts for URIs that have no cache item are
 * ignored.
 */
public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String fromUri;
        if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADING".equals(action))
        {
            fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
            // Receivers are unregistered in onDestroy before cache is set to null, so cache is
            // reachable here.
            if ((fromUri == null) || (fromUri.length() <= 0) || (!this.service.cache.hasItem(fromUri))) {
                return;
            }

            String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.TO_PATH");
            service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
            service.broadcastDownloading(fromUri, filename);
        }
        // This is a separate if statement, but a DOWNLOADING action matches none of its branches.
        if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADED".equals(action))
        {
            fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.hasItem(fromUri)))
            {
                String toPath = intent.getStringExtra("com.melmetia.aghani.douzi.extra.TO_PATH");
                // The entry is marked downloaded before the status changes, so a status listener
                // already sees it as downloaded.
                this.service.cache.setDownloaded(fromUri, true);
                this.service.cache.setStatus(fromUri, CacheStatus.DOWNLOADED);
                boolean autoPlay = intent.getBooleanExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoPlay);
            }
        }
        else if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.CANCELLED".equals(action))
        {
            fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.hasItem(fromUri)))
            {
                // A cancel only updates the status; the service sends no broadcast of its own.
                this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
            }
        }
        else if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.ERROR".equals(action))
        {
            fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
            if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.hasItem(fromUri)))
            {
                this.service.cache.setStatus(fromUri, CacheStatus.ERROR);
                String errorMessage = intent.getStringExtra("com.melmetia.aghani.douzi.extra.ERROR_MESSAGE");
                // An error with a message names the URI in FILE and the message in ERROR_MESSAGE;
                // one without a message sends an ERROR with an empty FILE.
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    this.service.broadcastErrorMessage(fromUri, errorMessage);
                } else
                    this.service.broadcastError();
            }
        }
    }
}
