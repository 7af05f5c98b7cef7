/*
 * Runs as an IntentService that reads the private file named by the FILENAME extra, rebuilds an
 * AudioCacheMap through its CREATOR and broadcasts the filename and the map. The action is LOADED
 * on success and also when the file does not exist; it is ERROR when the bytes cannot be read or
 * parsed.
 */
package com.melmetia.aghani.douzi;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;

// Reads an AudioCacheMap that AudioCacheSaver wrote. A file that does not exist yet loads as an
// empty map.
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
        Intent result = new Intent("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.LOADED");
        // Starts empty and is replaced only after createFromParcel succeeds, so a missing file and
        // a failed read both broadcast an empty map, never null.
        AudioCacheMap map = new AudioCacheMap();
        if (getFileStreamPath(filename).exists()) {
            Parcel parcel = Parcel.obtain();
            try (FileInputStream in = openFileInput(filename)) {
                // Sizes the buffer to the whole file so that readFully fills it in one go, because
                // unmarshall needs every byte at once.
                byte[] data = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(data);
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end, so it is rewound here; otherwise
                // createFromParcel would start reading past the data.
                parcel.setDataPosition(0);
                map = AudioCacheMap.CREATOR.createFromParcel(parcel);
            } catch (IOException | RuntimeException | AssertionError e) {
                // Bytes that are no parcelled map fail in createFromParcel, or already in
                // unmarshall where the parcel checks its own format.
                result.setAction("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.ERROR");
            } finally {
                parcel.recycle();
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
        result.putExtra("com.melmetia.aghani.douzi.extra.AUDIO_CACHE", map);
        sendBroadcast(result);
    }
}
