/*
 * A started service that runs each download on its own thread, keyed by the source URI, with one
 * cancel flag per transfer that a CANCEL start sets. A worker checks the target file, connects,
 * checks the status code and content type, then copies the body while the flag stays clear. It
 * reports DOWNLOADING, DOWNLOADED, CANCELLED or ERROR, and the service stops itself once no
 * transfer is left.
 */
package com.melmetia.aghani.douzi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fetches FROM_URI into TO_PATH, one thread a transfer, so that a CANCEL start is handled while
 * transfers run; the transfer stops at its next read. Reports each step by broadcast.
 */
public class FileDownloader extends Service {

    // The cancelled flag of each transfer in flight, by URI.
    private final Map<String, AtomicBoolean> transfers = new ConcurrentHashMap<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
        // A CANCEL for a URI with no transfer does nothing, except that it stops the service when
        // no transfer is running.
        if ("com.melmetia.aghani.douzi.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            AtomicBoolean cancelled = (fromUri != null) ? transfers.get(fromUri) : null;
            if (cancelled != null) {
                cancelled.set(true);
            } else if (transfers.isEmpty()) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }
        // Each start gets a new flag, which replaces any earlier flag for the same URI, so a later
        // CANCEL reaches only the newest transfer.
        final AtomicBoolean cancelled = new AtomicBoolean();
        transfers.put(fromUri, cancelled);
        new Thread(() -> {
            download(cancelled, fromUri, intent);
            // Removes the entry only if it still holds this flag, so a finished older transfer of
            // the same URI leaves a newer one cancellable.
            transfers.remove(fromUri, cancelled);
            if (transfers.isEmpty()) {
                stopSelf();
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void download(AtomicBoolean cancelled, String fromUri, Intent intent) {
        String toPath = intent.getStringExtra("com.melmetia.aghani.douzi.extra.TO_PATH");
        boolean autoPlay = intent.getBooleanExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra("com.melmetia.aghani.douzi.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melmetia.aghani.douzi.extra.UNACCEPTABLE_MIME_TYPES");
        File file = new File(toPath);
        // If the target already exists and OVERWRITE is not set, it counts as done: DOWNLOADED is
        // broadcast with no connection made and no DOWNLOADING sent.
        if (!overwrite && file.exists()) {
            broadcastDownloaded(fromUri, toPath, autoPlay);
            return;
        }
        try {
            // A malformed URI throws MalformedURLException, which is an IOException, and so ends
            // as ERROR.
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra("com.melmetia.aghani.douzi.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Any code outside 200 to 299 ends here, before the file is opened, so nothing is
                // written; a 404 gives the message HTTP 404.
                if (code < 200 || code > 299) {
                    broadcastError(fromUri, "HTTP " + code);
                    return;
                }
                String type = connection.getContentType();
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    broadcastError(fromUri, "Unacceptable content type " + type);
                    return;
                }
                broadcastDownloading(fromUri, toPath);
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    // The flag is checked before each read, so a cancel takes effect once the
                    // current read returns, whether with data or at the end of the stream.
                    while (!cancelled.get() && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                }
                // A cancelled copy falls through, after the disconnect, to the delete and the
                // CANCELLED broadcast below.
                if (!cancelled.get()) {
                    broadcastDownloaded(fromUri, toPath, autoPlay);
                    return;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // An IOException after a cancel is reported as CANCELLED, not ERROR.
            if (!cancelled.get()) {
                file.delete();
                broadcastError(fromUri, e.toString());
                return;
            }
        }
        // Reached only after a cancel, since every other path returns earlier; it removes the
        // partial file.
        file.delete();
        broadcastCancelled(fromUri);
    }

    private Intent broadcast(String action, String fromUri) {
        // Every broadcast carries FROM_URI and the DEFAULT category.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", fromUri);
        return intent;
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = broadcast("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADING", fromUri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent intent = broadcast("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADED", fromUri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", toPath);
        intent.putExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        sendBroadcast(broadcast("com.melmetia.aghani.douzi.FileDownloader.broadcast.CANCELLED", fromUri));
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = broadcast("com.melmetia.aghani.douzi.FileDownloader.broadcast.ERROR", fromUri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }
}
