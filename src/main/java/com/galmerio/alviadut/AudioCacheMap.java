/*
 * Keeps the cache index in an access-ordered LinkedHashMap: each get or put moves a key to the
 * newest end, and removeEldestEntry evicts from the oldest end. Every method that reads or writes
 * items holds the map's monitor, and item() is only called with it held. Reads of an absent key
 * return defaults without adding it, while every setter creates the item first. load and save
 * convert the index to and from a JSON array in the app's private files.
 */
package com.galmerio.alviadut;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache index: each track's URI maps to its CacheItem (status, whether it is downloaded, its file in the
// cache directory). It holds at most 'capacity' items; the least recently used one goes first, with its file.
public class AudioCacheMap {

    interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean result);
    }

    /**
     * With capacity 0, each put is evicted at once, so EMPTY keeps no items and its reads give
     * defaults.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // Where the downloaded files are: a folder among the app's files, set by AudioCacheService.
    static String directory = "";

    /**
     * Called from inside removeEldestEntry, so it runs during a put while this map's lock is held.
     */
    public DeleteCallback deleteCallback;
    /**
     * Called by setStatus after the lock is released, and only when the status really changed.
     */
    public CacheItemHolder.StatusCallback statusCallback;

    /**
     * Reads reorder this map too, which is why even the getters are synchronized.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
        // The true argument selects access order, so the least recently read or written key is the
        // eldest; 16 and 0.75 are the default initial size and load factor.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each put: with capacity 3, a fourth distinct key makes the size 4 and
                // evicts the least recently used one.
                if (size() <= capacity) {
                    return false;
                }
                if (eldest.getValue().downloaded) {
                    File file = new File(directory, eldest.getValue().fileName);
                    // A file that is already missing counts as deleted; the entry is dropped even
                    // when the delete fails.
                    boolean deleted = file.delete() || !file.exists();
                    if (AudioCacheMap.this.deleteCallback != null) {
                        AudioCacheMap.this.deleteCallback.onDeleteResult(eldest.getKey(), file.getPath(), deleted);
                    }
                }
                return true;
            }
        };
    }

    // Adds the other index's items; where both hold a track, the other's item stands.
    public synchronized void merge(AudioCacheMap other) {
        // Takes this map's lock, then the other's. putAll can evict entries, with their files,
        // once the merged size passes capacity.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public String getDirectory() {
        return directory;
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    /**
     * Not synchronized as a whole, so the callback below runs outside the lock; an unchanged
     * status fires nothing.
     */
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        synchronized (this) {
            // Creates the item if it is absent, so setting a status adds the track and may evict
            // another one.
            CacheItem item = item(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, status);
        }
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    // The file of a track, by its URI or by its item's file name.
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return new File(directory, item != null ? item.fileName : key).getPath();
    }

    public String newTempPath(String key) {
        // For example, the file name abc_song.mp3 gives abc_song.mp3.part in the same folder.
        return getPath(key) + ".part";
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null && item.tempPath != null ? item.tempPath : "";
    }

    public synchronized void setTempPath(String key, String path) {
        item(key).tempPath = path;
    }

    public synchronized void setOrder(String key, int order) {
        item(key).order = order;
    }

    public void setOrderAndStatus(String key, int order, CacheItem.CacheItemStatus status) {
        // The order is stored first, so it is already in place when setStatus notifies
        // statusCallback.
        setOrder(key, order);
        setStatus(key, status);
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // A new item starts not downloaded, with status NONE.
            item = new CacheItem(fileNameOf(key));
            items.put(key, item);
        }
        return item;
    }

    // A name of its own for each URI, keeping the URI's file name (and so its extension).
    private static String fileNameOf(String uri) {
        // Strips the query or fragment, keeps the last path segment with every character outside
        // letters, digits, dot, underscore and dash turned into an underscore, and adds the URI's
        // hash in hex as a prefix. toHexString treats a negative hash as unsigned, so no minus
        // sign appears. For example, .../my song.mp3?x=1 gives <hash>_my_song.mp3.
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    // Reads an index file among the app's files; FileNotFoundException when there is none.
    static AudioCacheMap load(Context context, String filename) throws IOException {
        StringBuilder text = new StringBuilder();
        // Lines are joined without their breaks, which JSON allows between tokens. A missing file
        // makes openFileInput throw FileNotFoundException, which passes to the caller.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                text.append(line);
            }
        }

        // save writes entries eldest first, so putting them back in file order restores their
        // recency. If the file has more items than the current capacity, the earliest ones are
        // evicted again, along with their files.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try {
            JSONArray array = new JSONArray(text.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem(o.getString("fileName"));
                item.downloaded = o.getBoolean("downloaded");
                item.status = CacheItem.CacheItemStatus.valueOf(o.getString("status"));
                // A download the app's stop cut off waits to be downloaded again.
                if (item.status == CacheItem.CacheItemStatus.DOWNLOADING) {
                    item.status = CacheItem.CacheItemStatus.QUEUED;
                }
                // A missing order reads as 0 and a missing tempPath as null; save leaves tempPath
                // out when it is null, because org.json's put with null removes the key.
                item.order = o.optInt("order");
                item.tempPath = o.optString("tempPath", null);
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    synchronized void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("key", entry.getKey()).put("fileName", item.fileName)
                        .put("downloaded", item.downloaded).put("status", item.status.name())
                        .put("order", item.order).put("tempPath", item.tempPath));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // The JSON text is fully built before MODE_PRIVATE truncates the file, so a JSONException
        // leaves the old file intact.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }
}
