/*
 * Runs an Android Service that holds an in-memory audio cache map, answers client queries against
 * it, and hands persistence and file transfer to other services started by intents. Saving and
 * loading the map run in AudioCacheSaver and AudioCacheLoader, and downloads run in
 * FileDownloader. Their result broadcasts come back through three receivers registered in
 * onCreate. These receivers match each result against savingFile, loadingFile or the cached URI,
 * update the map and the file fields, and rebroadcast AudioCache actions to clients. Switching
 * stores through play first saves the loaded store, and the saver receiver then loads the pending
 * one.
 */
package com.melmetia.aghani.douzi;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

// Use ServiceBinder to communicate with this Service.
public class AudioCacheService extends Service implements CacheStore {

    /**
     * Empty means no save is in flight. saveCache drops a repeat request for this same name, and
     * the saver receiver ignores result broadcasts that name any other file.
     */
    String savingFile;      // File currently being saved
    String loadedFile;      // File currently loaded
    /**
     * Empty means no load is in flight. loadCache skips a repeat request for this name, and the
     * loader receiver only accepts results for it.
     */
    String loadingFile;     // File currently being loaded
    /**
     * Set by play when another store must be loaded after the current one is saved. The saver
     * receiver consumes it once that save reports back.
     */
    String pendingFile;     // File to load next
    boolean saving;         // True if currently saving a file
    boolean loading;        // True if currently loading a file

    /**
     * The loader receiver replaces this reference with the map carried in a LOADED broadcast.
     * onDestroy sets it to null, after which every accessor below falls back to a neutral value.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Only stored by setListener. It is not handed to cache, whose listener is set separately in
     * onCreate and by the loader receiver.
     */
    CacheListener listener;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private final Handler handler = new Handler();

    /**
     * loadedFile and pendingFile start empty so the first play call counts as nothing loaded.
     * savingFile and loadingFile are only set to empty when their receivers are registered in
     * onCreate.
     */
    public AudioCacheService() {
        super();
        loadedFile = "";
        pendingFile = "";
    }

    @Override
    public void onCreate() {

        // Makes sure a real map exists, rather than null or the AudioCacheMap.EMPTY instance,
        // before a listener is attached to it.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        cache.setListener(new ServiceCacheListener(this));

        // Set up receiver for file downloads
        IntentFilter downloaderFilter;
        // Each receiver is created and registered only while its field is null, and onDestroy
        // nulls the field after unregistering. Each registration is therefore paired with exactly
        // one unregister.
        if(downloaderReceiver == null) {
            // Listens for the four FileDownloader result actions handled in
            // FileDownloaderReceiver.
            downloaderFilter = new IntentFilter("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.melmetia.aghani.douzi.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.melmetia.aghani.douzi.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloaderFilter);
            }
        }

        // Set up receiver for cache save
        IntentFilter cacheSaverFilter;
        if(saverReceiver == null) {
            cacheSaverFilter = new IntentFilter("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.SAVED");
            cacheSaverFilter.addAction("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaverFilter.addAction("com.melmetia.aghani.douzi.AudioCacheSaver.broadcast.ERROR");
            cacheSaverFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver(this);
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, cacheSaverFilter);
                // The saving state is reset together with registration, so no stale save blocks
                // saveCache.
                saving = false;
                savingFile = "";
            }
        }

        // Set up receiver for cache load
        IntentFilter cacheLoaderFilter;
        if(loaderReceiver == null) {
            cacheLoaderFilter = new IntentFilter("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.LOADED");
            cacheLoaderFilter.addAction("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoaderFilter.addAction("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.ERROR");
            cacheLoaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver(this);
            if(loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, cacheLoaderFilter);
                // The loading state is reset likewise, so no stale name blocks loadCache.
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered with RECEIVER_NOT_EXPORTED, so only
     * broadcasts from this app reach it. Older versions have no such flag and use the two-argument
     * form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the action string. START and SET_ITEM are accepted but change nothing, and
        // an unknown action falls through to the return with no effect.
        String action = intent.getAction();

        // Start this service
        if (action.equals("com.melmetia.aghani.douzi.AudioCache.action.START")) {
            // This action currently does nothing
        } else
        if (action.equals("com.melmetia.aghani.douzi.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to the default store name. LOAD_CACHE
            // below does the same, so both act on one file by default.
            String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.melmetia.aghani.douzi_cache.dat";
            }
            saveCache(filename);
        } else
        if (action.equals("com.melmetia.aghani.douzi.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.melmetia.aghani.douzi_cache.dat";
            }
            loadCache(filename);
        } else
        // Add an item to the cache.
        if(action.equals("com.melmetia.aghani.douzi.AudioCache.action.SET_ITEM")) {
            // This action currently does nothing
        } else
        // Attempt to download an audio file.
        if(action.equals("com.melmetia.aghani.douzi.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
            // Both flags default to false when the extra is absent. An intent carrying only
            // FROM_URI therefore reuses a cached copy and does not request playback.
            boolean autoPlay = intent.getBooleanExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", false);
            boolean overwrite = intent.getBooleanExtra("com.melmetia.aghani.douzi.extra.OVERWRITE", false);
            download(fromUri, overwrite, autoPlay);
        } else
        // Attempt to delete an audio file from local storage.
        if(action.equals("com.melmetia.aghani.douzi.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
            deleteAudio(fromUri);
        }

        // if the system kills the service, do not recreate it until an activity starts it
        return START_NOT_STICKY;
    }

    /**
     * The order matters. Receivers are unregistered first, so no result broadcast touches the map
     * while it is being torn down. saveCache(loadedFile) then starts the saver with the current
     * map, and it must run before cache is nulled, because saveCache does nothing without a map.
     * If no store was ever loaded, loadedFile is empty and nothing is saved.
     */
    @Override
    public void onDestroy() {

        // Unregister the downloader BroadcastReceiver.
        if(downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Unregister the cache saver BroadcastReceiver.
        if(saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here also keeps the final saveCache call below from being
            // skipped as a duplicate when a save of that same file was still in flight.
            saving = false;
            savingFile = "";
        }

        // Unregister the cache loader BroadcastReceiver.
        if(loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the cache before exiting
        saveCache(loadedFile);

        if(cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is created for each bind call.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }


    /* The following methods are called by AudioCacheService clients: */

    @Override
    public boolean hasItem(String uri) {
        // Each query delegates to the map while it exists. Once onDestroy has nulled it, the
        // queries return false, CacheStatus.NONE, an empty item or an empty string instead of
        // throwing.
        return(cache != null) ? cache.hasItem(uri) : false;
    }

    @Override
    public boolean isCached(String uri) {
        return(cache != null) ? cache.isCached(uri) : false;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return(cache != null) ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public CacheItem getItem(String uri)  {
        return(cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public String getDisplayName(String uri) {
        return(cache != null) ? cache.getDisplayName(uri) : "";
    }

    @Override
    public String getCacheDirectory() {
        return(cache != null) ? cache.getCacheDirectory() : "";
    }

    @Override
    public String getFilePath(String uri) {
        return(cache != null) ? cache.getFilePath(uri) : "";
    }

    @Override
    public String getTargetPath(String uri) {
        return(cache != null) ? cache.getTargetPath(uri) : "";
    }

    @Override
    public void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public void setStatus(String uri, CacheStatus cacheStatus) {
        // Each setter forwards to the map and silently does nothing once the map is null.
        if(cache != null) {
            cache.setStatus(uri, cacheStatus);
        }
    }

    @Override
    public void setProgress(String uri, int progress) {
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public void setProgressState(String uri, int progress, CacheStatus cacheStatus) {
        if(cache != null) {
            cache.setProgressState(uri, progress, cacheStatus);
        }
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        if(cache != null) {
            cache.setFilePath(uri, filePath);
        }
    }

    @Override
    public void setDownloaded(String uri, boolean success) {
        if(cache != null) {
            cache.setDownloaded(uri, success);
        }
    }


    /* End of public methods */


    /* Start of broadcast method calls */

    final void broadcastSaved(String filename) {
        // Each broadcast helper builds an implicit intent with an AudioCache.broadcast action and
        // CATEGORY_DEFAULT, and sends it with sendBroadcast. Clients receive the file name or URI
        // in the extras set here.
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uri, String filePath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", uri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", filePath);
        intent.putExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String filePath) {

        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", uri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    final void broadcastDownloading(String uri, String filePath) {

        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", uri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", filePath);
        sendBroadcast(intent);
    }

    final void broadcastStatusChange(String uri, CacheStatus status) {

        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name, so READY is sent as "READY" and can be turned back
        // with CacheStatus.valueOf. The URI goes under FILE here, not FROM_URI as in the other
        // helpers.
        intent.putExtra("com.melmetia.aghani.douzi.extra.STATUS", status.name());
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILE", uri);
        sendBroadcast(intent);
    }


    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is sent empty, so this ERROR names no file. broadcastErrorFile and
        // broadcastErrorMessage are the variants that do.
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastErrorFile(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILE", filename);
        sendBroadcast(intent);

    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.melmetia.aghani.douzi.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILE", filename);
        sendBroadcast(intent);

    }

    /* End of broadcast method calls */

    /**
     * Fetch a copy of a media file into the cache.
     * @param fromUri URI of the resource to fetch.
     * @param overwrite If true, a previously-downloaded file will be downloaded again.
     * @param autoPlay If true, requests playback once the file is available.
     * @return true if the file is already cached or a download was started
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay) {

        // Returns false without side effects when there is no map or the URI is null or empty.
        if(cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // Shortcut path: the map says the URI is cached and the recorded file still exists on
        // disk. The status becomes READY and ALREADY_IN_CACHE is sent with the stored path, with
        // no network use. If the file is gone, the code falls through and downloads it again.
        if(!overwrite && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            if (new File(filePath).exists()) {
                cache.setStatus(fromUri, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("com.melmetia.aghani.douzi.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", fromUri);
                intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", filePath);
                intent.putExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Connectivity is checked only after the cached-copy shortcut, so cached files are still
        // served offline. When offline, the status is left unchanged.
        if(!NetworkUtils.isConnected()) {
            return false;
        }

        // Marked QUEUED before the downloader starts. cancelDownload ignores QUEUED items, so
        // cancellation only works after the downloader's DOWNLOADING broadcast moves the item to
        // DOWNLOADING.
        cache.setStatus(fromUri, CacheStatus.QUEUED);

        // Create the cache directory.
        File cacheDirectory = new File(cache.getCacheDirectory());
        // mkdirs also creates any missing parent directories. A directory that already exists is
        // left as it is.
        cacheDirectory.mkdirs();

        // Set the filepath so we know where we will save the cache file.
        String filePath = cache.getTargetPath(fromUri);
        // The target path is recorded in the map first, and TO_PATH below reads it back from
        // there. The receiver and the map therefore agree on where the file lands.
        cache.setFilePath(fromUri, filePath);

        // Start a downloader to fetch the file.
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", fromUri);
        intent.putExtra("com.melmetia.aghani.douzi.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.melmetia.aghani.douzi.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.melmetia.aghani.douzi.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false, whatever overwrite was passed in. That
        // argument only decides whether the cached-copy shortcut above is taken.
        intent.putExtra("com.melmetia.aghani.douzi.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.melmetia.aghani.douzi.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        return true;
    }

    /**
     * Request cancellation of a file download.
     * @param uri URI of the resource whose download should be cancelled.
     */
    public final void cancelDownload(String uri) {
        // Does nothing for a missing map, a null or empty URI, or any status other than
        // DOWNLOADING.
        if (cache != null && uri != null && uri.length() > 0) {
            CacheStatus status = cache.getStatus(uri);
            if (status == CacheStatus.QUEUED) {
                // Queued downloads are not cancelled here
            } else if (status == CacheStatus.DOWNLOADING) {
                // An explicit CANCEL intent goes to FileDownloader, keyed by FROM_URI.
                // FileDownloaderReceiver turns a later CANCELLED broadcast for the URI into
                // CacheStatus.CANCELLED.
                Intent intent = new Intent("com.melmetia.aghani.douzi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.melmetia.aghani.douzi.extra.FROM_URI", uri);
                startService(intent);
            }
        }
    }

    private void saveCache(String filename) {
        // Save the cache.
        if(filename != null && filename.length() > 0 && cache != null) {
            // A second save of the file already being saved is dropped. A save of a different file
            // replaces savingFile, so results for the earlier one are then ignored by the
            // receiver.
            if(filename.equals(savingFile)) {
                return;
            }
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is cast to AudioCacheMap to travel in the intent. Any other CacheStore
            // implementation would throw ClassCastException here.
            intent.putExtra("com.melmetia.aghani.douzi.extra.AUDIO_CACHE", (AudioCacheMap)cache);
            intent.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
            // The state is set before startService so that the saver's result broadcast, matched
            // on savingFile, is recognised.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Request loading of a saved AudioCacheMap from storage.
     * @param filename File from which to load the cache store.
     */
    void loadCache(String filename) {
        // If passed an empty string or null, don't load the cache.
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(cache == null) {
            return;
        }
        // A repeat request for the file already loading is dropped. The current map and loadedFile
        // stay in use until LOADED arrives.
        if(filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.melmetia.aghani.douzi.extra.FILENAME", filename);
        loading = true;
        loadingFile = filename;
        startService(intent);
        // A direct load of the pending file satisfies it, so the pending entry is cleared and the
        // saver receiver will not load it a second time.
        if(filename.equals(pendingFile)) {
            pendingFile = "";
        }
    }

    /**
     * If a different cache store is currently loaded, saves it to disk, and loads the cache store
     * found at this filename.
     * @param filename File from which to load the cache store.
     */
    public void play(String filename) {
        // Example: with "a.dat" loaded, play("b.dat") sets pendingFile to "b.dat" and saves
        // "a.dat". When the saver reports SAVED, CANCELLED or ERROR for "a.dat", the receiver
        // calls loadCache("b.dat"), and LOADED then makes "b.dat" the loadedFile. With nothing
        // loaded it loads at once. Playing the loaded file again only clears pendingFile.
        if(filename == null || filename.length() <= 0) {
            return;
        }
        if(loadedFile == null || loadedFile.length() == 0) {
            loadCache(filename);
        } else
        if(!filename.equals(loadedFile)) {
            pendingFile = filename;
            // If a save of loadedFile is already in flight, saveCache returns early. The pending
            // file is still picked up when that earlier save reports back.
            saveCache(loadedFile);
        } else {
            pendingFile = "";
        }
    }

    // Delete the cached file for this URI, if there is one.
    public boolean deleteAudio(String uri) {
        // Returns false for no map, a null or empty URI, no connectivity, or a URI the map does
        // not list as cached. Otherwise it returns true, even when the stored path is empty and
        // nothing is done.
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        if(!cache.isCached(uri)) {
            return false;
        }
        String filePath = cache.getFilePath(uri);
        if(filePath != null && filePath.length() > 0) {
            if (new File(filePath).exists()) {
                // An existing file is deleted by a FileDeleteTask. Its DeleteCallback receives the
                // service, URI and path, and the map is not changed here in this case.
                new FileDeleteTask(new DeleteCallback(this, uri, filePath)).execute(filePath);
            } else {
                // The file is already gone, so the map is corrected directly: no longer
                // downloaded, status READY.
                cache.setDownloaded(uri, false);
                cache.setStatus(uri, CacheStatus.READY);
            }
        }
        return true;
    }

    /**
     * Every action is acted on only when its FILENAME equals savingFile, so a late result for an
     * older or replaced save is ignored. Each matching result clears the saving state and then
     * starts any pending load. SAVED and CANCELLED send broadcasts naming the file, while ERROR
     * sends a nameless ERROR.
     */
    public static class AudioCacheSaverReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public AudioCacheSaverReceiver(AudioCacheService service)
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
                    this.service.saving = false;
                    this.service.savingFile = "";
                    if ((this.service.pendingFile != null) && (this.service.pendingFile.length() > 0))
                    {
                        // loadCache already clears pendingFile when it starts that load. The clear
                        // that follows only has an effect when loadCache returned early, for
                        // example with no map or the same file already loading, and in that case
                        // the pending request is dropped.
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

    /**
     * Acts only on broadcasts whose FILENAME equals loadingFile, so results from a superseded load
     * are ignored.
     */
    public static class AudioCacheLoaderReceiver extends BroadcastReceiver {

        final AudioCacheService service;

        public AudioCacheLoaderReceiver(AudioCacheService service)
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
                if ((filename != null) && (filename.equals(this.service.loadingFile)))
                {
                    // loadedFile and cache change together, so later saves, including the one in
                    // onDestroy, write this map under this filename.
                    this.service.loadedFile = filename;
                    this.service.cache = ((AudioCacheMap)intent.getParcelableExtra("com.melmetia.aghani.douzi.extra.AUDIO_CACHE"));
                    if (filename.equals(this.service.pendingFile)) {
                        this.service.pendingFile = "";
                    }
                    // The loaded map gets a LoaderCallback built on this receiver, not the
                    // ServiceCacheListener that onCreate attaches.
                    this.service.cache.setListener(new LoaderCallback(this));
                    this.service.broadcastLoaded(filename);
                    // loading is cleared only after LOADED is rebroadcast, so a loadCache call for
                    // the same file made during the broadcast is still skipped as a duplicate.
                    this.service.loading = false;
                    this.service.loadingFile = "";
                }
            }
            else if ("com.melmetia.aghani.douzi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FILENAME");
                if ((filename != null) && (filename.equals(this.service.loadingFile)))
                {
                    // On cancel or error, loadedFile and cache keep the previous store, so it
                    // stays active and is the one saved later.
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

    /**
     * Maps FileDownloader results onto cache statuses and rebroadcasts them to clients. Each
     * branch ignores URIs that are empty or absent from the map.
     */
    public static class FileDownloaderReceiver extends BroadcastReceiver {
        final AudioCacheService service;

        public FileDownloaderReceiver(AudioCacheService service)
        {
            this.service = service;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fromUri;
            // This if stands apart from the else-if chain below. An action matches only one
            // string, so at most one branch runs for each broadcast.
            if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
                if ((fromUri == null) || (fromUri.length() <= 0) || (!this.service.cache.hasItem(fromUri))) {
                    return;
                }

                String toPath = intent.getStringExtra("com.melmetia.aghani.douzi.extra.TO_PATH");
                // The move from QUEUED to DOWNLOADING here is what lets cancelDownload send a
                // CANCEL request for this URI.
                service.cache.setStatus(fromUri, CacheStatus.DOWNLOADING);
                service.broadcastDownloading(fromUri, toPath);
            }
            if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.hasItem(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.melmetia.aghani.douzi.extra.TO_PATH");
                    // Sets the downloaded flag and then the DOWNLOADED status. autoPlay is passed
                    // through from the downloader's broadcast and is false when absent.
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
                    // A cancelled download only updates the status, and no AudioCache broadcast is
                    // sent.
                    this.service.cache.setStatus(fromUri, CacheStatus.CANCELLED);
                }
            }
            else if ("com.melmetia.aghani.douzi.FileDownloader.broadcast.ERROR".equals(action))
            {
                fromUri = intent.getStringExtra("com.melmetia.aghani.douzi.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (this.service.cache.hasItem(fromUri)))
                {
                    // The status becomes ERROR before either error broadcast goes out.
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
}
