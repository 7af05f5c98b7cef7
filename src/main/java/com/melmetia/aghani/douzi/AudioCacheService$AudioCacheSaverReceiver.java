package com.melmetia.aghani.douzi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies AudioCacheSaver results. Only a result for savingFile is acted on.
 */
public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {
    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service)
    {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        String filename;
        if ("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.SAVED".equals(action))
        {
            filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if ((filename != null) && (filename.equals(this.service.savingFile)))
            {
                this.service.broadcastSaved(filename);
                // Saving state is cleared before the pending load, so a later save of the same
                // file is not blocked.
                this.service.saving = false;
                this.service.savingFile = "";
                // Saved, cancelled and error all go on to the pending load. A failed save still
                // switches files, and the unsaved map is then replaced.
                if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
        else if ("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
        {
            filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if ((filename != null) && (filename.equals(this.service.savingFile)))
            {
                this.service.broadcastCancelled(filename);
                this.service.saving = false;
                this.service.savingFile = "";
                if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
        else if ("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.ERROR".equals(action))
        {
            filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if ((filename != null) && (filename.equals(this.service.savingFile)))
            {
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFile = "";
                if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                {
                    this.service.loadCache(this.service.pendingFile);
                    this.service.pendingFile = "";
                }
            }
        }
    }
}
