package com.alleRel;

import android.os.Environment;

/**
 * Whether the cache may keep and fetch files: its folder lives on the
 * external storage, so both depend on that storage being mounted.
 */
public final class CachePrefs {

    private CachePrefs() {
    }

    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // queued items are downloaded whenever the cache can keep them
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable();
    }
}
