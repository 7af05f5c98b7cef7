/*
 * Tests downloads end to end. A local HttpServer serves a normal song, a 404, an HTML page and a
 * slow response, and AudioCacheService is started with DOWNLOAD intents. FileDownloader runs the
 * transfers on real threads while AndroidHost.await polls the service's status. The tests check
 * the status order, the file on disk, the broadcasts, cancel and delete.
 */
package com.melmetia.aghani.douzi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static final String FROM_URI = "com.melmetia.aghani.douzi.extra.FROM_URI";
    static final String TO_PATH = "com.melmetia.aghani.douzi.extra.TO_PATH";
    /**
     * The body of every response; the downloaded file must match it byte for byte.
     */
    static final byte[] AUDIO = "ID3 audio bytes".getBytes();

    private final AndroidHost host = new AndroidHost();
    /**
     * Holds the slow response after its first bytes until a test or stop() counts it down.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a held slow response cannot block
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", exchange -> respond(exchange, 200, "audio/mpeg"));
        server.createContext("/missing.mp3", exchange -> respond(exchange, 404, "audio/mpeg"));
        server.createContext("/page.mp3", exchange -> respond(exchange, 200, "text/html; charset=utf-8"));
        // Sends the first bytes, then holds the response open until the test releases it.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 means a chunked body, so the client receives the first bytes before
            // the response ends.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
                body.flush();
                release.await(10, TimeUnit.SECONDS);
                body.write(AUDIO);
            } catch (InterruptedException | IOException e) {
                // The client has gone.
            }
        });
        server.start();
        service = host.send(AudioCacheServiceTest.START);
    }

    @After
    public void stop() {
        // Releases a held slow response before stopping, so its handler does not wait out the full
        // ten seconds.
        release.countDown();
        server.stop(0);
    }

    private static void respond(HttpExchange exchange, int code, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // Sends the body whole even with a 404 code, so the downloader has to refuse the response
        // by its status code alone.
        exchange.sendResponseHeaders(code, AUDIO.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(AUDIO);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String download(String path) {
        return request(url(path));
    }

    private String request(String uri) {
        // AUTOPLAY is set to true so the test can check that the flag reaches the DOWNLOADED
        // broadcast.
        host.send(new Intent("com.melmetia.aghani.douzi.AudioCache.action.DOWNLOAD").putExtra(FROM_URI, uri)
                .putExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", true));
        return uri;
    }

    private Intent last(String action) {
        List<Intent> sent = host.broadcasts(action);
        // Returns the most recent broadcast of that action, and throws if there is none.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void downloadFetchesTheFileIntoTheCache() throws Exception {
        List<CacheStatus> seen = new ArrayList<>();
        service.setListener((uri, status) -> seen.add(status));

        String uri = download("/song.mp3");
        host.await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADED);

        // The listener sees these three statuses, in this order, and nothing else.
        assertEquals(Arrays.asList(CacheStatus.QUEUED, CacheStatus.DOWNLOADING, CacheStatus.DOWNLOADED), seen);
        assertTrue(service.isCached(uri));
        String path = service.getTargetPath(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, last("com.melmetia.aghani.douzi.AudioCache.broadcast.DOWNLOADING").getStringExtra(TO_PATH));
        Intent downloaded = last("com.melmetia.aghani.douzi.AudioCache.broadcast.DOWNLOADED");
        assertEquals(uri, downloaded.getStringExtra(FROM_URI));
        assertEquals(path, downloaded.getStringExtra(TO_PATH));
        assertTrue(downloaded.getBooleanExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", false));

        // A second request for a cached URI answers at once with status READY and ALREADY_IN_CACHE
        // carrying the path, so no await is needed.
        download("/song.mp3");
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        assertEquals(path, last("com.melmetia.aghani.douzi.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(TO_PATH));
    }

    @Test
    public void refusedResponsesLeaveNoFileAndBroadcastTheReason() throws Exception {
        // Nothing listens on port 1, so that connection fails.
        for (String from : new String[] {url("/missing.mp3"), url("/page.mp3"), "http://127.0.0.1:1/song.mp3"}) {
            String uri = request(from);
            host.await(() -> service.getStatus(uri) == CacheStatus.ERROR);

            // Each failure happens before the file is opened, so no file exists at the target
            // path.
            assertFalse(uri, new File(service.getTargetPath(uri)).exists());
            Intent error = last("com.melmetia.aghani.douzi.AudioCache.broadcast.ERROR");
            assertEquals(uri, error.getStringExtra("com.melmetia.aghani.douzi.extra.FILE"));
            assertFalse(error.getStringExtra("com.melmetia.aghani.douzi.extra.ERROR_MESSAGE").isEmpty());
        }
    }

    @Test
    public void cancelStopsTheTransferAndRemovesThePartialFile() throws Exception {
        String uri = download("/slow.mp3");
        File file = new File(service.getTargetPath(uri));
        // Waits until the first chunk is on disk, so the worker is then blocked reading the rest.
        host.await(() -> service.getStatus(uri) == CacheStatus.DOWNLOADING && file.length() > 0);

        // The cancel has to reach FileDownloader before the release: host.run delivers the CANCEL
        // start, which sets the flag, and only then does countDown let the read return. Released
        // first, the transfer could finish as DOWNLOADED.
        service.cancelDownload(uri);
        host.run();
        release.countDown();
        host.await(() -> service.getStatus(uri) != CacheStatus.DOWNLOADING);

        // After the read returns, the worker stops at its next flag check, deletes the partial
        // file and broadcasts CANCELLED.
        assertEquals(CacheStatus.CANCELLED, service.getStatus(uri));

        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFileAndMarksTheEntryReady() throws Exception {
        String uri = download("/song.mp3");
        host.await(() -> service.isCached(uri));
        String path = service.getFilePath(uri);

        host.send(new Intent("com.melmetia.aghani.douzi.AudioCache.action.DELETE").putExtra(FROM_URI, uri));
        host.await(() -> !service.isCached(uri));

        assertFalse(new File(path).exists());
        assertEquals(CacheStatus.READY, service.getStatus(uri));
        Intent deleted = last("com.melmetia.aghani.douzi.AudioCache.broadcast.DELETED");
        assertEquals(uri, deleted.getStringExtra(FROM_URI));
        // DELETED carries the URI and the path of the file that was removed.
        assertEquals(path, deleted.getStringExtra(TO_PATH));
    }
}
