/*
 * Tests AudioCacheService started through AndroidHost. It checks that START registers receivers
 * for the downloader, saver and loader results, and that binding hands out the started instance.
 * It also checks that queries answer from the map, and that status changes are broadcast and
 * passed to a client listener.
 */
package com.melmetia.aghani.douzi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    static final String START = "com.melmetia.aghani.douzi.AudioCache.action.START";
    /**
     * Its last path segment, song.mp3, becomes the display name; nothing is fetched from this
     * address in these tests.
     */
    static final String SONG = "http://127.0.0.1/music/song.mp3";

    private final AndroidHost host = new AndroidHost();

    private AudioCacheService bind() {
        AudioCacheService started = host.send(START);
        // Calls onBind directly on the started instance; the binder must wrap that same instance.
        return ((ServiceBinder) started.onBind(new Intent(host.app, AudioCacheService.class))).getService();
    }

    @Test
    public void startRegistersReceiversAndBindHandsOutTheService() {
        AudioCacheService service = host.send(START);

        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADED")));
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.SAVED")));
        assertTrue(shadowOf(host.app).hasReceiverForIntent(new Intent("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.LOADED")));
        assertSame(service, bind());
    }

    @Test
    public void queriesAnswerFromTheMap() {
        AudioCacheService service = bind();
        // An unknown URI answers from the default entry: no item and status NONE.
        assertFalse(service.hasItem(SONG));
        assertEquals(CacheStatus.NONE, service.getStatus(SONG));

        // The first setter creates the entry, so hasItem becomes true while isCached stays false
        // until setDownloaded.
        service.setFilePath(SONG, service.getTargetPath(SONG));
        service.setProgress(SONG, 40);
        assertTrue(service.hasItem(SONG));
        assertFalse(service.isCached(SONG));
        service.setDownloaded(SONG, true);

        assertTrue(service.isCached(SONG));
        assertEquals(40, service.getItem(SONG).progress);
        assertEquals("song.mp3", service.getDisplayName(SONG));
        assertEquals(service.getTargetPath(SONG), service.getFilePath(SONG));
        assertEquals(new File(service.getCacheDirectory()), new File(service.getTargetPath(SONG)).getParentFile());
        // The whole URI is hashed, so a query string alone gives a different file.
        assertNotEquals(service.getTargetPath(SONG), service.getTargetPath(SONG + "?v=2"));
    }

    @Test
    public void statusChangesAreBroadcastAndReachTheListener() {
        AudioCacheService service = bind();
        List<String> heard = new ArrayList<>();
        service.setListener((uri, status) -> heard.add(uri + " " + status));

        // setStatus and setProgressState each notify once, which gives two listener calls and two
        // STATUS_CHANGE broadcasts, in this order.
        service.setStatus(SONG, CacheStatus.QUEUED);
        service.setProgressState(SONG, 50, CacheStatus.DOWNLOADING);
        host.run();

        assertEquals(Arrays.asList(SONG + " QUEUED", SONG + " DOWNLOADING"), heard);
        assertEquals(50, service.getItem(SONG).progress);
        List<Intent> sent = host.broadcasts("com.melmetia.aghani.douzi.AudioCache.broadcast.STATUS_CHANGE");
        assertEquals(2, sent.size());
        // STATUS carries the enum name, and FILE carries the URI.
        assertEquals("DOWNLOADING", sent.get(1).getStringExtra("com.melmetia.aghani.douzi.extra.STATUS"));
        assertEquals(SONG, sent.get(1).getStringExtra("com.melmetia.aghani.douzi.extra.FILE"));
    }
}
