/*
 * Keeps the audio cache map that is in use (items keyed by source URI) and drives the companion
 * services that download files, load and save cache files, and record downloads into caches that
 * are not the one in use. Requests arrive as intents in onStartCommand or as calls on the public
 * methods of the instance handed out by onBind. Results come back as local broadcasts to four
 * inner receivers registered in onCreate; these update item state and send AudioCache broadcasts
 * of their own. A static registry maps cache file names to map objects so the saver and loader can
 * reach the same object. The loading, saving and pending names serialize cache file work,
 * lastUseTime against lastSaveTime decides when a save is due, and pendingDownloads with
 * activeDownloadCount keep the foreground notification up until every started download has ended.
 */
package com.alleRel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as both a started and a bound service. A status listener held here is called after each
 * item status change has been broadcast.
 */
public class AudioCacheService extends Service implements PendingTask {
    
    // Fields
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the loader is working on, or empty. A repeat startLoading for the
     * same name is ignored, and only loader results for this name switch the cache in use.
     */
    private String loadingFileName;
    /**
     * Name of the cache file the saver is working on, or empty. Saver results for any other name
     * are ignored as stale, and a startSaving for a different name replaces it.
     */
    private String savingFileName;
    /**
     * Set on every item status change and after a cache is loaded or merged. A value later than
     * lastSaveTime means the cache has unsaved changes.
     */
    private long lastUseTime;
    /**
     * Moves forward only when the saver reports SAVED for savingFileName. A cancelled or failed
     * save leaves it unchanged, so the cache still counts as unsaved and is saved again later.
     */
    private long lastSaveTime;
    /**
     * Each receiver is null until onCreate registers it and is nulled again in onDestroy after
     * unregistering. The null checks keep any receiver from being registered twice on one
     * instance.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * In-process broadcast manager, set in onCreate. Every broadcast this service sends or
     * receives goes through it, so nothing can be sent before onCreate has run.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;
    /**
     * Client listener, called after the status change broadcast. When it is null, no client is
     * notified.
     */
    private PendingTask.StatusListener statusListener;
    
    /**
     * Handles loader results of two kinds. Loads flagged MERGE_AND_DELETE come from mergeAndDelete
     * and fold another cache file into the one in use. Plain loads come from startLoading and only
     * count when their name equals loadingFileName.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A file name that is null or empty is ignored for both kinds of load.
            if ("com.alleRel.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // When the merge-and-delete load finds nothing in the registry,
                    // mergeLoadedCache returns false and nothing more happens. The plain-load
                    // branch is skipped in that case too, because it is the else side of this
                    // flag.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.alleRel.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (AudioCacheService.this.mergeLoadedCache(fileName)) {
                            // record current time so the merged cache gets saved
                            lastUseTime = System.currentTimeMillis();
                            
                            // notify anybody who cares
                            AudioCacheService.this.broadcastLoaded(fileName);
                            return;
                        }
                    } else if (fileName.equals(loadingFileName)) {
                        // switch to new cache and merge it with the current one
                        AudioCacheService.this.switchToCache(fileName, true);
                        
                        // update pending filename, if it matches this file
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";
                        
                        // record current time so service knows to save this
                        // cache at the appropriate time
                        lastUseTime = System.currentTimeMillis();
                        
                        // notify anybody who cares
                        AudioCacheService.this.broadcastLoaded(fileName);
                        
                        // not loading anymore
                        loadingFileName = "";
                    }
                }
            } else if ("com.alleRel.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // A cancel for any name other than the one being loaded is stale, so it sends no
                // broadcast.
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            } else if ("com.alleRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                // A merge-and-delete file that is missing is recorded in preferences, so later
                // mergeAndDelete calls skip it without an error broadcast. A missing file on a
                // plain load is reported as a generic error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.alleRel.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        AudioCacheService.this.broadcastError();
                        loadingFileName = "";
                    }
                }
            } else if ("com.alleRel.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors on merge-and-delete loads are dropped without marking the file not found,
                // so a later mergeAndDelete for that name starts a new load.
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.alleRel.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    
    /**
     * Handles the three saver outcomes. Each one for the name being saved clears savingFileName
     * and then starts any load that was left waiting in pendingFileName. Only SAVED advances
     * lastSaveTime.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Saving lastSaveTime now makes hasUnsavedChanges false until the next status change
            // moves lastUseTime past it.
            if ("com.alleRel.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // record save time
                    lastSaveTime = System.currentTimeMillis();
                    
                    // notify anybody who cares
                    AudioCacheService.this.broadcastSaved(fileName);
                    
                    // not saving anymore
                    savingFileName = "";
                    
                    // if something is waiting to be loaded, call now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoading clears pendingFileName only when it really starts a load.
                        // The reset on the next line also drops the name when that file was
                        // already being loaded.
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.alleRel.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save still releases the deferred load. Because lastSaveTime is left
                // alone, the next save-if-changed check writes this cache again.
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // last save time stays unchanged, so the cache still counts as unsaved
                    
                    // notify anybody who cares
                    AudioCacheService.this.broadcastCancelled(fileName);
                    
                    // not saving anymore
                    savingFileName = "";
                    
                    // if something is waiting to be loaded, call now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.alleRel.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save is reported without a file name or message, using the generic
                // error broadcast.
                String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    // notify anybody who cares
                    AudioCacheService.this.broadcastError();
                    
                    // not saving anymore
                    savingFileName = "";
                    
                    // if something is waiting to be loaded, call now
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles FileDownloader events. An event counts for the cache in use when its cache tag
     * equals currentFileName or the current map already holds the URI. Downloads tagged for
     * another cache are also passed on to the updater once they finish.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // The tag is the currentFileName that was in place when startDownload ran. For
            // example, a download started while currentFileName was "" carries "" and still
            // matches while no name has been set; once a name is set, the same event only counts
            // through containsKey.
            boolean isCurrent = false;
            String fileName = intent.getStringExtra("com.alleRel.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName))
                isCurrent = true;
            
            // Adding to the pending set again is harmless because it is a set. The DOWNLOADING
            // broadcast passes on the target path reported by the downloader.
            if ("com.alleRel.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.containsKey(fromUri))) {
                    String toPath = intent.getStringExtra("com.alleRel.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            } else if ("com.alleRel.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // if the cache is current, then we immediately update its state
                    if (isCurrent || cache.containsKey(fromUri)) {
                        String toPath = intent.getStringExtra("com.alleRel.extra.TO_PATH");
                        cache.setProtected(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        
                        // The autoplay PendingIntent travels in the downloader's result. If the
                        // caller's intent has been cancelled, the exception is swallowed and
                        // playback is simply not started.
                        boolean autoplay = intent.getBooleanExtra("com.alleRel.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alleRel.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        
                        // Whether the download is pending must be read before
                        // removePendingDownload, or it would always be false. finishDownload
                        // balances the count added by startDownload, so it is called only for
                        // downloads this service is tracking.
                        boolean pending = isCurrent || AudioCacheService.this.isPendingDownload(fromUri);
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (pending) {
                            AudioCacheService.this.finishDownload();
                        }
                    }
                    
                    // tell audio cache updater that this file has been downloaded
                    if (!isCurrent) {
                        // Runs whenever the event's tag differs from currentFileName, even after
                        // the branch above has updated the current map, so the tagged cache file
                        // is updated as well. A null tag makes startSetDownloaded do nothing.
                        String toPath = intent.getStringExtra("com.alleRel.extra.TO_PATH");
                        AudioCacheService.this.startSetDownloaded(fileName, fromUri, toPath, intent);
                    }
                }
            } else if ("com.alleRel.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Byte counts default to 0 when missing. They are cast to int for the progress bar
                // on the shared notification builder.
                String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.containsKey(fromUri))) {
                    long progress = intent.getLongExtra("com.alleRel.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.alleRel.extra.TOTAL_BYTES", 0);

                    // get file name from path
                    String toPath = intent.getStringExtra("com.alleRel.extra.TO_PATH");
                    // Only the last path segment is shown, for example "/data/cache/track1.mp3"
                    // becomes "track1.mp3".
                    String name = toPath != null ? AudioCacheService.fileNameFromPath(toPath) : "";

                    // update notification
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(name)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the foreground
                    // notification's content instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.alleRel.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download releases its slot in activeDownloadCount only when it was
                // current or still pending. This stops a second cancel notice from decrementing
                // twice.
                String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.containsKey(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.alleRel.FileDownloader.broadcast.ERROR".equals(action)) {
                // When the downloader supplies a message, it is sent with the URI as FILE. Without
                // one, the generic error broadcast with an empty FILE is used.
                String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cache.containsKey(fromUri))) {
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);
                    String strErr = intent.getStringExtra("com.alleRel.extra.ERROR_MESSAGE");
                    if (strErr != null && strErr.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.alleRel.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.alleRel.extra.ERROR_MESSAGE", strErr);
                        errorIntent.putExtra("com.alleRel.extra.FILE", fromUri);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else
                        AudioCacheService.this.broadcastError();
                    if (isCurrent || AudioCacheService.this.isPendingDownload(fromUri)) {
                        AudioCacheService.this.removePendingDownload(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }
    }
    
    /**
     * Handles updater replies to startSetDownloaded, keyed by the KEY extra, which is the source
     * URI. The autoplay extras arrive here because startSetDownloaded copies them from the
     * downloader's intent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.alleRel.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.alleRel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.alleRel.extra.PATH");
                    
                    boolean autoplay = intent.getBooleanExtra("com.alleRel.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.alleRel.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // Downloads whose URI was not in the current map were not finished by the
                    // downloader receiver, so their pending slot is released here. When the slot
                    // was already released, only the broadcast is sent.
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        finishDownload();
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.alleRel.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error only free the pending slot. No AudioCache broadcast is sent for
                // them.
                String fromUri = intent.getStringExtra("com.alleRel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            } else if ("com.alleRel.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.alleRel.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPendingDownload(fromUri)) {
                        removePendingDownload(fromUri);
                        finishDownload();
                    }
                }
            }
        }
    }
    
    /**
     * Name the cache in use is registered and saved under. When it is empty, setCurrentFileName
     * hands the current map to the first named cache instead of committing it, and startSaving
     * ignores save requests.
     */
    private String currentFileName = "";
    /**
     * Load waiting for a save to finish. The shown code only clears it, in startLoading and in the
     * loader and saver receivers.
     */
    private String pendingFileName = "";
    
    /**
     * Attached to every map this service adopts. It turns the map's file deletions into DELETED
     * broadcasts, or into an ERROR broadcast whose FILE is the item key and whose message names
     * the path.
     */
    private AudioCacheMap.EvictionListener cacheEvictionListener = new AudioCacheMap.EvictionListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean success) {
            if (success) {
                // notify anybody who cares
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * Field initializers run in declaration order. The eviction listener above already exists
     * here, but cacheStatusListener below does not, which is why onCreate attaches the status
     * listener separately.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCapacity(), this.cacheEvictionListener);
    
    /**
     * Every item status change counts as a use. That makes hasUnsavedChanges true, so the next
     * save-if-changed check writes the cache, and the change is broadcast before the client
     * listener is called.
     */
    private PendingTask.StatusListener cacheStatusListener = new PendingTask.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            // update last use time
            lastUseTime = System.currentTimeMillis();
            
            // broadcast notification
            AudioCacheService.this.broadcastStatusChange(key, status);
            
            // chain to client
            if (AudioCacheService.this.statusListener != null) {
                AudioCacheService.this.statusListener.onStatusChanged(key, status);
            }
        }
    };
    
    /**
     * URIs whose download was started or reported as downloading. It is created on first add and
     * set back to null when it empties.
     */
    private Set<String> pendingDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Raised by each startForegroundNotification and lowered by each finishDownload. When it drops
     * to zero or below it is reset to zero, the cache is saved if changed, and the foreground
     * notification is removed.
     */
    private int activeDownloadCount;
    
    // Properties
    static int getDefaultCapacity() {
        // Capacity passed to every AudioCacheMap this service creates.
        return 1024;
    }
    
    // Overrides
    @Override
    public void onCreate() {
        // do this first
        super.onCreate();
        
        // initialize local broadcast manager
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        
        // initialize notification manager
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on. The id "audio_cache" must match the id the
        // notification builder uses. The channel is low importance, hidden on the lock screen, and
        // has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // create notification channel
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // hook up the cache
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(getDefaultCapacity(), this.cacheEvictionListener);
        }
        // Attaching the status listener here makes item changes on the initial map count toward
        // unsaved changes and reach broadcasts.
        this.cache.statusListener = this.cacheStatusListener;
        
        // register downloader receiver
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alleRel.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.alleRel.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.alleRel.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.alleRel.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.alleRel.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        
        // register saver receiver
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alleRel.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.alleRel.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.alleRel.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Loader and saver state starts empty, so the first request for any name is never
                // taken as a duplicate.
                savingFileName = "";
            }
        }

        // register loader receiver
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alleRel.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.alleRel.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.alleRel.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.alleRel.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        
        // register updater receiver
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.alleRel.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.alleRel.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.alleRel.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. Each branch passes its extras to the matching method, and
        // unknown actions fall through to the return.
        String action = intent.getAction();
        if (action.equals("com.alleRel.AudioCache.action.START")) {
            // nothing to do beyond starting the service
        } else if (action.equals("com.alleRel.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
            // Without a FILENAME extra, the current cache name is used. If both are empty,
            // startSaving ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.alleRel.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped when no status change has happened
            // since the last successful save.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.alleRel.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.alleRel.extra.FILENAME");
            // Same fallback as saving. An empty name is ignored by startLoading.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loading runs in a separate service
            this.startLoading(fileName);
        } else if (action.equals("com.alleRel.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.alleRel.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes force, which skips reuse of a file already in the cache. AUTOPLAY
            // and the PendingIntent are forwarded to the downloader.
            String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
            boolean force = intent.getBooleanExtra("com.alleRel.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.alleRel.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.alleRel.extra.AUTOPLAY_INTENT");
            this.startDownload(fromUri, force, autoplay, autoplayIntent);
        } else if (action.equals("com.alleRel.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.alleRel.extra.FROM_URI");
            // The boolean result is unused on this path; the outcome arrives later as a DELETED or
            // ERROR broadcast.
            this.deleteFromCache(fromUri);
        }
        
        // If the process is killed, the service is not restarted until a new intent arrives.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // when bound to, return a new ServiceBinder
        return new ServiceBinder<>(this);
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, rather than onBind, when clients bind
        // again.
        return true;
    }
    
    /**
     * Each call adds one to activeDownloadCount, so every path in startDownload that reaches it
     * must end in exactly one finishDownload. The text is reset to "", but progress set by an
     * earlier PROGRESS event stays on the shared builder.
     */
    private void startForegroundNotification()
    {
        // use notification builder
        Notification notification = this.getNotificationBuilder()
                .setContentText("")
                .build();

        this.activeDownloadCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * One builder is created on first use and reused. PROGRESS events change its text and
     * progress, and later builds keep those values until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // if the notification builder has not been created yet
        if (this.notificationBuilder == null)
        {
            // create a notification builder
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        // return the notification builder
        return this.notificationBuilder;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
      super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * Receivers are unregistered before the final save, so the SAVED reply for that save does not
     * reach this instance. The listeners are then detached from the map, which may stay in the
     * static registry for the saver.
     */
    @Override
    public void onDestroy() {
        // if we have a downloader receiver
        if (this.downloaderReceiver != null) {
            // unregister it
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        
        // if we have a saver receiver
        if (this.saverReceiver != null) {
            // unregister it
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFileName = "";
        }
        
        // if we have a loader receiver
        if (this.loaderReceiver != null) {
            // unregister it
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFileName = "";
        }
        
        // if we have an updater receiver
        if (this.updaterReceiver != null) {
            // unregister it
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
    
        // Starts a save only if there are unsaved changes and currentFileName is not empty.
        this.saveCurrentCacheIfChanged();
        
        // unhook from cache
        if (this.cache != null) {
            // Clearing both listeners stops a map that outlives this instance from calling back
            // into the destroyed service.
            this.cache.statusListener = null;
            this.cache.evictionListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }
    
    // Members
    private void saveCurrentCacheIfChanged() {
        // A save is started only when lastUseTime is later than lastSaveTime. startSaving then
        // also requires a non-empty name.
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFileName, this.cache);
        }
    }
    
    private void saveCache(String fileName) {
        startSaving(fileName, this.cache);
    }
    
    /**
     * The saver receives only the file name, so the map is first registered under that name for it
     * to find through getCache. A repeat request for the name being saved is ignored. An empty
     * name or a null map does nothing.
     */
    private void startSaving(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (!fileName.equals(this.savingFileName)) {
                // build the intent we need to save this cache object
                Intent intent = new Intent(this, AudioCacheSaver.class);
                
                // make sure cache is saved to our cache array before we save it
                AudioCacheService.registerCache(fileName, cache);
                
                // pass filename; the saver finds the cache via the static registry
                intent.putExtra("com.alleRel.extra.FILENAME", fileName);
                // Set before the saver starts, so a second request for the same name that arrives
                // while saving is treated as a duplicate.
                this.savingFileName = fileName;
                
                // start saving service (ends with a broadcast notification)
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    
    /**
     * Loading runs in a plain started service, unlike saving, which is started as a foreground
     * service. The result comes back to AudioCacheLoaderReceiver.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (!fileName.equals(loadingFileName)) {
                // build the intent we need to start loading this cache object
                Intent intent = new Intent(this, AudioCacheLoader.class);
                
                // pass filename
                intent.putExtra("com.alleRel.extra.FILENAME", fileName);
                // Marks the load in progress. The LOADED handler compares against this name before
                // switching caches.
                loadingFileName = fileName;
                
                // start loading service (ends with a broadcast notification)
                this.startService(intent);
                
                // if this file matches pending filename, empty pending filename
                if (fileName.equals(pendingFileName)) {
                    // A load that actually starts here for the deferred name uses up that deferred
                    // request.
                    pendingFileName = "";
                }
            }
        }
    }
    
    /**
     * Names that are null or empty are ignored. A null map removes the entry for that name.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        // don't use file name null or blank
        if (fileName != null && fileName.length() > 0) {
            // initialize caches on demand
            if (AudioCacheService.caches == null) {
                // ConcurrentHashMap does not accept null values, which is why a null map becomes a
                // remove and not a put.
                AudioCacheService.caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.caches != null) {
                // null allowed to remove cache
                if (cache != null) {
                    AudioCacheService.caches.put(fileName, cache);
                } else {
                    AudioCacheService.caches.remove(fileName);
                }
            }
        }
    }
    
    /**
     * Returns null for a blank name, before any registration, or when the name is unknown.
     */
    public static AudioCacheMap getCache(String fileName) {
        // don't use filename null or blank
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.caches != null) {
                return AudioCacheService.caches.get(fileName);
            }
        }
        return null;
    }
    
    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
     * then calls mergeLoadedCache. Names recorded as not found are skipped, and so is the current
     * name. loadingFileName is not touched, so this never blocks or replaces a normal load.
     */
    public final void mergeAndDelete(String fileName) {
        // don't merge or delete blanks
        if (fileName.length() > 0) {
            // skip if file is known to be non-existent
            if (!AudioCacheService.isMarkedNotFound(this, fileName)) {
                // don't merge or delete if file is currently loaded
                if (!fileName.equals(this.currentFileName)) {
                    // build the intent we need to start loading this cache object
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    
                    // pass filename and merge and delete flag
                    intent.putExtra("com.alleRel.extra.FILENAME", fileName);
                    intent.putExtra("com.alleRel.extra.MERGE_AND_DELETE", true);
                    
                    // start loading service (ends with a broadcast notification)
                    this.startService(intent);
                }
            }
        }
    }
    
    /**
     * Registers the map in use under its name and starts saving it. setCurrentFileName calls this
     * before switching names.
     */
    private void commitCurrentCache() {
        AudioCacheService.registerCache(this.currentFileName, this.cache);
        this.saveCache(this.currentFileName);
    }
    
    /**
     * When a map is registered under the name, it is adopted and, if merge is set, the map in use
     * is merged into it. When none is registered, an empty map is created, registered and loaded
     * from file, and merge has no effect. Either way the name becomes current. When the later
     * LOADED for that name arrives, this runs again with merge set and takes whatever map is
     * registered under the name at that point.
     */
    private void switchToCache(String fileName, boolean merge) {
        AudioCacheMap newCache = AudioCacheService.getCache(fileName);
        if (newCache == null) {
            // initialize cache and start loading
            newCache = new AudioCacheMap(getDefaultCapacity(), this.cacheEvictionListener);
            newCache.statusListener = cacheStatusListener;
            this.cache = newCache;
            AudioCacheService.registerCache(fileName, this.cache);
            this.startLoading(fileName);
        } else {
            // set up listeners
            newCache.evictionListener = cacheEvictionListener;
            newCache.statusListener = cacheStatusListener;
            // Merging is skipped when both sides are the same object, for example after the
            // placeholder created below was registered and found again.
            if (merge && this.cache != null && newCache != this.cache) {
                // merge the previous cache into the new one
                newCache.merge(this.cache);
            }
            this.cache = newCache;
        }
        this.currentFileName = fileName;
    }
    
    /**
     * Three cases. The same name does nothing. From an empty name, for example "" to "a", the map
     * in use is carried into "a" with merge set. From another name, for example "a" to "b", "a" is
     * registered and saved first and "b" is then taken without merging. With no map at all, only
     * the switch runs.
     */
    public final void setCurrentFileName(String fileName) {
        if (fileName.length() > 0) {
            // if there is a loaded cache
            if (this.cache != null) {
                // nothing to do if the file name does not change
                if (fileName.equals(this.currentFileName)) {
                    return;
                }
                // without an old file name, merge the loaded cache into the new one
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    this.switchToCache(fileName, true);
                    return;
                }
                // save the old cache under its own name
                this.commitCurrentCache();
            }
            // load current cache
            this.switchToCache(fileName, false);
        }
    }
    
    /**
     * Timestamps in milliseconds. Equal values count as saved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastUseTime > this.lastSaveTime;
    }
    
    private void addPendingDownload(String key) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        // Duplicate adds are harmless because this is a set.
        this.pendingDownloads.add(key);
    }
    
    final boolean isPendingDownload(String key) {
        return (this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key));
    }
    
    private void removePendingDownload(String key) {
        if (this.pendingDownloads != null) {
            // A null key falls through to the set's remove. Emptying the set resets the field to
            // null.
            this.pendingDownloads.remove(key);
            if (this.pendingDownloads.isEmpty())
                this.pendingDownloads = null;
        }
    }
    
    /**
     * The clamp keeps extra finishes from pushing the count below zero. Saving here writes item
     * states that changed during the downloads once the last one ends.
     */
    private void finishDownload() {
        this.activeDownloadCount--;
        if (this.activeDownloadCount <= 0) {
            // no more active downloads!
            this.activeDownloadCount = 0;
            
            this.saveCurrentCacheIfChanged();
            
            // get rid of notification
            this.stopForeground(true);
        }
    }
    
    public final boolean download(String key)
    {
        // Plain download: no forced refresh, no autoplay.
        return this.startDownload(key, false, false, null);
    }
    
    /**
     * Returns true without counting when the key is already pending. Otherwise it counts one
     * download and ends in one of three ways. A cached file that still exists is marked READY,
     * ALREADY_IN_CACHE is broadcast and the count is released at once. With storage available, a
     * new path is assigned, FileDownloader is started and the count is held until a DOWNLOADED,
     * CANCELLED or ERROR event. Anything else releases the count and returns false.
     */
    public final boolean startDownload(String key, boolean force, boolean autoplay, PendingIntent autoplayIntent) {

        // return now if it's already queued
        if (this.isPendingDownload(key))
        {
            return true;
        }

        // start in the foreground
        this.startForegroundNotification();

        if (this.cache != null && key != null && key.length() > 0) {
            // reuse an existing cached file unless forced
            if (!force && this.cache.isCached(key)) {
                String path = this.cache.getPath(key);
                // A cache entry whose file has been removed from disk falls through and is
                // downloaded again.
                if (new File(path).exists()) {
                    this.cache.setStatus(key, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(key, path);
                    this.finishDownload();
                    return true;
                }
            }
            if (CachePrefs.isStorageAvailable()) {
                this.cache.setStatus(key, CacheItem.Status.QUEUED);
                // The cache directory is created before the downloader writes into it. newPath
                // picks a fresh target for the key, which is stored on the item before being sent.
                new File(this.cache.getDirectory()).mkdirs();

                String path = this.cache.newPath(key);
                this.cache.setPath(key, path);

                Intent i = new Intent(this, FileDownloader.class);
                i.putExtra("com.alleRel.extra.FROM_URI", key);
                i.putExtra("com.alleRel.extra.TO_PATH", this.cache.getPath(key));
                i.putExtra("com.alleRel.extra.ACCEPT_HEADER", "audio/*");
                i.putExtra("com.alleRel.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache name current at start. If the name changes
                // before completion, the downloader receiver routes the result to the updater for
                // this name.
                i.putExtra("com.alleRel.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                i.putExtra("com.alleRel.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    i.putExtra("com.alleRel.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always sent OVERWRITE false. force only decides whether an
                // existing file is reused above.
                i.putExtra("com.alleRel.extra.OVERWRITE", false);

                // set unacceptable MIME types
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // Responses of type text/html are listed as unacceptable to the downloader, so an
                // HTML page is not taken as audio.
                unacceptableMimeTypes.add("text/html");
                i.putStringArrayListExtra("com.alleRel.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // launch download service
                this.startService(i);

                // record it as pending
                this.addPendingDownload(key);

                return true;
            }
        }
        // nothing to download: the notification goes with it
        this.finishDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. The outcome comes back as a CANCELLED
     * event that releases the pending slot.
     */
    public final void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.Status status = this.cache.getStatus(key);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                Intent i = new Intent("com.alleRel.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                i.putExtra("com.alleRel.extra.FROM_URI", key);
                i.putExtra("com.alleRel.extra.TIMESTAMP", System.currentTimeMillis());
                i.putExtra("com.alleRel.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                this.startService(i);
            }
        }
    }
    
    /**
     * Returns true when the key is cached with storage available, even if its path is blank and
     * nothing is deleted. An existing file is deleted in the background; on success the item is
     * unprotected, set to READY and DELETED is broadcast, and on failure an error with the path is
     * sent. A file already gone gets the same state reset at once but no broadcast.
     */
    public final boolean deleteFromCache(String key) {
        if (this.cache != null && key != null && key.length() > 0 && CachePrefs.isStorageAvailable() && this.cache.isCached(key)) {
            String path = this.cache.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            // notify anybody who cares
                            if (success) {
                                // mark item as deleted
                                AudioCacheService.this.cache.setProtected(key, false);

                                // update item status
                                AudioCacheService.this.cache.setStatus(key, CacheItem.Status.READY);

                                // notify whoever's listening
                                AudioCacheService.this.broadcastDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    // mark item as deleted
                    this.cache.setProtected(key, false);

                    // update item status
                    this.cache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * These accessors all fall back when the map is null, which is the case after onDestroy: ""
     * for strings, false for tests, CacheItem.empty() for items, and setters do nothing.
     */
    public final String getCacheDirectory() {
        if (this.cache != null) {
            return this.cache.getDirectory();
        }
        return "";
    }
    
    public final CacheItem getCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }
    
    public final boolean hasCacheItem(String key) {
        if (this.cache != null) {
            return this.cache.containsKey(key);
        }
        return false;
    }
    
    public final boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.isCached(key);
        }
        return false;
    }
    
    public final void setItemProtected(String key, boolean prot) {
        if (this.cache != null) {
            this.cache.setProtected(key, prot);
        }
    }
    
    public final void setItemSize(String key, int size) {
        if (this.cache != null) {
            this.cache.setSize(key, size);
        }
    }
    
    public final void setItemStatus(String key, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setStatus(key, status);
        }
    }
    
    public final void setItemProgressStatus(String key, int loadedSize, CacheItem.Status status) {
        if (this.cache != null) {
            this.cache.setProgress(key, loadedSize, status);
        }
    }
    
    public final String getItemPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }
    
    public final String getItemPartialPath(String key) {
        if (this.cache != null) {
            return this.cache.getPartialPath(key);
        }
        return "";
    }
    
    public final void setPlaybackPosition(String key, int position) {
        if (this.cache != null) {
            this.cache.setPosition(key, position);
        }
    }
    
    /**
     * Joins the cache directory with the given name. For example, a directory of "/files/audio"
     * and "list.dat" give "/files/audio/list.dat".
     */
    public final String getCachePath(String fileName) {
        return new File(this.getCacheDirectory(), fileName).getPath();
    }

    // merges a cache loaded for deletion into the current one and removes its file
    private boolean mergeLoadedCache(String fileName) {
        // Works only for a non-blank name that is not current, and only when the loader registered
        // a map under it. The map in use is merged into the loaded one, which is adopted and
        // re-registered under currentFileName. The file at that name in the app's private files
        // directory is deleted in the background, the name is marked not found and its registry
        // entry is removed. Returns false when no map is found.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.currentFileName)) {
            AudioCacheMap loadedCache = AudioCacheService.getCache(fileName);
            if (loadedCache != null) {
                loadedCache.evictionListener = this.cacheEvictionListener;
                loadedCache.statusListener = this.cacheStatusListener;
                if (loadedCache != this.cache && this.cache != null) {
                    loadedCache.merge(this.cache);
                }
                this.cache = loadedCache;
                // A blank currentFileName makes this registration a no-op, because registerCache
                // ignores blank names.
                AudioCacheService.registerCache(this.currentFileName, this.cache);

                File fileStreamPath = this.getFileStreamPath(fileName);
                final String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (!success) {
                                AudioCacheService.this.broadcastErrorMessage(absolutePath, AudioCacheService.this.getString(R.string.unable_to_delete_file, absolutePath));
                            }
                        }
                    }).execute(absolutePath);
                }
                // Marking the name keeps later mergeAndDelete calls from loading it again, whether
                // or not the background delete succeeds.
                AudioCacheService.markNotFound(this, fileName);
                if (fileName != null && fileName.length() > 0 && AudioCacheService.caches != null) {
                    AudioCacheService.caches.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    // asks the updater to record a download in a cache that is not the current one
    private void startSetDownloaded(String cacheFileName, String key, String path, Intent source) {
        // All three values must be non-empty. All extras of the downloader intent, including
        // AUTOPLAY and AUTOPLAY_INTENT, are copied first, and then the cache name, KEY and PATH
        // are set over them.
        if (cacheFileName != null && !cacheFileName.isEmpty()
                && key != null && !key.isEmpty()
                && path != null && !path.isEmpty()) {
            Intent intent = new Intent("com.alleRel.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                    getApplicationContext(), AudioCacheUpdater.class);
            if (source != null) {
                intent.putExtras(source.getExtras());
            }
            intent.putExtra("com.alleRel.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            intent.putExtra("com.alleRel.extra.KEY", key);
            intent.putExtra("com.alleRel.extra.PATH", path);
            android.support.v4.content.ContextCompat.startForegroundService(this, intent);
        }
    }

    // extracts the file name from a path
    private static String fileNameFromPath(String path) {
        // Tries '/' first and '\\' only when no '/' exists. For example "C:\\music\\a.mp3" gives
        // "a.mp3", and "a.mp3" is returned unchanged.
        if (path == null) {
            return "";
        }
        int iPos = path.lastIndexOf('/');
        if (iPos < 0)
            iPos = path.lastIndexOf('\\');
        if (iPos >= 0)
            return path.substring(iPos + 1);
        return path;
    }

    /**
     * Every AudioCache broadcast uses the default category and the in-process manager, so
     * listeners register through LocalBroadcastManager and match on the action.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.alleRel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.alleRel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.alleRel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FILENAME", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FROM_URI", fromUri);
        intent.putExtra("com.alleRel.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends FILE as empty and no ERROR_MESSAGE, which is how listeners tell it apart from
     * broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alleRel.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.alleRel.extra.FILE", fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.alleRel.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum constant's name string, so listeners turn it back with
        // CacheItem.Status.valueOf.
        intent.putExtra("com.alleRel.extra.STATUS", status.name());
        intent.putExtra("com.alleRel.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Stores one boolean per file name, under "notfound_" plus the name, in the private
     * preferences file "AudioCacheService". apply writes to disk in the background, but the
     * in-memory value changes at once, so isMarkedNotFound sees it right away.
     */
    private static void markNotFound(Context context, String fileName) {
        // don't trust identifiers of length 0
        if (fileName != null && fileName.length() > 0) {
            // get preferences
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // save state in preferences
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Blank names and names never marked read as false.
     */
    private static boolean isMarkedNotFound(Context context, String fileName) {
        // return false for identifiers of length 0
        if (fileName != null && fileName.length() > 0) {
            // get preferences
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // read state from preferences
                return prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }
}
