package com.calvaro.dance.monkey;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache index: URI to CacheItem, least recently used first. Past its capacity the least
 * recently used item is pushed out, its downloaded file is deleted and evictionCallback is told.
 * The methods are synchronized because the saver and updater services use the map off the main
 * thread.
 */
public class AudioCacheMap {

    public interface EvictionCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    /**
     * Stands for no cache; AudioCacheService replaces it with a new map.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public EvictionCallback evictionCallback;
    public AudioCacheApi.AudioCacheStatusListener statusListener;
    private final int capacity;
    /**
     * The third argument selects access order. Each get or put moves the entry to the end, so
     * iteration runs from least to most recently used. getItem, isDownloaded and getPath count as
     * uses; hasItem does not.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // This runs after each insertion. With capacity 0, as in EMPTY, every new entry is
            // removed at once.
            if (size() <= capacity) return false;
            evict(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    public AudioCacheMap(int capacity, EvictionCallback evictionCallback) {
        this.capacity = capacity;
        this.evictionCallback = evictionCallback;
    }

    private void evict(final String key, CacheItem item) {
        final String path = item.path;
        // An item never downloaded, or one with an empty path, has no file to delete. The callback
        // is not told about it.
        if (!item.downloaded || path.isEmpty()) return;
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            @Override
            public void onComplete(boolean deleted) {
                // The field is read when the deletion finishes, on the main thread. The callback
                // in place at that moment is the one told, not the one set at eviction.
                EvictionCallback callback = evictionCallback;
                if (callback != null) callback.onDeleted(key, path, deleted);
            }
        }).execute(path);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        // Every setter creates a missing key through this; the getters never add one. A new entry
        // can push the eldest one out.
        if (item == null) items.put(key, item = new CacheItem());
        return item;
    }

    public synchronized void setItemStatus(String key, int status) {
        item(key).status = status;
    }

    public synchronized void setItemStatus(String key, int status, CacheItem.CacheStatus cacheStatus) {
        // The int status is set before the CacheStatus, so the listener already sees the new int.
        item(key).status = status;
        setItemStatus(key, cacheStatus);
    }

    public synchronized void setItemStatus(String key, CacheItem.CacheStatus cacheStatus) {
        CacheItem item = item(key);
        if (item.cacheStatus == cacheStatus) return;
        item.cacheStatus = cacheStatus;
        // Read into a local so the null check and the call use the same listener.
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, cacheStatus);
    }

    public synchronized void setItemStatus(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    public synchronized CacheItem getItem(String key) {
        return items.get(key);
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives an empty string, not null.
        return item != null ? item.path : "";
    }

    /**
     * Not synchronized itself; getPath takes the lock.
     */
    public String getFilename(String key) {
        return AudioCacheService.getFileName(getPath(key));
    }

    /**
     * The app's own folder on external storage.
     */
    public String getFolder() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.calvaro.dance.monkey/files/audio-cache").getPath();
    }

    /**
     * A new path in the folder, named by a random prefix and the URI's last path segment.
     */
    public String createPath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        // In Java, \w means letters, digits and underscore. Every other character except dot and
        // dash becomes an underscore. Example: "my song.mp3" becomes "-my_song.mp3". A URI with no
        // path segment gives no suffix.
        name = name != null ? "-" + name.replaceAll("[^\\w.-]", "_") : "";
        // The prefix is 8 hex characters of a random UUID, giving for example "<8
        // hex>-my_song.mp3".
        return new File(getFolder(), UUID.randomUUID().toString().substring(0, 8) + name).getPath();
    }

    /**
     * Takes the other map's items into this one; they replace items with the same key.
     */
    public synchronized void merge(AudioCacheMap other) {
        // The other map is locked too, so its items cannot change while they are copied.
        synchronized (other) {
            // putAll goes through put, so the capacity applies. Merged items become the most
            // recently used, and any overflow is evicted and its files deleted.
            items.putAll(other.items);
        }
    }

    /**
     * Writes the capacity on the first line, then one line per item, least recently used first:
     * key, path, downloaded and status, separated by tabs.
     */
    public synchronized void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        writer.write(capacity + "\n");
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Keys and paths must contain no tab or newline, or read would split the line wrongly.
            // cacheStatus is not written; read derives it.
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.downloaded + "\t" + item.status + "\n");
        }
        writer.flush();
    }

    /**
     * Reads what write wrote. A downloaded item comes back DOWNLOADED, any other READY.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // The first line must be the capacity, or parseInt throws. The callback is null, so
        // evictions during read are not reported.
        AudioCacheMap map = new AudioCacheMap(Integer.parseInt(reader.readLine()), null);
        for (String line; (line = reader.readLine()) != null; ) {
            // The -1 limit keeps trailing empty fields. "k\t\tfalse\t0" gives four fields, with an
            // empty path.
            String[] fields = line.split("\t", -1);
            // Anything other than "true", ignoring case, reads as false.
            boolean downloaded = Boolean.parseBoolean(fields[2]);
            map.setPath(fields[0], fields[1]);
            map.setItemStatus(fields[0], downloaded);
            // A new map has no statusListener, so rebuilding it notifies no one.
            map.setItemStatus(fields[0], Integer.parseInt(fields[3]), downloaded ? CacheItem.CacheStatus.DOWNLOADED : CacheItem.CacheStatus.READY);
        }
        return map;
    }
}
