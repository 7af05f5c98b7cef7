/*
 * Carries the URI and path of one delete, so that the task's boolean result can update that entry
 * and be reported through the service.
 */
package com.melmetia.aghani.douzi;

// Applies the result of a FileDeleteTask to the service's cache and reports it.
public class DeleteCallback {

    private final AudioCacheService service;
    private final String uri;
    private final String filePath;

    public DeleteCallback(AudioCacheService service, String uri, String filePath) {
        this.service = service;
        this.uri = uri;
        this.filePath = filePath;
    }

    public void onDeleteResult(boolean deleted) {
        // Clears the downloaded flag before setting READY, so a listener told of READY already
        // sees isCached as false.
        if (deleted) {
            service.setDownloaded(uri, false);
            service.setStatus(uri, CacheStatus.READY);
            service.broadcastDeleted(uri, filePath);
        } else {
            // On failure the entry is left as it was, and only the path is reported.
            service.broadcastErrorFile(filePath);
        }
    }
}
