package com.alleRel;

/**
 * What the cache knows about one track, kept under the track's uri:
 * the name of its file in the cache folder, whether that file is kept
 * (protected from eviction), and one status that the cache and the
 * screens both write (download states and playback states).
 */
public class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    public String fileName = "";
    public boolean isProtected;
    // bytes of the whole file, bytes downloaded so far, and where playback resumes
    public int size;
    public int loadedSize;
    public int position;

    // the item that stands for no cache entry
    public static CacheItem empty() {
        return EMPTY;
    }
}
