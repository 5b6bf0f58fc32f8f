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
 * Runs load, save and expand one at a time on a single worker thread. Cancel skips that queue
 * through onStartCommand. Each status change is also stored in shared preferences, so other
 * components can query progress through the static helpers.
 */
public class Audio602444_PlaylistManager extends IntentService {
	
	/**
	 * An IntentService must always have a constructor that calls the super
	 * constructor. The string supplied to the super constructor is used to
	 * give a name to the IntentService's background thread.
	 */
	public Audio602444_PlaylistManager() {
		super("Audio602444_PlaylistManager");
	}

	// Intent actions

	public static final String PACKAGE_NAME = "com.alleRel";
	public static final String ACTION_PREFIX = PACKAGE_NAME + ".Audio602444.PlaylistManager.";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	// Intent broadcast actions

	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	// Intent status keys
	
	public static final String EXTRA_STATUS = "com.alleRel.PlaylistManager.extra.STATUS";
	
	// Intent filename keys
	
	public static final String EXTRA_FILENAME = "com.alleRel.PlaylistManager.extra.FILENAME";
	
	// Intent playlist id keys
	
	public static final String EXTRA_PLAYLIST_ID = "com.alleRel.PlaylistManager.extra.PLAYLIST_ID";
	
	// Intent load keys
	
	public static final String EXTRA_MAX_AGE = "com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
    /**
     * The int product, 86,400,000, fits in an int before it is widened to long. It applies when
     * the load intent has no EXTRA_MAX_AGE.
     */
    public static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;  // one day in milliseconds
	
	// Intent expand keys
	
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String EXTRA_FILES_RES_ID = "com.alleRel.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.alleRel.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Intent status storage
	
	protected static final String STATUS_PREFERENCES = PACKAGE_NAME + ".Audio602444.PlaylistManager";
	protected static final String KEY_STATUS = "STATUS";
	
	// Playlist state

	private static Playlist currentPlaylist;
	
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio602444_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while the worker thread reads them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

	// Intent broadcast state

	private LocalBroadcastManager broadcaster;    
	
	// Object state
	
	private volatile Playlist.Loader playlistLoader;
	private volatile Playlist.Expander playlistExpander;
	
	@Override
	public void onCreate() {
		super.onCreate();

		// This service sends local broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save, playlistLoader holds the writer created in savePlaylist, so it is not
		// marked cancelled here.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.Loader.LoaderStatus.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while the worker is still busy with an earlier load or expand.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Stop the active load or expand
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.Loader.LoaderStatus.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * Load a playlist file.
     * Save the current playlist to a local file.
     * Expand a playlist from string array resources.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Determine what action the calling Intent requests, extract extras,
        // and use the values to call a helper method of some kind.
        if (intent != null) {
        	final String action = intent.getAction();

        	if (ACTION_LOAD.equals(action)) {
        		setStatus(PlaylistStatus.LOADING);
   	            String filename = intent.getStringExtra(EXTRA_FILENAME);
	            Playlist loadedPlaylist;
   	            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
   	            if (filename != null && !"".equals(filename)) {
   	            	loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
   	            } else {
   	            	// No filename specified
   	            	setStatus(PlaylistStatus.ERROR_LOADING);
   	            	// A null filename is left out of the error broadcast; an empty one is
   	            	// included.
   	            	broadcastError(filename, null);
   	            	return;
   	            }
	            // A cancellation overrides whatever status loadPlaylist set, even when a playlist
	            // was loaded.
	            if (cancelled ||
	            		(playlistLoader != null && playlistLoader.isCancelled()) ||
	            		(playlistExpander != null && playlistExpander.isCancelled())) {
	            	setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			broadcastError(filename, null);
	            } else {
					// When nothing was loaded, the broadcast carries the status from loadPlaylist,
					// such as STALE, NOT_FOUND or ERROR_LOADING.
					if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// Broadcast the loaded playlist
							final Intent broadcastPlaylistIntent = new Intent();
							broadcastPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            // currentPlaylist changes only after a successful, uncancelled load.
				            currentPlaylist = loadedPlaylist;
			                broadcastPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
			                broadcastPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
				            
				            broadcaster.sendBroadcast(broadcastPlaylistIntent);
						}
					} else {
						final Intent broadcastPlaylistIntent = new Intent();
						broadcastPlaylistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            broadcastPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
			            broadcastPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
			            
			            broadcaster.sendBroadcast(broadcastPlaylistIntent);
					}
	            }
                
        	} else if (ACTION_EXPAND.equals(action)) {
        		setStatus(PlaylistStatus.EXPANDING);
        		// A snapshot of the static field, so a concurrent setCurrentPlaylist cannot change
        		// the source during the expand.
        		final Playlist playlistToExpand = currentPlaylist;
        		if (playlistToExpand == null) {
        			// Nothing to expand
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, null);
        			return;
        		}
	            // extract the resource ids for the playlist to be expanded.
	            final String oldPlaylistId = playlistToExpand.id;
	        	// A missing extra leaves 0, which is not a valid resource id, so getStringArray
	        	// throws Resources.NotFoundException.
	        	final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        	final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        	final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        	final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
	        	// A null filename passes this test. savePlaylist then rejects it with
	        	// ERROR_SAVING.
	        	final boolean saveAfterExpanding =
	        		// Don't save the expanded playlist if the target filename
	        		// is empty
	        		!"".equals(expandedPlaylistFilename) &&
	        		// or if the caller didn't ask for it
		        	intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            Playlist expandedPlaylist;
	            if (cancelled) {
	            	expandedPlaylist = null;
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, playlistToExpand.id);
	    			return;
	            } else {
		            if (playlistToExpand != null) {
		            	Resources resources = getResources();
		            	if (resources != null) {
			        		// Create the expander
			        		playlistExpander = new Playlist.Expander(playlistToExpand.id, playlistToExpand.tokens);
			                if (playlistExpander != null) {
						    	// Expand the playlist using data from the intent resources
						    	String[] expandedFiles = resources.getStringArray(filesResId);
						    	String[] expandedTitles = resources.getStringArray(titlesResId);
						    	String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
						    	String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
						    	// The expanded playlist keeps the title, ads info, description and
						    	// timestamp of the source playlist.
						    	Playlist.Expander expander = playlistExpander;
						    	expander.title = playlistToExpand.title;
						    	expander.adsInfo = playlistToExpand.adsInfo;
						    	expander.description = playlistToExpand.description;
						    	expander.timestamp = playlistToExpand.timestamp;
				                expandedPlaylist = expander.addTracks(
				                				expandedFiles,
				                				expandedTitles,
				                				expandedDescriptions,
				                				expandedTrackTypes).toPlaylist();
						    	
			                } else {
			                	expandedPlaylist = null;
			                }
		            	} else {
		            		expandedPlaylist = null;
		            	}
		            } else {
		            	expandedPlaylist = null;
		            }
	            }
	            // A cancel during the expand wins even when a result was produced. Errors report
	            // the id of the playlist before the expand.
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			broadcastError(null, oldPlaylistId);
	    			
	            } else if (expandedPlaylist != null) {
	            	// The status is set first, then AudioService is notified, then currentPlaylist
	            	// is replaced and the broadcast is sent.
	            	setStatus(PlaylistStatus.EXPANDED);
	            	
	            	AudioService.onPlaylistExpanded(expandedPlaylist);
	            	
					if (expandedPlaylist != null) {
						// Broadcast the expanded playlist
						final Intent broadcastPlaylistIntent = new Intent();
						broadcastPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			            currentPlaylist = expandedPlaylist;
		                broadcastPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			            
			            broadcaster.sendBroadcast(broadcastPlaylistIntent);
					}
			        // Saving here changes the stored status from EXPANDED to SAVED or
			        // ERROR_SAVING.
			        if (saveAfterExpanding) {
			        	// Save the expanded playlist under the requested name
			        	savePlaylist(expandedPlaylist, expandedPlaylistFilename);
			        }
			        
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, oldPlaylistId);
	            }
        	} else if (ACTION_SAVE.equals(action)) {
        		setStatus(PlaylistStatus.SAVING);
        		// Save the current playlist under the requested name
				String filename = intent.getStringExtra(EXTRA_FILENAME);
        		// If no playlist is current, this ends in ERROR_SAVING and an error broadcast.
        		savePlaylist(currentPlaylist, filename);

        	} else if (ACTION_CANCEL.equals(action)) {
        		// Cancelling is handled in onStartCommand
			}
        }
    }

	/**
	 * Load a playlist file and build the playlist from it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist loadedPlaylist = null;
		// Load the playlist, if possible, from a previously-stored file
		playlistLoader = new Playlist.Loader();
		if (playlistLoader == null) return loadedPlaylist;
		try {
			// The time is taken before the read, so the time spent reading does not add to the
			// file's age.
			long currentTimeMillis = System.currentTimeMillis();
			// Load the file
            playlistLoader.read(this, filename);
            
            if (playlistLoader.isCancelled()) {
            	// The load was cancelled
            } else if (playlistLoader.hasFailed()) {
            	// The load was aborted
            	setStatus(PlaylistStatus.ERROR_LOADING);
            } else {
                long fileAgeMillis = currentTimeMillis - playlistLoader.savedTimeMillis;

                // A max age of 0 or less turns off the age check. A negative age means the save
                // time is later than now, and that also counts as stale. Example: with the one-day
                // default, a file saved 25 hours ago has an age of 90,000,000 ms, which exceeds
                // 86,400,000, so it is STALE.
                if (maxAgeMillis > 0 &&
                		(fileAgeMillis < 0 || fileAgeMillis > maxAgeMillis)) {
                	setStatus(PlaylistStatus.STALE);
                } else {
	            	// Build the playlist from the loaded data
		            loadedPlaylist = playlistLoader.getPlaylist(this);
		            setStatus(PlaylistStatus.FRESH);
                	
                	// AudioService is notified before the caller stores the playlist in
                	// currentPlaylist and broadcasts it.
                	AudioService.onPlaylistLoaded(loadedPlaylist);
                }
            }
		} catch (FileNotFoundException e) {
			// This catch must come before IOException because FileNotFoundException is a subclass
			// of it.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return loadedPlaylist;
	}
	
	/**
	 * Save a playlist to a local file.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		// Save the playlist
        if (playlistToSave == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

        } else {
        	setStatus(PlaylistStatus.SAVING);
        	// The loader is also used as the writer and is kept in the shared field, where
        	// onDestroy and cancel can see it.
        	playlistLoader = new Playlist.Loader(playlistToSave);
			if (playlistLoader == null) return;
			try {
                playlistLoader.write(this, filename);

                setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);

			} catch (IOException e) {
				e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
        }
	}
	
	/**
	 * Write the status to the shared preferences.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		// commit() writes synchronously on the worker thread, so once setStatus returns,
		// readStatus sees the new value.
		SharedPreferences preferences = getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Read the status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(STATUS_PREFERENCES, MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(KEY_STATUS)) {
				// valueOf accepts only enum names. Only storeStatus writes this key, and it always
				// writes name().
				status = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * Remember the status and write it to the shared preferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The in-memory copy feeds the broadcasts; the stored copy serves readStatus from other
		// components.
		status = newStatus;
		storeStatus(KEY_STATUS, status);
	}

	/**
	 * A convenience method to determine if an expand is in progress.
	 * 
	 * @param context The application context
	 * @return True if an expand is in progress
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING) {
			expanding = true;
		}		
		return expanding;
	}

	/**
	 * A convenience method to determine if a load intent is active.
	 * 
	 * @param context The application context
	 * @return True if a load or expand is in progress
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			loading = true;
		}		
		return loading;
	}

	/**
	 * A convenience method to determine if a save intent is active.
	 * 
	 * @param context The application context
	 * @return True if a save or expand is in progress
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand may end by saving.
		if (status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			saving = true;
		}		
		return saving;
	}

	/**
	 * A convenience method to create an intent that starts a playlist load
	 * without an age limit.
	 * 
	 * @param context The application context
	 * @param filename The playlist file to load
	 * @return The load intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // create an intent to load the playlist
        Intent playlistManagerIntent = new Intent(Audio602444_PlaylistManager.ACTION_LOAD, null, context, Audio602444_PlaylistManager.class);
        playlistManagerIntent.putExtra(Audio602444_PlaylistManager.EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check.
        playlistManagerIntent.putExtra(Audio602444_PlaylistManager.EXTRA_MAX_AGE, 0L);
        
        return playlistManagerIntent;
	}
	
	/**
	 * Send a local broadcast containing the playlist filename.
	 */
	private void broadcastSaved(String filename) {
		final Intent broadcastSavedPlaylistIntent = new Intent();
        broadcastSavedPlaylistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastSavedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastSavedPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        
        broadcaster.sendBroadcast(broadcastSavedPlaylistIntent);
	}
	
	/**
	 * Send a local broadcast containing some error information.
	 */
	private void broadcastError(String filename, String oldPlaylistId) {
		final Intent broadcastErrorIntent = new Intent();
		broadcastErrorIntent.setAction(BROADCAST_ERROR);
		broadcastErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast reports the current status, so setStatus must be called before
        // broadcastError.
        broadcastErrorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastErrorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (oldPlaylistId != null) {
        	broadcastErrorIntent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        }
        
        broadcaster.sendBroadcast(broadcastErrorIntent);
	}
	
}
