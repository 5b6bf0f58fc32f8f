/*
 * Runs playlist load, expand and save jobs in the background for intents sent to this service, and
 * reports each outcome to the app through local broadcasts. A load reads a stored playlist and can
 * reject it when too old; an expand builds a full track list from the last loaded playlist plus
 * string-array resources named in the intent; a save writes the current playlist to a file. The
 * result of a load or expand is kept in a static field that later expand and save jobs read, so
 * callers normally queue LOAD before EXPAND or SAVE. Every step also writes its status to shared
 * preferences, which the static is-helpers read from any context.
 */
package com.alleRel;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Requests are queued by the IntentService base class and handled one at a time on its worker
 * thread, while cancellation arrives on the main thread through onStartCommand; the fields touched
 * by both threads are volatile for that reason.
 */
public class Audio602446_PlaylistManager extends IntentService {
    // Constants defined
    private static final String TAG = "Audio602446_PlaylistManager";
    /**
     * 24 hours in milliseconds (24 × 60 × 60 × 1000 = 86,400,000), used when a load intent carries
     * no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // action
    public static final String ACTION_LOAD = "com.alleRel.Audio602446.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.alleRel.Audio602446.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.alleRel.Audio602446.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.alleRel.Audio602446.PlaylistManager.action.SAVE";
    // extra
    public static final String EXTRA_FILENAME = "com.alleRel.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.alleRel.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILES_RES_ID = "com.alleRel.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.alleRel.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.alleRel.PlaylistManager.extra.PLAYLIST_ID";
    // broadcast
    public static final String BROADCAST_PLAYLIST_LOADED = "com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.alleRel.Audio602446.PlaylistManager.broadcast.ERROR";

    // Preferences constants
    private static final String PREFERENCES_CATEGORY = "com.alleRel.Audio602446.PlaylistManager";
    /**
     * Key under which setStatus stores the status enum's name, read back by readStatus.
     */
    private static final String PREF_STATUS = "STATUS";

    // Last loaded or expanded playlist
    private static Playlist loadedPlaylist;

    /**
     * Each load or save creates a new loader here, and each expand creates a new builder, so these
     * always refer to the most recent job; onStartCommand and onDestroy read them to cancel work
     * in progress.
     */
    private volatile Playlist.Loader playlistStore;
    private volatile Playlist.Expander playlistBuilder;

    public Audio602446_PlaylistManager() {
        super(TAG);
    }

    /**
     * Static, so the playlist outlives any one service instance and is shared with other classes
     * in the package.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Set only by a CANCEL intent and never cleared, so once set it makes every later load and
     * expand handled by this instance end as cancelled.
     */
    private volatile boolean cancelled;

    // Playlist status tracking members
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The local broadcast manager
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is writing during SAVING is left alone so the file write can finish; any other
     * pending or running load or expand is marked cancelled.
     */
    @Override
    public void onDestroy() {

        // If not saving and if playlist storer is busy, then force
        // it to stop
        if (status != PlaylistStatus.SAVING &&
                playlistStore != null && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.Loader.LoaderStatus.CANCELLED;
        }

        // If the playlist builder was busy, then force it to stop
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }

        // Call super
        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, before it is queued, so a CANCEL can
     * reach the job currently running on the worker thread instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.Loader.LoaderStatus.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // The CANCEL intent is still passed to super below and queued, but onHandleIntent
                // has no branch for it, so nothing more is done with it.
                stopSelf();
            }
        }
        // Returning the base result keeps the queueing and redelivery behaviour of IntentService.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the intent action; the status is always set before any broadcast, because the
     * error and not-loaded broadcasts carry the current status name.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Intention is to load playlist from disk
                setStatus(PlaylistStatus.LOADING);

                // Get the name of the file where the playlist is stored
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age (in milliseconds) of the playlist to load. Used to match against
                // the age of the stored playlist; If the age is out of bounds
                // then the playlist will be considered stale.
                final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                // Load playlist from disk.
                Playlist playlist = null;
                // A null or empty filename is rejected without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {

                    // Create the playlist storer and load
                    playlist = loadPlaylist(filename, maxAgeMS);

                    // On cancel, loadPlaylist leaves the status unchanged, so the cancelled status
                    // is set here; the builder left over from an earlier expand is also checked.
                    if (cancelled ||
                            (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else if (playlist != null) {

                        // Set the loaded playlist
                        if (playlist != null) {
                            Intent outIntent = new Intent();
                            outIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the shared playlist only on a successful load, so a failed
                            // or stale load keeps the previous one.
                            loadedPlaylist = playlist;
                            outIntent.putExtra(EXTRA_FILENAME, filename);
                            outIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(outIntent);
                        }
                    } else {

                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist set: for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        outIntent.putExtra(EXTRA_STATUS, status.name());
                        outIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(outIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works from a snapshot of the shared playlist taken at this point, so a
                // later change to the static field does not affect this job.
                setStatus(PlaylistStatus.EXPANDING);

                // Playlist to build the current tracks-playlist from
                final Playlist protoPlaylist = loadedPlaylist;

                // Nothing to expand without a loaded playlist
                if (protoPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Playlist expansion
                Playlist refreshedPlaylist = null;
                final String playlistId = protoPlaylist.id;

                // Get the resources from which the track descriptors will be read
                final int filesArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descrArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                // Get the storage filename from caller in case playlist is to be saved after being expanded
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Extra EXTRA_SAVE_AFTER_EXPANDING to instruct whether expanded playlist should be saved
                // Note: for this extra to be effective, EXTRA_FILENAME must have an
                // acceptable filename
                final boolean saveAfterExpanding =
                        ("".equals(filename) ? false :
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                // Checked before the builder is created, so a cancel that arrived earlier stops
                // the job without reading any resources.
                if (cancelled) {

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, protoPlaylist.id);
                    return;

                } else if (protoPlaylist != null) {

                    // Check if resources are available before creating the playlist building task
                    final Resources resources = getResources();
                    if (resources != null) {

                        // Create the playlist builder
                        playlistBuilder = new Playlist.Expander(protoPlaylist.id, protoPlaylist.tokens);

                        if (playlistBuilder != null) {

                            // Read array resources
                            final String[] filesArray = resources.getStringArray(filesArrayResId);
                            // The four arrays are passed to addTracks together.
                            final String[] titlesArray = resources.getStringArray(titlesArrayResId);
                            final String[] descriptionsArray = resources.getStringArray(descrArrayResId);
                            final String[] typesArray = resources.getStringArray(typesArrayResId);

                            // Set the title, ads info, description and timestamp of the playlist
                            playlistBuilder.title = protoPlaylist.title;
                            // Title, ads info, description and timestamp are copied from the
                            // source playlist so the expanded playlist keeps them.
                            playlistBuilder.adsInfo = protoPlaylist.adsInfo;
                            playlistBuilder.description = protoPlaylist.description;
                            playlistBuilder.timestamp = protoPlaylist.timestamp;

                            // Add the tracks and build the expanded playlist
                            refreshedPlaylist = playlistBuilder.addTracks(filesArray, titlesArray, descriptionsArray, typesArray).toPlaylist();
                        }
                    }
                }

                // If the builder was cancelled then report it
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // Covers a cancel from onStartCommand or onDestroy that reached the builder
                    // while addTracks or toPlaylist was running.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // If expanding resulted in a playlist then broadcast notification to
                // let interested parties know
                if (refreshedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the AudioService class
                    AudioService.onPlaylistExpanded(refreshedPlaylist);

                    // Set the loaded playlist
                    if (refreshedPlaylist != null) {
                        Intent outIntent = new Intent();
                        outIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        outIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the loaded one, so a later SAVE writes
                        // the expanded version.
                        loadedPlaylist = refreshedPlaylist;
                        outIntent.putExtra(EXTRA_PLAYLIST_ID, refreshedPlaylist.id);
                        broadcastManager.sendBroadcast(outIntent);
                    }

                    // Call internal method to save the refreshed
                    // playlist if caller had
                    // asked for the playlist to be saved after expanding.
                    if (saveAfterExpanding) {
                        // The save flag is forced off only for an empty filename; a null filename
                        // reaches savePlaylist, which rejects it and reports ERROR_SAVING.
                        savePlaylist(refreshedPlaylist, filename);
                    }
                } else {
                    // Reached when getResources returned null or the builder produced no playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // Call internal method to save the loaded playlist
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist the last load or expand left in the shared field; if
                // none exists, savePlaylist reports ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);

            }
        }
    }

    /**
     * Returns the playlist only when it was read, not cancelled or failed, and fresh enough; every
     * other path returns null and leaves its reason in the status, except a cancel, which the
     * caller reports.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMS) {

        playlistStore = new Playlist.Loader();
        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // The time is taken before reading, so the age is measured from when the load
                // started.
                final long time = System.currentTimeMillis();

                // Load playlist using this service's context
                playlistStore.read(this, filename);

                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {

                    // The caller reports a cancelled load; a failed one is an error.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }

                } else {

                    // Check load of playlist is fresh enough
                    final long dataAge_ms = time - playlistStore.savedTimeMillis;
                    // A max age of 0 or less turns the check off, as createLoadIntent does. With
                    // the default 86,400,000 and an age of 90,000,000 the playlist is STALE; a
                    // negative age, meaning a saved time later than now, is treated as stale as
                    // well.
                    if (maxAgeMS > 0L && (dataAge_ms < 0L || dataAge_ms > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // Playlist is loaded and is fresh enough, so create the
                        // Playlist object and return it to caller.
                        playlist = playlistStore.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify the AudioService class
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status so receivers of the not-loaded broadcast can
                // tell it apart from a read error; this catch must come before the IOException one
                // that it extends.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success returns early after the SAVED broadcast; a null playlist, a null or empty filename,
     * or an IOException all fall through to the ERROR_SAVING report at the end.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {

        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.Loader(playlistToSave);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The filename is passed even when null; broadcastError adds only the extras that are
        // non-null.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the in-memory field and the persisted copy in step; the field feeds broadcasts, the
     * stored copy feeds readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus value) {

        // Store the updated status
        SharedPreferences userPrefs =
                getSharedPreferences(PREFERENCES_CATEGORY, Context.MODE_PRIVATE);
        if (userPrefs != null) {
            SharedPreferences.Editor prefEditor = userPrefs.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, value.name());
                // commit writes synchronously, so the new status is stored before the worker
                // thread goes on to broadcast.
                prefEditor.commit();
            }
        }
    }

    /**
     * Reads only the persisted value, so it works without a running service and returns the last
     * status written, or UNKNOWN if none was stored. Enum valueOf throws IllegalArgumentException
     * if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        // Read the current status
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences userPrefs =
                cw.getSharedPreferences(PREFERENCES_CATEGORY, Context.MODE_PRIVATE);
        if (userPrefs != null && userPrefs.contains(PREF_STATUS)) {
            final String status =
                    userPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            value = PlaylistStatus.valueOf(status);
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING;
    }

    // Intents and broadcasts
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio602446_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check, so a playlist loaded through this intent
        // is never reported as STALE.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, which is why callers set the status before calling this.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string above; the EXTRA_ keys use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.alleRel.Audio602446.PlaylistManager.";
    }
}
