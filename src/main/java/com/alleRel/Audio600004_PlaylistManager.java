/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread: LOAD reads a saved
 * playlist and checks its age, EXPAND turns the token playlist held in the static currentPlaylist
 * into a full playlist built from string-array resources, and SAVE writes currentPlaylist to a
 * file. A successful LOAD or EXPAND replaces currentPlaylist, so EXPAND and SAVE depend on an
 * earlier LOAD or on setCurrentPlaylist. CANCEL is handled on the main thread in onStartCommand,
 * through volatile fields the worker checks after each job. Each status change goes to a field and
 * to shared preferences, and every outcome ends in a local broadcast.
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
 * This is a worker thread that loads, expands and saves playlists.
 * It can
 *    load a playlist,
 *        in which case it sends a broadcast to its activity
 *        indicating whether it loaded the playlist,
 *    or
 *    expand a token-only playlist into a full playlist,
 *        in which case it sends a broadcast to its activity
 *        indicating it finished expanding the playlist,
 *    or save a playlist,
 *        in which case it sends a broadcast to its activity
 *        showing if it succeeded or failed
 *
 * To cancel the load or expand activity, an Intent is sent with
 *     action == PlaylistManager.actionPrefix + "action.CANCEL"
 *
 * The broadcast is an Intent with a CATEGORY_DEFAULT and one of these actions:
 *
 *     PlaylistManager.actionPrefix + "broadcast.PLAYLIST_LOADED"
 *          - filename parameter; playlistId parameter
 *     PlaylistManager.actionPrefix + "broadcast.PLAYLIST_EXPANDED"
 *          - playlistId parameter
 *     PlaylistManager.actionPrefix + "broadcast.PLAYLIST_NOT_LOADED"
 *          - filename parameter; status parameter says why
 *     PlaylistManager.actionPrefix + "broadcast.PLAYLIST_SAVED"
 *          - filename parameter
 *     PlaylistManager.actionPrefix + "broadcast.ERROR"
 *          - status parameter says why; filename and playlistId
 *            parameters when they are known
 *
 * The current status is also stored under "STATUS" in the shared
 * preferences so that other components can tell whether a load,
 * expand or save is in progress.
 */
public class Audio600004_PlaylistManager extends IntentService
{
    /**
     * Read by sendErrorBroadcast, by the NOT_LOADED broadcast and by onDestroy, so each branch
     * sets it before broadcasting; volatile because onStartCommand and onDestroy run on the main
     * thread while onHandleIntent runs on the worker.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND handled by
     * this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the reader made by loadPlaylist or the writer made by savePlaylist, whichever ran
     * last.
     */
    private volatile Playlist.Loader loadTask;
    private volatile Playlist.Expander expandTask;
    private LocalBroadcastManager broadcaster;
    /**
     * Shared by every instance and by callers through the static accessors; LOAD and EXPAND
     * replace it on success, EXPAND reads it as token input, and SAVE writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio600004_PlaylistManager()
    {
        // Used to name the worker thread, important only for debugging.
        super("Audio600004_PlaylistManager");
    }

    /**
     * Lets other code supply the token playlist that EXPAND reads, or the playlist that SAVE
     * writes, without a LOAD.
     */
    static void setCurrentPlaylist( Playlist p ) {
        currentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance( this );
    }

    @Override
    public void onDestroy() {
        // While saving, loadTask is the writer from savePlaylist, so it is not marked cancelled;
        // only a pending or running read is stopped.
        if (status != PlaylistStatus.SAVING )
            if ( loadTask != null &&
                    ( loadTask.isPending() || loadTask.isRunning() ) )
                loadTask.state = Playlist.Loader.LoaderStatus.CANCELLED;
        if ( expandTask != null &&
                ( expandTask.isPending() || expandTask.isRunning() ) )
            expandTask.cancel();
        // No bindService() so no unbind.
        super.onDestroy();
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            String action = intent.getAction();
            // Handled here because onHandleIntent runs queued intents one at a time, so a CANCEL
            // queued behind a long load would only run after the load ended.
            if ( ( getActionPrefix() + "action.CANCEL" ).equals( action ) ) {
                cancelled = true;
                if ( loadTask != null )
                    loadTask.state = Playlist.Loader.LoaderStatus.CANCELLED;
                if ( expandTask != null )
                    expandTask.cancel();
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is queued here for onHandleIntent; a CANCEL matches no
        // branch there and does nothing more.
        return super.onStartCommand( intent, flags, startId );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            Playlist playlist = null;
            if ( ( getActionPrefix() + "action.LOAD" ).equals( action ) ) {
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EX_FILENAME );
                // Without the extra, a playlist older than 86,400,000 ms (24 hours) counts as
                // stale; createLoadIntent passes 0, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(
                    EX_MAX_AGE, DEFAULT_MAX_AGE );
                if ( filename == null ||
                        "".equals( filename ) ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    sendErrorBroadcast( filename, null );
                    return;
                }
                playlist = loadPlaylist( filename, maxAgeMillis );
                // A cancel may arrive during the read, so the flags are checked after it returns;
                // an expandTask left cancelled by an earlier EXPAND also makes this load report
                // cancellation.
                if ( cancelled ||
                     ( loadTask != null && loadTask.isCancelled() ) ||
                     ( expandTask != null && expandTask.isCancelled() ) ) {
                         setStatus( PlaylistStatus.CANCELLED_LOADING );
                         sendErrorBroadcast( filename, null );
                }
                else
                    if ( playlist != null ) {
                        if ( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction( getActionPrefix() +
                                         "broadcast.PLAYLIST_LOADED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            // Set before the broadcast so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra( EX_FILENAME, filename );
                            i.putExtra( EX_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( i );
                        }
                    } else {
                        // The status sent is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent i = new Intent();
                        i.setAction( getActionPrefix() +
                                     "broadcast.PLAYLIST_NOT_LOADED" );
                        i.addCategory( Intent.CATEGORY_DEFAULT );
                        i.putExtra( EX_STATUS, status.name() );
                        i.putExtra( EX_FILENAME, filename );
                        broadcaster.sendBroadcast( i );
                    }
            } else
            if ( ( getActionPrefix() + "action.EXPAND" ).equals( action ) ) {
                setStatus( PlaylistStatus.EXPANDING );
                // EXPAND needs a token playlist in currentPlaylist; when there is none, it ends
                // with ERROR_EXPANDING and a broadcast with no filename or id.
                Playlist playlistTokens = Audio600004_PlaylistManager.getCurrentPlaylist();
                if ( playlistTokens != null ) {
                    String playlistId = playlistTokens.id;
                    // The caller must pass all four string-array resource ids; a missing extra
                    // defaults to 0.
                    int filesResId = intent.getIntExtra( EX_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EX_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra(
                            EX_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra(
                            EX_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EX_FILENAME );
                    // Example: filename "" gives false; a null filename with the flag set gives
                    // true, and savePlaylist then reports ERROR_SAVING.
                    boolean save = ! "".equals( filename )
                        && intent.getBooleanExtra( EX_SAVE_AFTER_EXPANDING, false );
                    playlist = null;
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlistTokens.id );
                        return;
                    }
                    else
                        if ( playlistTokens != null ) {
                        final Resources res = getResources();
                        if ( res != null ) {
                            // The expander starts from the token list, and the header fields are
                            // copied so the expanded playlist keeps the title, ads info,
                            // description and timestamp.
                            expandTask = new Playlist.Expander(
                                playlistTokens.id, playlistTokens.tokens );
                            if ( expandTask != null ) {
                                final String[] filenames =
                                    res.getStringArray( filesResId );
                                final String[] titles =
                                    res.getStringArray( titlesResId );
                                final String[] descriptions =
                                    res.getStringArray(
                                    descriptionsResId );
                                final String[] trackTypes =
                                    res.getStringArray( trackTypesResId );
                                expandTask.title = playlistTokens.title;
                                expandTask.adsInfo = playlistTokens.adsInfo;
                                expandTask.description = playlistTokens.description;
                                expandTask.timestamp = playlistTokens.timestamp;
                                playlist = expandTask
                                    .addTracks( filenames, titles,
                                        descriptions, trackTypes ).toPlaylist();
                            }
                        }
                    }
                    // Tested first because onStartCommand or onDestroy can cancel the expander
                    // mid-run; any result it built is then discarded.
                    if ( expandTask != null && expandTask.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        sendErrorBroadcast( null, playlistId );
                    }
                    else if ( playlist != null ) {
                        // EXPANDED is stored before AudioService is told and before
                        // currentPlaylist is replaced by the expanded playlist.
                        setStatus( PlaylistStatus.EXPANDED );
                        AudioService.onPlaylistExpanded( playlist );
                        if ( playlist != null ) {
                            Intent i = new Intent();
                            i.setAction( getActionPrefix() +
                                "broadcast.PLAYLIST_EXPANDED" );
                            i.addCategory( Intent.CATEGORY_DEFAULT );
                            currentPlaylist = playlist;
                            i.putExtra( EX_PLAYLIST_ID, playlist.id );
                            broadcaster.sendBroadcast( i );
                        }
                        // Saving comes after the broadcast, and savePlaylist overwrites EXPANDED
                        // with SAVING, then SAVED or ERROR_SAVING.
                        if ( save )
                            savePlaylist( playlist, filename );
                    } else {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        sendErrorBroadcast( null, playlistId );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    sendErrorBroadcast( null, null );
                }
            } else
            if ( ( getActionPrefix() + "action.SAVE" ).equals( action ) ) {
                // A null currentPlaylist or filename makes savePlaylist end with ERROR_SAVING and
                // an error broadcast.
                setStatus( PlaylistStatus.SAVING );
                playlist = Audio600004_PlaylistManager.getCurrentPlaylist();
                final String filename = intent.getStringExtra( EX_FILENAME );
                savePlaylist( playlist, filename );
            }
        }
    }

    /**
     * Returns a playlist only when the read finished, was not cancelled, did not fail and was
     * fresh; otherwise it returns null with the reason in status, though a cancelled read leaves
     * LOADING for onHandleIntent to replace.
     */
    private Playlist loadPlaylist( String filename,
                                        long maxAgeMillis ) {
        loadTask = new Playlist.Loader();
        Playlist p = null;
        if ( loadTask != null )
            try {
                // Taken before the read so the time spent reading is not counted in the age.
                final long timeNow = System.currentTimeMillis();
                loadTask.read( this, filename );
                if ( ! loadTask.isCancelled()
                    && ! loadTask.hasFailed()
                    ) {
                    final long age = timeNow - loadTask.savedTimeMillis;
                    // Example with maxAgeMillis 86,400,000: saved 3,600,000 ms ago gives FRESH;
                    // saved 90,000,000 ms ago gives STALE; a saved time ahead of the clock gives a
                    // negative age and STALE, unless maxAgeMillis is 0 or less.
                    if ( maxAgeMillis <= 0L ||
                         ( age >= 0L && age <= maxAgeMillis ) ) {
                        p = loadTask.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        AudioService.onPlaylistLoaded( p );
                    } else
                        setStatus( PlaylistStatus.STALE );
                } else if ( loadTask.hasFailed() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
            } catch (FileNotFoundException fnfe) {
                // Caught before IOException because FileNotFoundException is its subclass and
                // would otherwise be reported as ERROR_LOADING.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        return p;
    }

    /**
     * Replaces loadTask with a writer around the playlist; the save counts as done only when write
     * returns without an IOException, and the result is sent as SAVED or ERROR broadcast.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( ( filename == null ) ||
             ( playlist == null ) ||
             ( "".equals( filename ) ) ) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( filename, null );
            return;
        }
        setStatus( PlaylistStatus.SAVING );
        boolean saved = false;
        loadTask = new Playlist.Loader( playlist );
        if ( loadTask != null )
            try {
                loadTask.write( this, filename );
                saved = true;
            } catch (IOException ioe) {
                ioe.printStackTrace();
        }
        if ( saved ) {
            setStatus( PlaylistStatus.SAVED );
            sendSavedBroadcast( filename );
        } else {
            setStatus( PlaylistStatus.ERROR_SAVING );
            sendErrorBroadcast( filename, null );
        }
    }

    /**
     * The field serves this instance's broadcasts, while the stored copy lets readStatus answer
     * other components.
     */
    private void setStatus( PlaylistStatus status ) {
        this.status = status;
        storeStatus( "STATUS", status );
    }

    private void storeStatus( String key, PlaylistStatus status ) {
        SharedPreferences sharedPreferences =
            getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPreferences != null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor != null ) {
                editor.putString( key, status.name() );
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus( ContextWrapper parentService ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            parentService.getSharedPreferences( PREFS_NAME, Context.MODE_PRIVATE );
        if ( sharedPreferences != null &&
             sharedPreferences.contains( "STATUS" ) ) {
            String statusName = sharedPreferences.getString(
                "STATUS", PlaylistStatus.UNKNOWN.name() );
            status = PlaylistStatus.valueOf( statusName );
        }
        return status;
    }

    static boolean isExpanding( ContextWrapper parentService ) {
        return readStatus( parentService ) == PlaylistStatus.EXPANDING;
    }

    /**
     * Only the last stored status counts, so a job that ended with any other status reads as not
     * busy.
     */
    static boolean isLoadingOrExpanding( ContextWrapper parentService ) {
        PlaylistStatus status = readStatus( parentService );
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper parentService ) {
        PlaylistStatus status = readStatus( parentService );
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent( Context context, String filename ) {
        Intent intent = new Intent( getActionPrefix() + "action.LOAD",
                                    null, context,
                                    Audio600004_PlaylistManager.class );
        intent.putExtra( EX_FILENAME, filename );
        intent.putExtra( EX_MAX_AGE, 0L );
        return intent;
    }

    private void sendSavedBroadcast( String filename ) {
        Intent i = new Intent();
        i.setAction( getActionPrefix() +
                    "broadcast.PLAYLIST_SAVED" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EX_FILENAME, filename );
        broadcaster.sendBroadcast( i );
    }

    /**
     * Status comes from the field, so callers set it first; filename and id are added only when
     * non-null.
     */
    private void sendErrorBroadcast( String filename, String playlistId ) {
        Intent i = new Intent();
        i.setAction( getActionPrefix() +
                    "broadcast.ERROR" );
        i.addCategory( Intent.CATEGORY_DEFAULT );
        i.putExtra( EX_STATUS, status.name() );
        if ( filename != null )
            i.putExtra( EX_FILENAME, filename );
        if ( playlistId != null )
            i.putExtra( EX_PLAYLIST_ID, playlistId );
        broadcaster.sendBroadcast( i );
    }

    /** Maximum age of playlist for "load" before it is stale. */
    private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000L;

    private static final String PREFS_NAME = "com.alleRel.Audio600004.PlaylistManager";

    private static final String EX_FILENAME = "com.alleRel.PlaylistManager.extra.FILENAME";
    private static final String EX_MAX_AGE = "com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EX_PLAYLIST_ID = "com.alleRel.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EX_FILES_RES_ID = "com.alleRel.PlaylistManager.extra.FILES_RES_ID";
    private static final String EX_TITLES_RES_ID = "com.alleRel.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EX_DESCRIPTIONS_RES_ID = "com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EX_TRACK_TYPES_RES_ID = "com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EX_SAVE_AFTER_EXPANDING = "com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EX_STATUS = "com.alleRel.PlaylistManager.extra.STATUS";

    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR".
     */
    static public String getActionPrefix() {
        return "com.alleRel.Audio600004.PlaylistManager.";
    }
}
