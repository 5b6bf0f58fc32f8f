package com.alleRel;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a worker thread that downloads a url over HTTP into a file,
 * one request after the other. It writes a partial file first and
 * renames it to the asked path once the whole file is there.
 *
 * A request carries the extras FROM_URI, TO_PATH, ACCEPT_HEADER,
 * UNACCEPTABLE_MIME_TYPES (a response of such a type is an error page,
 * not the file), TIMESTAMP and AUDIO_CACHE_FILENAME (the cache it is for).
 *
 * To cancel, an Intent is sent with action FileDownloader.action.CANCEL,
 * FROM_URI and TIMESTAMP: it cancels the requests for that url made before
 * it, the running one included, so it is taken as soon as it arrives.
 *
 * Each broadcast has CATEGORY_DEFAULT and all the extras of its request:
 *
 *     FileDownloader.broadcast.DOWNLOADING
 *     FileDownloader.broadcast.PROGRESS  - PROGRESS_BYTES, TOTAL_BYTES
 *     FileDownloader.broadcast.DOWNLOADED
 *     FileDownloader.broadcast.CANCELLED
 *     FileDownloader.broadcast.ERROR     - ERROR_MESSAGE
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.alleRel.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.alleRel.FileDownloader.broadcast.";
    private static final long PROGRESS_INTERVAL = 500;

    // the time of the latest cancel for each url
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra("com.alleRel.extra.FROM_URI"),
                    intent.getLongExtra("com.alleRel.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        if (isCancelled(intent)) {
            broadcast("CANCELLED", intent);
            return;
        }
        broadcast("DOWNLOADING", intent);

        File target = new File(intent.getStringExtra("com.alleRel.extra.TO_PATH"));
        File partial = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.alleRel.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.alleRel.extra.ACCEPT_HEADER"));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.alleRel.extra.UNACCEPTABLE_MIME_TYPES");
            String mimeType = String.valueOf(connection.getContentType()).split(";")[0].trim();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType)) {
                broadcastError(intent, "Unacceptable content type " + mimeType);
                return;
            }

            // copy the body, telling the progress now and then
            long total = connection.getContentLengthLong();
            long loaded = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    loaded += count;
                    if (System.currentTimeMillis() - lastProgressTime >= PROGRESS_INTERVAL) {
                        lastProgressTime = System.currentTimeMillis();
                        broadcast("PROGRESS", new Intent(intent)
                                .putExtra("com.alleRel.extra.PROGRESS_BYTES", loaded)
                                .putExtra("com.alleRel.extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (isCancelled(intent)) {
                partial.delete();
                broadcast("CANCELLED", intent);
            } else if (partial.renameTo(target)) {
                broadcast("DOWNLOADED", intent);
            } else {
                broadcastError(intent, "Unable to write " + target.getPath());
            }
        } catch (IOException ex) {
            partial.delete();
            broadcastError(intent, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // a cancel for the url came after the request
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.alleRel.extra.FROM_URI"));
        return cancelTime != null && cancelTime >= request.getLongExtra("com.alleRel.extra.TIMESTAMP", 0);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", new Intent(request).putExtra("com.alleRel.extra.ERROR_MESSAGE", message));
    }

    // sends the request's extras, and any added to it, under the given broadcast
    private void broadcast(String name, Intent request) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
