package com.alleRel;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/**
 * This is a worker thread, started in the foreground, that writes the cache
 * map registered in AudioCacheService under the FILENAME extra to the app's
 * file of that name.
 *
 * The broadcast has CATEGORY_DEFAULT, the FILENAME extra and one of these
 * actions:
 *
 *     AudioCacheSaver.broadcast.SAVED
 *     AudioCacheSaver.broadcast.ERROR
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (cache != null) {
            try {
                write(cache, getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException ex) {
                // the result stays an error
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alleRel.AudioCacheSaver.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra("com.alleRel.extra.FILENAME", fileName));
    }

    // writes every item of the cache, which stays locked meanwhile
    static void write(AudioCacheMap cache, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            synchronized (cache) {
                out.writeInt(cache.size());
                for (Map.Entry<String, CacheItem> entry : cache.entrySet()) {
                    CacheItem item = entry.getValue();
                    out.writeUTF(entry.getKey());
                    out.writeUTF(item.fileName);
                    out.writeUTF(item.status.name());
                    out.writeBoolean(item.isProtected);
                    out.writeInt(item.size);
                    out.writeInt(item.loadedSize);
                    out.writeInt(item.position);
                }
            }
        }
    }

    // a service started in the foreground must show a notification
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
