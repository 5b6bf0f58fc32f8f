package com.alleRel;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache: an item for each track uri, least recently used first.
 * The files live in one folder on the external storage. Past its capacity
 * the cache evicts the oldest items whose files are not protected, deleting
 * their files. Every change is told to the status listener, so the service
 * knows the cache needs saving. The services read it on their own threads:
 * its methods lock it, and so do they while they read all of it.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
    // the map that stands for no cache
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    PendingTask.StatusListener statusListener;
    EvictionListener evictionListener;

    public interface EvictionListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public AudioCacheMap(int capacity, EvictionListener evictionListener) {
        super(16, 0.75f, true);
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    // the folder the downloaded files are kept in
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "alleRel/audio_cache").getPath();
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    // the item's file is kept
    public boolean isCached(String key) {
        return getItem(key).isProtected;
    }

    public synchronized String getPath(String key) {
        String fileName = getItem(key).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    // the file a download is written to until it is complete
    public String getPartialPath(String key) {
        return getPath(key) + ".part";
    }

    // a path in the cache folder that no file and no item uses yet, named after the uri
    public synchronized String newPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "audio";
        }
        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || usesFile(file.getName()); n++) {
            file = new File(getDirectory(), n + "_" + name);
        }
        return file.getPath();
    }

    private boolean usesFile(String fileName) {
        for (CacheItem item : values()) {
            if (item.fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void setPath(String key, String path) {
        item(key).fileName = new File(path).getName();
        changed(key);
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        item(key).status = status;
        changed(key);
    }

    public synchronized void setProtected(String key, boolean isProtected) {
        item(key).isProtected = isProtected;
        changed(key);
    }

    public synchronized void setSize(String key, int size) {
        item(key).size = size;
        changed(key);
    }

    public synchronized void setProgress(String key, int loadedSize, CacheItem.Status status) {
        CacheItem item = item(key);
        item.loadedSize = loadedSize;
        item.status = status;
        changed(key);
    }

    public synchronized void setPosition(String key, int position) {
        item(key).position = position;
        changed(key);
    }

    // copies the other cache's items into this one; theirs win
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            putAll(other);
        }
        evict(null);
    }

    // the item for the key, added (and the oldest evicted) when it is new
    private CacheItem item(String key) {
        CacheItem item = get(key);
        if (item == null) {
            item = new CacheItem();
            put(key, item);
            evict(key);
        }
        return item;
    }

    // removes the oldest unprotected items past the capacity, and their files
    private void evict(String newKey) {
        Iterator<Map.Entry<String, CacheItem>> entries = entrySet().iterator();
        while (size() > capacity && entries.hasNext()) {
            Map.Entry<String, CacheItem> entry = entries.next();
            if (!entry.getValue().isProtected && !entry.getKey().equals(newKey)) {
                File file = new File(getDirectory(), entry.getValue().fileName);
                entries.remove();
                if (entry.getValue().fileName.length() > 0 && file.exists()) {
                    boolean success = file.delete();
                    if (evictionListener != null) {
                        evictionListener.onFileDeleted(entry.getKey(), file.getPath(), success);
                    }
                }
            }
        }
    }

    private void changed(String key) {
        if (statusListener != null) {
            statusListener.onStatusChanged(key, get(key).status);
        }
    }
}
