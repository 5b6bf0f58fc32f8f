package com.alleRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * This is a worker thread that reads a cache map from the app's file
 * named by the FILENAME extra (as AudioCacheSaver writes it) and puts it
 * in AudioCacheService's registry under that name, where the service
 * takes it from.
 *
 * The broadcast has CATEGORY_DEFAULT, the FILENAME and MERGE_AND_DELETE
 * extras of the request, and one of these actions:
 *
 *     AudioCacheLoader.broadcast.LOADED
 *     AudioCacheLoader.broadcast.FILE_NOT_FOUND
 *     AudioCacheLoader.broadcast.ERROR
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
        File file = getFileStreamPath(fileName);
        String result = "FILE_NOT_FOUND";
        if (file.exists()) {
            try {
                AudioCacheService.registerCache(fileName, read(file));
                result = "LOADED";
            } catch (IOException ex) {
                result = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.alleRel.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }

    // reads a cache map in the form AudioCacheSaver.write gives it
    static AudioCacheMap read(File file) throws IOException {
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.isProtected = in.readBoolean();
                item.size = in.readInt();
                item.loadedSize = in.readInt();
                item.position = in.readInt();
                cache.put(key, item);
            }
        }
        return cache;
    }
}
