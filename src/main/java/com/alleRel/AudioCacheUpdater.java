package com.alleRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * This is a worker thread, started in the foreground, that records a
 * finished download in a cache that is not AudioCacheService's current one.
 *
 * Its one action, AudioCacheUpdater.action.SET_DOWNLOADED, carries
 * AUDIO_CACHE_FILENAME (the cache's file), KEY and PATH. It marks the item
 * downloaded and protected in that cache (the registered map, else the one
 * in the file) and writes the cache back to its file.
 *
 * The broadcast has CATEGORY_DEFAULT, all the extras of the request
 * (so KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT) and one of these actions:
 *
 *     AudioCacheUpdater.broadcast.SAVED
 *     AudioCacheUpdater.broadcast.ERROR
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!"com.alleRel.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.alleRel.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.alleRel.extra.KEY");
        File file = getFileStreamPath(fileName);
        String result = "SAVED";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = AudioCacheLoader.read(file);
            }
            cache.setPath(key, intent.getStringExtra("com.alleRel.extra.PATH"));
            cache.setProtected(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(cache, file);
        } catch (IOException ex) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alleRel.AudioCacheUpdater.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
