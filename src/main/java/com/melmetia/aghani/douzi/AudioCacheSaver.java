/*
 * Runs as an IntentService that takes the map from the AUDIO_CACHE extra and writes its parcel
 * bytes to the private file named by FILENAME, replacing what was there. It then broadcasts SAVED
 * or ERROR with the filename.
 */
package com.melmetia.aghani.douzi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

// Writes an AudioCacheMap, in its Parcelable form, to a file among the app's own files.
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.melmetia.aghani.douzi.extra.AUDIO_CACHE");
        String action = "com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            // Writes the layout that AudioCacheLoader reads back through CREATOR; a missing map
            // extra fails here as a RuntimeException and is broadcast as ERROR.
            map.writeToParcel(parcel, 0);
            out.write(parcel.marshall());
        } catch (IOException | RuntimeException e) {
            action = "com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.ERROR";
        } finally {
            parcel.recycle();
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
        sendBroadcast(result);
    }
}
