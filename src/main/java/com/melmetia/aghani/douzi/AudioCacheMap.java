/*
 * Keeps the cache entries of audio URIs in insertion order. The first setter call for a URI
 * creates its entry, and a query for an unknown URI gets a fresh default CacheItem. Setters that
 * change a status report it to the single listener, if one is set. The map moves between services
 * as a Parcelable: writeToParcel and CREATOR handle the same fields in the same order, and
 * AudioCacheSaver and AudioCacheLoader store exactly those bytes in a file.
 */
package com.melmetia.aghani.douzi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache entries by URI. The listener is not parcelled.
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Insertion order is what writeToParcel follows, so a saved and reloaded map lists its entries
     * in the same order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Null until setListener is called; a map built by CREATOR starts without one.
     */
    private CacheListener listener;

    // A setter called for a URI with no entry creates it.
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if(item == null) {
            item = new CacheItem();
            String name = Uri.parse(uri).getLastPathSegment();
            item.displayName = (name != null) ? name : uri;
            items.put(uri, item);
        }
        return item;
    }

    private void statusChanged(String uri, CacheStatus status) {
        if(listener != null) {
            listener.onStatusChange(uri, status);
        }
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // Returns a new default item on each call: NONE, not downloaded, empty path and name.
        // Writing to it leaves the map unchanged, and hasItem stays false.
        return (item != null) ? item : CacheItem.empty();
    }

    @Override
    public String getDisplayName(String uri) {
        return getItem(uri).displayName;
    }

    // The app's cache directory: Android sets java.io.tmpdir to it when the app starts.
    @Override
    public String getCacheDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    @Override
    public String getFilePath(String uri) {
        return getItem(uri).filePath;
    }

    // A file named by the SHA-1 of the URI, so distinct URIs get distinct files.
    @Override
    public String getTargetPath(String uri) {
        try {
            StringBuilder name = new StringBuilder();
            // SHA-1 gives 20 bytes, so the name is always 40 lowercase hex digits; the same URI
            // with ?v=2 added hashes to a different name.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(uri.getBytes(StandardCharsets.UTF_8))) {
                name.append(String.format("%02x", b));
            }
            return new File(getCacheDirectory(), name.toString()).getPath();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setListener(CacheListener l) {
        listener = l;
    }

    @Override
    public void setStatus(String uri, CacheStatus cacheStatus) {
        item(uri).status = cacheStatus;
        statusChanged(uri, cacheStatus);
    }

    @Override
    public void setProgress(String uri, int progress) {
        // Changes progress without telling the listener; setProgressState sets progress and status
        // and notifies, in one call.
        item(uri).progress = progress;
    }

    @Override
    public void setProgressState(String uri, int progress, CacheStatus cacheStatus) {
        CacheItem item = item(uri);
        item.progress = progress;
        item.status = cacheStatus;
        statusChanged(uri, cacheStatus);
    }

    @Override
    public void setFilePath(String uri, String filePath) {
        item(uri).filePath = filePath;
    }

    @Override
    public void setDownloaded(String uri, boolean success) {
        item(uri).downloaded = success;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the entry count, then for each entry the URI, status name, progress, file path,
        // downloaded as 1 or 0, and display name. CREATOR must read them in this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.displayName);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less reads no entries and gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String uri = in.readString();
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a name that no constant has, so
                // renaming a CacheStatus constant makes files saved earlier fail to load.
                item.status = CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
                item.downloaded = in.readInt() != 0;
                item.displayName = in.readString();
                map.items.put(uri, item);
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
