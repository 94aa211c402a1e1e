/*
 * Tracks cache items by track URL in an access-ordered LinkedHashMap that drops the least recently
 * used item once it exceeds capacity, deleting that item's file when it is marked cached and
 * reporting the result to the delete listener. Setters create a missing item through item(), and
 * only a real change of state or flag reaches the status listener through changed(). write and
 * read persist the map with Java serialization; read builds a map with the default capacity and no
 * delete listener. Item access goes through synchronized methods, and mergeFrom also locks the
 * other map.
 */
package com.mivorio.dev731714.app796862;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items by key (a track's URL), least recently used first. Once more than capacity
 * items are held, the oldest one is dropped and its cached file deleted. Cached files live in one
 * directory, each named after its key, so a key and a file name both give the same path.
 */
public class AudioCacheMap {
    /**
     * With capacity 0, each put evicts its own entry at once, so this map keeps no items; its path
     * methods still work.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    CacheSession.StatusListener statusListener;
    DeleteListener deleteListener;
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The true flag orders entries by access: get (in getItem, hasFile and the setters) moves
        // a key to the newest end, while containsKey does not.
        items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
                // Runs after every put or putAll. With capacity 2, a third key makes size 3, so
                // the eldest entry is removed.
                if (size() <= capacity)
                    return false;
                // The listener gets the delete result even when deletion failed.
                if (eldest.getValue().cached) {
                    String path = getFilePath(eldest.getKey());
                    boolean deleted = new File(path).delete();
                    if (AudioCacheMap.this.deleteListener != null)
                        AudioCacheMap.this.deleteListener.onFileDeleted(eldest.getKey(), path, deleted);
                }
                return true;
            }
        };
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.mivorio.dev731714.app796862/cache/audio").getPath();
    }

    /**
     * Takes a key or the file name of an item; characters other than letters, digits, '.', '_'
     * and '-' become '_'.
     */
    public String getFilePath(String key) {
        return new File(getDirectory(), key.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    public String getPendingPath(String key) {
        return getFilePath(key);
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives a fresh empty item that is not stored, so reads never grow the map
        // or cause eviction.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    public String getDisplayName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            changed(key, item);
        }
    }

    public synchronized void setFlag(String key, boolean flag) {
        CacheItem item = item(key);
        if (item.cached != flag) {
            item.cached = flag;
            changed(key, item);
        }
    }

    public synchronized void setFilePath(String key, String path) {
        // Only the last path segment is kept, which getDisplayName returns.
        item(key).fileName = new File(path).getName();
    }

    /**
     * Progress changes do not notify the status listener.
     */
    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    /**
     * The other map's items replace those held under the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Locks this map, then the other. putAll can evict entries here, and both maps then share
        // the same CacheItem objects.
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    public synchronized void write(File file) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            // Copies into a plain LinkedHashMap because the anonymous subclass refers to this
            // non-serializable outer object.
            out.writeObject(new LinkedHashMap<String,CacheItem>(items));
        } finally {
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    public static AudioCacheMap read(File file) throws IOException {
        // If the file holds more items than this capacity, putAll evicts the oldest ones and
        // deletes their files without telling anyone.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        FileInputStream fileIn = new FileInputStream(file);
        try {
            ObjectInputStream in = new ObjectInputStream(fileIn);
            map.items.putAll((Map<String,CacheItem>) in.readObject());
        } catch (ClassNotFoundException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        } finally {
            fileIn.close();
        }
        return map;
    }

    // the item under key, added when it is missing
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // This put counts toward capacity and may evict the eldest item.
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }
}
