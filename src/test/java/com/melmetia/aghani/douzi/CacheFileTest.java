/*
 * Tests how AudioCacheService saves and loads its map: SAVE_CACHE and LOAD_CACHE with and without
 * a filename, play switching between files, saving on destroy, and an unreadable file.
 * AudioCacheSaver and AudioCacheLoader run as started services through AndroidHost, and each test
 * waits for the broadcast that names its file.
 */
package com.melmetia.aghani.douzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CacheFileTest {

    static final String FILENAME = "com.melmetia.aghani.douzi.extra.FILENAME";
    static final String SONG = AudioCacheServiceTest.SONG;

    private final AndroidHost host = new AndroidHost();

    private void awaitBroadcast(String action, String filename) throws InterruptedException {
        // Matches the FILENAME extra as well as the action, because saves and loads of several
        // files can be recorded.
        host.await(() -> host.broadcasts(action).stream()
                .anyMatch(intent -> filename.equals(intent.getStringExtra(FILENAME))));
    }

    private AudioCacheService play(AudioCacheService service, String filename) throws InterruptedException {
        // Clears earlier broadcasts first, so that a LOADED left over from an earlier play of the
        // same file cannot end the wait at once.
        shadowOf(host.app).clearBroadcastIntents();
        service.play(filename);
        awaitBroadcast("com.melmetia.aghani.douzi.AudioCache.broadcast.LOADED", filename);
        return service;
    }

    @Test
    public void saveWithoutFilenameWritesTheDefaultFile() throws InterruptedException {
        AudioCacheService service = host.send(AudioCacheServiceTest.START);
        service.setStatus(SONG, CacheStatus.READY);

        host.send("com.melmetia.aghani.douzi.AudioCache.action.SAVE_CACHE");

        // With no FILENAME extra, the save goes to com.melmetia.aghani.douzi_cache.dat.
        awaitBroadcast("com.melmetia.aghani.douzi.AudioCache.broadcast.SAVED", "com.melmetia.aghani.douzi_cache.dat");
        assertTrue(host.app.getFileStreamPath("com.melmetia.aghani.douzi_cache.dat").length() > 0);
    }

    @Test
    public void loadReplacesTheMapWithTheSavedOne() throws InterruptedException {
        AudioCacheService service = host.send(AudioCacheServiceTest.START);
        service.setFilePath(SONG, "/music/song.mp3");
        service.setDownloaded(SONG, true);
        service.setStatus(SONG, CacheStatus.DOWNLOADED);
        host.send(new Intent("com.melmetia.aghani.douzi.AudioCache.action.SAVE_CACHE").putExtra(FILENAME, "songs.dat"));
        awaitBroadcast("com.melmetia.aghani.douzi.AudioCache.broadcast.SAVED", "songs.dat");
        // Keeps the map object in use at save time, to show below that a load installs a new
        // object instead of changing this one.
        CacheStore saved = service.cache;
        // Changes the live map after the save, so a DOWNLOADED status after the load must come
        // from the file.
        service.setStatus(SONG, CacheStatus.ERROR);

        host.send(new Intent("com.melmetia.aghani.douzi.AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "songs.dat"));
        awaitBroadcast("com.melmetia.aghani.douzi.AudioCache.broadcast.LOADED", "songs.dat");

        assertNotSame(saved, service.cache);
        assertEquals(CacheStatus.DOWNLOADED, service.getStatus(SONG));
        assertTrue(service.isCached(SONG));
        assertEquals("/music/song.mp3", service.getFilePath(SONG));
        assertEquals("song.mp3", service.getDisplayName(SONG));

        service.setStatus(SONG, CacheStatus.QUEUED);
        host.run();
        // Index 2: before the load, setStatus sent DOWNLOADED and ERROR, while setFilePath and
        // setDownloaded sent nothing. The third broadcast therefore shows that the loaded map got
        // a listener.
        Intent last = host.broadcasts("com.melmetia.aghani.douzi.AudioCache.broadcast.STATUS_CHANGE").get(2);
        assertEquals("QUEUED", last.getStringExtra("com.melmetia.aghani.douzi.extra.STATUS"));
    }

    @Test
    public void playSavesTheLoadedFileThenLoadsTheNext() throws InterruptedException {
        // a.dat does not exist yet, so this play loads an empty map.
        AudioCacheService service = play(host.send(AudioCacheServiceTest.START), "a.dat");
        service.setStatus(SONG, CacheStatus.READY);

        // Switching to b.dat saves a.dat and loads b.dat, which is still missing, so the entry is
        // gone.
        play(service, "b.dat");
        awaitBroadcast("com.melmetia.aghani.douzi.AudioCache.broadcast.SAVED", "a.dat");
        assertFalse(service.hasItem(SONG));

        service.play("b.dat");
        // Playing the file that is already loaded starts no saver or loader.
        assertNull(shadowOf(host.app).getNextStartedService());

        play(service, "a.dat");
        assertEquals(CacheStatus.READY, service.getStatus(SONG));
    }

    @Test
    public void destroySavesTheLoadedFile() throws InterruptedException {
        AudioCacheService service = play(host.send(AudioCacheServiceTest.START), "a.dat");
        service.setStatus(SONG, CacheStatus.READY);

        // Removing the controller makes the next send build a fresh service, as after a real
        // restart.
        host.services.remove(AudioCacheService.class.getName()).destroy();
        awaitBroadcast("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.SAVED", "a.dat");

        AudioCacheService restarted = play(host.send(AudioCacheServiceTest.START), "a.dat");
        assertNotSame(service, restarted);
        assertEquals(CacheStatus.READY, restarted.getStatus(SONG));
    }

    @Test
    public void unreadableFileKeepsTheMapAndBroadcastsError() throws Exception {
        // Writes bytes that are not a parcelled map, so the loader fails in unmarshall or
        // createFromParcel.
        try (FileOutputStream out = host.app.openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes(StandardCharsets.UTF_8));
        }
        AudioCacheService service = host.send(AudioCacheServiceTest.START);
        service.setStatus(SONG, CacheStatus.READY);

        host.send(new Intent("com.melmetia.aghani.douzi.AudioCache.action.LOAD_CACHE").putExtra(FILENAME, "bad.dat"));
        host.await(() -> !host.broadcasts("com.melmetia.aghani.douzi.AudioCache.broadcast.ERROR").isEmpty());

        assertEquals("", host.broadcasts("com.melmetia.aghani.douzi.AudioCache.broadcast.ERROR").get(0)
                .getStringExtra("com.melmetia.aghani.douzi.extra.FILE"));
        // The READY entry set before the failed load is still there, so the service has kept its
        // current map.
        assertEquals(CacheStatus.READY, service.getStatus(SONG));
    }
}
