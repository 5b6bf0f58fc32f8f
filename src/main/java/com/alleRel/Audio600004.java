/*
 * Runs an audio playlist screen: a RecyclerView of tracks with a control bar for play, pause,
 * previous, next, shuffle, repeat, a seek bar and time labels. Playback is delegated to a bound
 * AudioService, and download and cache records to a bound AudioCacheService. Both are bound in
 * onStart and released in onStop, together with three local broadcast receivers that carry state
 * back from the services and from the playlist manager. The playlist is either built at once from
 * resource arrays or, when it is expandable, loaded, expanded and saved by
 * Audio600004_PlaylistManager, which hands the result over through its static current-playlist
 * slot. Shared fields such as playlist, audioService, cacheService and the track info fields tie
 * the lifecycle callbacks, the menus, the dialogs and the receivers together.
 */
package com.alleRel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control-bar button, and as the item-tap and context-menu
 * listener that the playlist adapter is given when refreshPlaylistAdapter creates it.
 */
public class Audio600004 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	// Managed Dialog IDs
	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids: DIALOG_GET_TRACK_INFO is the indeterminate progress dialog whose
	 * onPrepareDialog starts the metadata fetch, and DIALOG_TRACK_INFO shows the fetched fields
	 * once a loader callback has filled them in.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions, and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			final String action = intent.getAction();
			if ( "com.alleRel.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
			} else if ( "com.alleRel.SetRingtoneService.ERROR".equals( action ) ) {
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
		}
	}

	/**
	 * Reconciles the cache service's per-track records with the files on disk and with the audio
	 * service's playback state, on a background thread. It returns whether any record was changed,
	 * so that onPostExecute redraws the list at most once per pass. The activity field must be set
	 * before execute, because every step reads the playlist and both services through it.
	 */
	final class CacheUpdateTask extends AsyncTask<Object, CacheItem, Boolean> {
		/**
		 * Set by cacheConnection just before execute; doInBackground reads playlist, cacheService
		 * and audioService through this reference.
		 */
		Audio600004 activity;

		@Override
		protected Boolean doInBackground( final Object[] items ) {
			// Turns true as soon as any record is changed, so that one pass over the list ends in
			// at most one adapter refresh rather than one per item.
			boolean reloadView = false;

			// Without a playlist or a bound cache service there is nothing to reconcile, and the
			// task returns false, so onPostExecute leaves the list alone.
			if ( activity.playlist != null && activity.cacheService != null ) {
				// Both settings are read once, so every item in this pass is judged against the
				// same storage and auto-download state.
				boolean cacheEnabled = CachePrefs.isStorageAvailable();
				boolean autoDownload = CachePrefs.isAutoDownloadEnabled();

				// With the audio service connected, the loop below also writes play states into
				// the records; the else branch only checks files, because without the service the
				// current playback state is unknown.
				if ( activity.audioService != null ) {
					// Only when the service holds this same playlist can one of its items be the
					// one that is currently playing.
					boolean playlistPlaying = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist() );
					// When another playlist is playing, a placeholder item stands in for the
					// current item, so the matches test below is never run against a track from a
					// different playlist.
					AudioItem currentCachedItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// isCancelled is checked on every iteration, so the cancel(true) issued in
					// onStop ends the pass between two items.
					for ( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							final String uri = item.uri;
							final boolean sameAsCurrent = item.matches( currentCachedItem );
							// Items that have no cache record skip straight to the playing-state
							// check below.
							if ( activity.cacheService.hasCacheItem( uri ) ) {
								// Cache Item exists
								CacheItem info = activity.cacheService.getCacheItem( uri );
								// A protected record whose file is gone, or whose storage is no
								// longer available, loses its protection; for example, removing
								// the storage turns every protected record back to unprotected on
								// the next pass.
								if ( info.isProtected ) {
									if ( ! ( cacheEnabled && activity.isCachedFileAvailable( info.fileName ) ) ) {
										activity.cacheService.setItemProtected( uri, false );
										reloadView = true;
									}
								} else if ( info.status == CacheItem.Status.DOWNLOADED ) {
									// Item download state is DOWNLOADED but check the file exists
									if ( cacheEnabled && activity.isCachedFileAvailable( info.fileName ) ) {
										// Downloaded and file is available
										activity.cacheService.setItemProtected( uri, true );
									} else {
										// Downloaded but file is no longer available
										activity.cacheService.setItemStatus( uri, CacheItem.Status.NONE );
									}
									// Both outcomes of the DOWNLOADED check change the record: a
									// file that is still present makes the record protected, and a
									// missing one resets its status to NONE, so the view is
									// reloaded in either case.
									reloadView = true;
								}
								// The status is taken from the record fetched at the start of this
								// item's step.
								CacheItem.Status cacheState = info.status;
								// Queued items are downloaded only when auto-download is on, and
								// only if they are downloadable and not streams; a queued stream
								// stays queued.
								if ( autoDownload && cacheState == CacheItem.Status.QUEUED ) {
									// Item download is wanted and item is queued
									if ( item.isDownloadable() && ! item.type.isStream() ) {
										activity.cacheService.download( item.uri );
									}
								} else if ( ( cacheState == CacheItem.Status.PLAYING
										|| cacheState == CacheItem.Status.STREAMING )
										&& ( ! playlistPlaying || ! sameAsCurrent ) ) {
									// A record still marked PLAYING or STREAMING that is no longer
									// the current item of this playlist in the service is reset to
									// STOPPED; for example, after the service moves from track 2
									// to track 3, track 2's record goes from PLAYING to STOPPED.
									activity.cacheService.setItemStatus( uri, CacheItem.Status.STOPPED );
									reloadView = true;
								}
							}
							// The current item's record mirrors the live service state: STREAMING
							// or PLAYING while audio runs, depending on isStreaming, and PAUSED
							// while paused. Any other service state leaves the record as it is.
							if ( playlistPlaying && sameAsCurrent ) {
								// Item is currently playing
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.cacheService.setItemStatus( uri, CacheItem.Status.STREAMING );
									} else {
										activity.cacheService.setItemStatus( uri, CacheItem.Status.PLAYING );
									}
									reloadView = true;
								} else if ( activity.audioService.isPaused() ) {
									// Playing item is paused
									activity.cacheService.setItemStatus( uri, CacheItem.Status.PAUSED );
									reloadView = true;
								}
							}
						}
					}
				} else {
					// Audio service is not connected
					for ( int i = 0, size = activity.playlist.size(); i < size && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem( i );
						if ( item != null ) {
							final String uri = item.uri;
							if ( activity.cacheService.hasCacheItem( uri ) ) {
								// Cache Item exists
								CacheItem info = activity.cacheService.getCacheItem( uri );
								if ( info.isProtected ) {
									if ( ! ( cacheEnabled && activity.isCachedFileAvailable( info.fileName ) ) ) {
										activity.cacheService.setItemProtected( uri, false );
										reloadView = true;
									}
								} else if ( info.status == CacheItem.Status.DOWNLOADED ) {
									if ( cacheEnabled && activity.isCachedFileAvailable( info.fileName ) ) {
										activity.cacheService.setItemProtected( uri, true );
									} else {
										activity.cacheService.setItemStatus( uri, CacheItem.Status.NONE );
									}
									reloadView = true;
								}
							}
						}
					}
				}
			}
			return reloadView;
		}

		@Override
		protected void onPostExecute( final Boolean reloadView ) {
			// A cancelled task never touches the adapter, because the activity may already have
			// been stopped.
			if ( ! isCancelled() ) {
				if ( reloadView && activity.recyclerView != null ) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if ( adapter != null ) {
						// The whole list is redrawn, since the pass may have changed records at
						// any positions.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean configChanging;

	/**
	 * Vertical scroll offset of the track info dialog's scroll view; it is saved in
	 * onSaveInstanceState and reapplied by a post in onPrepareDialog, so a rotation keeps the
	 * reading position.
	 */
	int trackInfoScrollY;

	private View trackInfoView;

	/**
	 * True while the track info dialog is open; its OK button and cancel listener clear it, and it
	 * is kept in the saved state.
	 */
	boolean showingTrackInfo;

	/**
	 * Together with the fields below, this holds the texts shown in the track info dialog;
	 * onPrepareDialog hides the heading, divider and text of any section whose value is null or
	 * empty.
	 */
	String trackInfoDescription;
	String trackInfoShoutcast;
	String trackInfoYear;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoTitle;
	/**
	 * The item whose track info is being fetched; it is saved as a parcelable, and onCreate treats
	 * a restored value as a pending track info request.
	 */
	AudioItem pendingItem;
	/**
	 * URL of the last stream whose metadata fetch reported an error; isNewTrackInfoSource compares
	 * against it so that the same stream is not fetched again.
	 */
	volatile String lastBadStatusUrl;
	/**
	 * The running track info task, kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask pendingLoader;

	// If playlist can be refreshed / expanded
	private boolean playlistExpandable;

	// Active playlist
	private Playlist playlist;

	// Adapter for playlist
	protected LinearLayoutManager layoutManager;
	/**
	 * Set up in onCreate with a LinearLayoutManager held in layoutManager, which saveListState and
	 * restoreListScroll use for the scroll position.
	 */
	protected RecyclerView recyclerView;

	/**
	 * -1 means the id has not been looked up yet; onCreate fills it in once from AppInfo.
	 */
	int appInfoId = -1;
	private int toolbarBackground;

	/**
	 * The refresh menu item, kept so that startRefresh and stopRefresh can swap its progress
	 * action view in and out; it is null when the menu has no refresh action.
	 */
	private MenuItem refreshItem;
	/**
	 * Set when a refresh starts before the options menu exists; onCreateOptionsMenu then shows the
	 * progress view as soon as it has the refresh item.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is true only for an expandable playlist.
	 */
	private boolean needRefreshAction;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingTask pendingTaskHolder;

	private CacheUpdateTask cacheUpdateTask;

	/**
	 * Service references obtained from the binders in the connection callbacks; each stays null
	 * until its service has connected.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;
	private AudioService audioService;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;
	private TextView titleView;
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * Read from PodcastPreferences at every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * A single toast is reused so that quickly repeated shuffle or repeat toggles replace the
	 * message instead of queueing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Tint for the active controls and texts, and for the indicator of an active mode;
	 * unselectedColor tints inactive indicators. applyToolbarColors replaces both defaults.
	 */
	private int themeColor = 0xDFFFFFFF;
	private int unselectedColor = 0xDFFFFFFF;

	/**
	 * The last text set as track title, kept even when the title view is missing; it is saved
	 * across recreation and compared with the no_track string to decide whether a title may be
	 * overwritten.
	 */
	private String statusText;

	/**
	 * Carries a context-menu sound action across the permission dialogs and the system settings
	 * screen: the request code is 1 for ringtone, 2 for notification sound and 3 for alarm sound,
	 * and the extra is the track position. -1 in either means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingRequestExtra = -1;

	/**
	 * serviceBinding is set when bindService is called and serviceBound when the connection
	 * arrives; onStop unbinds when either is set, so a bind still in progress is released too.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Switches for the context-menu entries and for showing the share item as a toolbar action.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Connection to AudioService; on connect it adopts or hands over the playlist, refreshes the
	 * controls and runs any pending auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service reference comes out of the binder's serviceReference; the checks below
			// still test audioService for null before using it.
			audioService = (AudioService) ( (ServiceBinder) service ).serviceReference.get();
			serviceBound = true;

			// The controls can now show the real state, so they are redrawn before the playlist is
			// handed over.
			refreshPlayerUi();

			// A track of this playlist that is already paused when the activity connects starts
			// the current-time blinking right away.
			if ( audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.State.Paused ) {
				startBlinking();
			}

			if ( playlist != null && audioService != null ) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases: a service without a playlist is given this one; a service holding
				// the same playlist lends its instance to the activity, so both share the current
				// track and state; a service playing another playlist is left alone.
				if ( servicePlaylist == null || servicePlaylist.size() == 0 ) {
					// If the audio service does not have active playlist, give it the current one
					audioService.setPlaylist( playlist );
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
				} else if ( playlist.isSamePlaylist( servicePlaylist ) ) {
					// Use the service's playlist in the activity
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume( false );
	
					// Give the playlist to the adapter
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if ( adapter != null ) {
						adapter.setPlaylist( servicePlaylist );
					}
				}

				// An explicit AutoPlayTrack index from the launching intent takes precedence over
				// autoPlayFirst; both are reset so that auto-play happens only once.
				if ( autoPlayTrack >= 0 ) {
					playTrack( autoPlayTrack );
					autoPlayTrack = -1;
					autoPlayFirst = false;
				} else if ( autoPlayFirst ) {
					playTrack( 0 );
					autoPlayFirst = false;
				}
			}

			// The indicators are redrawn from the saved preferences, which getShuffleMode and
			// getRepeatMode read first.
			updateShuffleIndicator( getShuffleMode() );
			updateRepeatIndicator( getRepeatMode() );
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService; each connect starts a new CacheUpdateTask pass over the
	 * playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ( (ServiceBinder) service ).serviceReference.get();
			cacheBound = true;
			
			// The shared cache file name is set before mergeAndDelete is given the per-activity
			// file name.
			cacheService.setCurrentFileName( "audio_cache.dat" );
			cacheService.mergeAndDelete( "Audio600004_cache.dat" );

			// A new task is created for each connection; its activity field must be set before
			// execute, because doInBackground reads everything through it.
			cacheUpdateTask = new CacheUpdateTask();
			cacheUpdateTask.activity = Audio600004.this;
			cacheUpdateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clearing cacheBound lets the next onStart bind again.
			cacheBound = false;
			pendingTaskHolder = null;
		}
	};

	/**
	 * autoPlayFirst asks for track 0 to start once the service and playlist are ready;
	 * autoPlayTrack holds a requested start index, with -1 meaning none.
	 */
	private boolean autoPlayFirst;
	private int autoPlayTrack = -1;

	/**
	 * Rotation of the default display, recorded in onCreate; -1 means it could not be read.
	 */
	private int displayRotation = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString( R.string.Audio600004_activity_title );
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	private static boolean enabled = true; 
	/**
	 * One checker shared by every instance of this activity; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable( this, "material" );
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate( final Bundle savedInstanceState ) {
		// Inflates the control bar, wires the buttons, sets up the list, restores saved fields and
		// then either builds the playlist right away or asks the playlist manager for it.
		super.onCreate( savedInstanceState );

		broadcastManager = LocalBroadcastManager.getInstance( this );

		setToolbarTitle( R.string.Audio600004_activity_title );

		// The control bar is inflated from a ViewStub; with NO_ID as the inflated id, the inflated
		// root keeps the id from its own layout instead of taking a new one.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			// Retrieve the view's inflated content
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId( View.NO_ID );
			View inflated = stub.inflate();
			if ( inflated == null ) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are kept in fields because updatePlayButtons toggles their visibility;
		// the other buttons only need the click listener.
		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			playButton.setOnClickListener( this );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener( this );
		}

		ImageButton imageButton = (ImageButton) findViewById( R.id.prev );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton) findViewById( R.id.next );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		imageButton = (ImageButton) findViewById( R.id.indicator_repeat );
		if ( imageButton != null ) {
			imageButton.setOnClickListener( this );
		}

		// The layout must contain R.id.recycler, since the view is used below without a null
		// check.
		recyclerView = (RecyclerView) findViewById( R.id.recycler );

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize( true );

		// use a linear layout manager
		layoutManager = new LinearLayoutManager( this );
		recyclerView.setLayoutManager( layoutManager );

		if ( appInfoId == -1 )
			appInfoId = AppInfo.getId( this );

		boolean showTrackInfo = false;

		// Restore any retained fields
		if ( savedInstanceState != null ) {
			showTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
			showingTrackInfo = showTrackInfo;
			lastBadStatusUrl = savedInstanceState.getString( "LastBad7Html" );
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
			if ( pendingItem != null )
				showTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
			statusText = savedInstanceState.getString( "StatusText" );
			// The saved title is put back at once, so the control bar does not flash the
			// placeholder before the service connects.
			if ( statusText != null ) {
				setTrackTitle( statusText );
			}

			// Restore tasks and dialogs
			startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady"
																  , false );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction", false );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable", false );
		}

		final Intent intent = getIntent();
		if ( intent != null ) {
			// The launching intent may name a track to start; -1 means none.
			autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
			intent.getBooleanExtra( "fromNotification", false );
		}
		autoPlayFirst = false;

		// If the manager is neither loading nor expanding, the playlist is set up now; otherwise
		// this instance waits for the manager's broadcast and only restores the flags and the
		// spinner.
		if ( ! Audio600004_PlaylistManager.isLoadingOrExpanding( this ) ) {
			playlistExpandable = Playlist.isExpandable( this
					, R.array.Audio600004_track_types
					, R.array.Audio600004_track_files );
			if ( playlistExpandable ) {
				needRefreshAction = true;

				// 60 × 60 × 24 × 1000 = 86,400,000 ms, one day; a restored track info request
				// passes 0 instead.
				long maxAge = ( ! showTrackInfo ) ? 60L * 60L * 24L * 1000L : 0;
				loadPlaylist( maxAge );
			} else {
				// A fixed playlist is built synchronously from the four resource arrays, with the
				// saved shuffle and repeat modes and this class name, and is shown immediately.
				Playlist.Expander expander = new Playlist.Expander( this );
				expander.playlistId = "Audio600004/playlist_0";
				Playlist.Expander playlistExpander = expander.addTracks( this
							, R.array.Audio600004_track_files
							, R.array.Audio600004_track_titles
							, R.array.Audio600004_track_descriptions
							, R.array.Audio600004_track_types );
				playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
				playlistExpander.shuffleMode = getShuffleMode();
				playlistExpander.repeatMode = getRepeatMode();
				playlistExpander.className = this.getClass().getName();
				playlist = playlistExpander.build();
				refreshPlaylistAdapter();
			}
		} else  {
			// After recreation the flags came from the saved bundle, so they are recomputed only
			// on a fresh start.
			if ( savedInstanceState == null ) {
				playlistExpandable = Playlist.isExpandable( this
						, R.array.Audio600004_track_types
						, R.array.Audio600004_track_files );
				needRefreshAction = playlistExpandable;
			}

			// An expansion started by an earlier instance is still running, so the refresh spinner
			// is shown again.
			if ( Audio600004_PlaylistManager.isExpanding( this ) ) {
				startRefresh();
			}
		}

		// Use the volume control buttons to control the music stream
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		// Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call.
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );

		// Records the current rotation of the default display in displayRotation.
		final WindowManager wm = (WindowManager) getSystemService( Context.WINDOW_SERVICE );
		final Display display = wm.getDefaultDisplay();
		if ( display != null ) {
			displayRotation = display.getRotation();
		}

		// 0xffffffff asks applyToolbarColors to take the title colour from the toolbar theme.
		applyToolbarColors( 0xffffffff );
	}

	/**
	 * Picks themeColor and unselectedColor and tints the whole control bar: buttons and time texts
	 * with themeColor, the shuffle and repeat indicators with unselectedColor. The sentinel
	 * 0xffffffff, which is also opaque white, means "resolve from the toolbar theme" rather than
	 * "use white".
	 */
	private void applyToolbarColors( final int toolbarTitleTextColor ) {
		if ( toolbarTitleTextColor == 0xffffffff ) {
			int toolbarTheme = ThemeAttrs.resolveThemeAttribute( this, R.attr.toolbar_theme );
			// If the toolbar theme attribute is absent (0), themeColor keeps its previous value,
			// initially 0xDFFFFFFF.
			if ( toolbarTheme != 0 ) {
				themeColor = ThemeAttrs.getTitleTextColor( ThemeAttrs.obtainStyledTheme( this, toolbarTheme ) );
			}
		} else {
			themeColor = toolbarTitleTextColor;
		}

		unselectedColor = themeColor;

		// unselectedColor defaults to themeColor and is derived from the toolbar theme only when
		// that attribute resolves.
		int toolbarTheme = ThemeAttrs.resolveThemeAttribute( this
										, R.attr.toolbar_theme );
		if ( toolbarTheme != 0 ) {
			unselectedColor = ThemeAttrs.getUnselectedColor( ThemeAttrs.obtainStyledTheme( this, toolbarTheme )
					, themeColor );
		}

		ImageView imageView = (ImageView) findViewById( R.id.play );
		if ( imageView != null ) {
			imageView.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.pause );
		if ( imageView != null ) {
			imageView.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		TextView textView = (TextView) findViewById( R.id.track_title );
		if ( textView != null ) {
			textView.setTextColor( themeColor );
		}

		textView = (TextView) findViewById( R.id.time_current );
		if ( textView != null ) {
			textView.setTextColor( themeColor );
		}

		imageView = (ImageView) findViewById( R.id.prev );
		if ( imageView != null ) {
			imageView.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.next );
		if ( imageView != null ) {
			imageView.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		// Both indicators start in the unselected colour; updateShuffleIndicator and
		// updateRepeatIndicator recolour whichever mode is active.
		imageView = (ImageView) findViewById( R.id.indicator_shuffle );
		if ( imageView != null ) {
			imageView.setColorFilter( unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		imageView = (ImageView) findViewById( R.id.indicator_repeat );
		if ( imageView != null ) {
			imageView.setColorFilter( unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN );
		}

		textView = (TextView) findViewById( R.id.time_total );
		if ( textView != null ) {
			textView.setTextColor( themeColor );
		}
	}

	/**
	 * -1 means there is no new background colour; since -1 is also opaque white as an int, a pure
	 * white swatch leaves the control bar background unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(final int newBackgroundColor, final int newToolbarTitleTextColor ) {
		if ( newBackgroundColor != -1 ) {
			toolbarBackground = newBackgroundColor;
			LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
			if ( layout != null ) {
				layout.setBackgroundColor( toolbarBackground );
			}
		}
		applyToolbarColors( newToolbarTitleTextColor );
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventAction() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Binds to both services and registers the three local receivers; each step is guarded by its
	 * flag or field, so a repeated onStart does not bind or register twice. onStop undoes each
	 * step.
	 */
	@Override
	public void onStart() {
		super.onStart();

		// Determine which type of player to use
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the AudioService
		if ( ! serviceBound && ! serviceBinding ) {
			serviceBinding = true;
			// The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
			// the service if it is not already running.
			Intent intent = new Intent( "com.alleRel.audio.action.START"
					  , null, this, AudioService.class )
					.putExtra( "com.alleRel.extra.PLAYER_TYPE", 0 );
			bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
		}

		// Bind to the AudioCacheService
		if ( ! cacheBound ) {
			bindService( new Intent( this, AudioCacheService.class ), cacheConnection, Context.BIND_AUTO_CREATE );
		}

		// Set up a BroadcastReceiver for AudioService to communicate through.
		if ( audioServiceReceiver == null ) {
			// The service reports state, now-playing text, position, track changes and errors on
			// these actions; AudioServiceReceiver handles them.
			IntentFilter intentFilter = new IntentFilter( "com.alleRel.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.alleRel.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.alleRel.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.alleRel.broadcast.ERROR" );
			intentFilter.addCategory( Intent.CATEGORY_DEFAULT );

			audioServiceReceiver = new AudioServiceReceiver();
			if ( audioServiceReceiver != null ) {
				broadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
			}
		}

		// Set up a BroadcastReceiver to receive messages from SetRingtoneService.
		if ( setRingtoneReceiver == null ) {
			IntentFilter setRingtoneFilter = new IntentFilter( "com.alleRel.SetRingtoneService.RINGTONE_SET" );
			setRingtoneFilter.addAction( "com.alleRel.SetRingtoneService.ERROR" );
			setRingtoneFilter.addCategory( Intent.CATEGORY_DEFAULT );
			setRingtoneReceiver = new SetRingtoneReceiver();
			if ( setRingtoneReceiver != null ) {
				broadcastManager.registerReceiver( setRingtoneReceiver, setRingtoneFilter );
			}
		}

		// Set up a BroadcastReceiver to receive playlist manager-related broadcasts.
		if ( playlistManagerReceiver == null ) {
			// The playlist manager's load, not-loaded, save, expand and error results for this
			// activity arrive on these actions.
			IntentFilter playlistManagerFilter = new IntentFilter(  "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			playlistManagerFilter.addAction( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			playlistManagerFilter.addAction( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			playlistManagerFilter.addAction( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			playlistManagerFilter.addAction( "com.alleRel.Audio600004.PlaylistManager.broadcast.ERROR" );
			playlistManagerFilter.addCategory( Intent.CATEGORY_DEFAULT );
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if ( playlistManagerReceiver != null ) {
				broadcastManager.registerReceiver( playlistManagerReceiver, playlistManagerFilter );
			}
		}

		// Redraws the controls from whatever service reference is held now; the connection
		// callback redraws again once the service connects.
		refreshPlayerUi();
	}

	/**
	 * Only an expandable playlist is refreshed on return: a status of EXPANDED triggers a new
	 * expansion, SAVED reloads the saved file if it is younger than a day, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if ( playlistExpandable ) {
			AdHelper.refreshAds();
			PlaylistStatus playlistStatus = Audio600004_PlaylistManager.readStatus( this );
			if ( playlistStatus == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( playlistStatus == PlaylistStatus.SAVED ) {
				long maxAge = AlarmManager.INTERVAL_DAY; // 86400000 daily
				loadPlaylist( maxAge );
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Scroll position and current track are written to preferences each time the activity leaves
	 * the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListState();

		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
	}

	/**
	 * Saves an expandable playlist unless the manager is already busy with it, cancels the cache
	 * pass, unbinds both services, unregisters every receiver, drops cached views and stops the
	 * refresh spinner.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if ( playlistExpandable && ! Audio600004_PlaylistManager.isSavingOrExpanding( this ) )
			savePlaylist();

		// cancel(true) ends the per-item loop at its next isCancelled check and keeps
		// onPostExecute from touching the list.
		if ( cacheUpdateTask != null ) {
			cacheUpdateTask.cancel( true );
			cacheUpdateTask = null;
		}

		// Clean up communication with AudioService.
		if ( serviceBound || serviceBinding ) {
			unbindService( audioConnection );
			serviceBound = false;
			serviceBinding = false;
		}
		if ( cacheBound ) {
			unbindService( cacheConnection );
			cacheBound = false;
		}
		if ( audioServiceReceiver != null ) {
			broadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		// Clean up communication with SetRingtoneService.
		if ( setRingtoneReceiver != null ) {
			broadcastManager.unregisterReceiver( setRingtoneReceiver );
			setRingtoneReceiver = null;
		}

		// Clean up communication with PlaylistManager.
		if ( playlistManagerReceiver != null ) {
			broadcastManager.unregisterReceiver( playlistManagerReceiver );
			playlistManagerReceiver = null;
		}

		// With titleView cleared, the next refreshPlayerUi rewrites the title from the service
		// instead of keeping possibly stale text.
		titleView = null;
		seekBar = null;

		stopRefresh();
	}

	@Override
	public void onDestroy() {
		// A track info load still running is cancelled so that its callback does not act on a
		// destroyed activity.
		if ( pendingLoader != null ) {
			pendingLoader.cancel( true );
			pendingLoader = null;
		}
		pendingItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks the upcoming recreation as a configuration change; onPause clears the flag.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the track info dialog state, the title text, the refresh flags and the expandability
	 * flag; onCreate reads the same keys back.
	 */
	@Override
	public void onSaveInstanceState( final Bundle bundle ) {
		super.onSaveInstanceState( bundle );

		if ( pendingItem != null )
			bundle.putParcelable( "GettingTrackInfo", pendingItem );

		bundle.putString( "LastBad7Html", lastBadStatusUrl );
		bundle.putBoolean( "ShowingTrackInfo", showingTrackInfo );
		// The scroll offset is read live from the dialog only while it is shown; otherwise the key
		// is left out, and onCreate defaults it to 0.
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollview = trackInfoView.findViewById( R.id.scrollview );
			if ( scrollview != null ) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt( "TrackInfoScrollY", trackInfoScrollY );
			}
		}
		bundle.putString( "TrackInfoTitle", trackInfoTitle );
		bundle.putString( "TrackInfoAlbum", trackInfoAlbum );
		bundle.putString( "TrackInfoArtist", trackInfoArtist );
		bundle.putString( "TrackInfoYear", trackInfoYear );
		bundle.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		bundle.putString( "TrackInfoDescription", trackInfoDescription );

		// Tasks and dialogs that have to be restarted
		bundle.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
		bundle.putBoolean( "NeedRefreshAction", needRefreshAction );

		// If playlist can be refreshed / expanded
		bundle.putBoolean( "PlaylistIsExpandable", playlistExpandable );
		bundle.putString( "StatusText", statusText );
	}
	
	@Override
	protected void onRestoreInstanceState( final Bundle inState ) {
		super.onRestoreInstanceState( inState );
	}

	/**
	 * Builds an empty target playlist with the fixed id, the current modes and this class name,
	 * hands it to the manager through its static slot, and then starts the EXPAND service with the
	 * four resource array ids, the JSON file name and save-after-expanding set. The result comes
	 * back as a PLAYLIST_EXPANDED or ERROR broadcast.
	 */
	private void expandPlaylist() {
		Intent playlistExpanderIntent = new Intent( "com.alleRel.Audio600004.PlaylistManager.action.EXPAND"
				, null, getApplicationContext(), Audio600004_PlaylistManager.class );

		Playlist.Expander playlistExpander = new Playlist.Expander( this );
		playlistExpander.playlistId = "Audio600004/playlist_0";
		playlistExpander.updateMode = Playlist.UpdateMode.AUTOMATIC;
		playlistExpander.shuffleMode = getShuffleMode();
		playlistExpander.repeatMode = getRepeatMode();
		playlistExpander.className = this.getClass().getName();
		Playlist targetPlaylist = playlistExpander.build();

		// The manager expands into this playlist, so it must be set before the service is started.
		Audio600004_PlaylistManager.setCurrentPlaylist( targetPlaylist );

		playlistExpanderIntent.putExtra( "com.alleRel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio600004_track_files );
		playlistExpanderIntent.putExtra( "com.alleRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio600004_track_titles );
		playlistExpanderIntent.putExtra( "com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio600004_track_descriptions );
		playlistExpanderIntent.putExtra( "com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio600004_track_types );

		playlistExpanderIntent.putExtra( "com.alleRel.PlaylistManager.extra.FILENAME"
										, "Audio600004_playlist.json" );
		playlistExpanderIntent.putExtra( "com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
										, true );
		startService( playlistExpanderIntent );

		startRefresh();
	}

	/**
	 * Creates the adapter on first use or repoints the existing one at the current playlist,
	 * restores the scroll position and then runs any pending auto-play. It returns early when the
	 * list view is missing.
	 */
	private void refreshPlaylistAdapter() {

		if ( recyclerView == null )
			return;

		if ( recyclerView.getAdapter() == null ) {
			recyclerView.setAdapter( new PlaylistAdapter(
					  this, this, this
					, playlist
					, R.layout.audio_list_row_audio600004
					) );
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist( playlist );
			}
		}

		restoreListScroll();

		// Auto-play starts only when the service is stopped, or paused on another playlist, so it
		// never interrupts playback. For example, with autoPlayTrack 2 and the service paused on
		// this same playlist, nothing starts, but autoPlayTrack is still reset to -1.
		if ( playlist != null && audioService != null ) {
			if ( autoPlayTrack >= 0 ) {
				boolean currentPlaylistActive = playlist.isSamePlaylist( audioService.getPlaylist() );
				if ( audioService.isStopped() || ( audioService.isPaused() && ! currentPlaylistActive ) ) {
					playTrack( autoPlayTrack );
				}
				autoPlayTrack = -1;
			} else {
				if ( autoPlayFirst ) {
					boolean currentPlaylistActive = playlist.isSamePlaylist( audioService.getPlaylist() );
					if ( audioService.isStopped() || ( audioService.isPaused() && ! currentPlaylistActive ) ) {
						playTrack( 0 );
					}
				} else {
					// Nothing is pending, so the flags are left as they are.
					return;
				}
			}
			autoPlayFirst = false;
		}
	}

	@Override
	public final void onTrackSelected( final int position  ) {
		if ( position < 0 )
			return;

		playTrack( position );
		getEventAction();
		getActivityTitleForAnalytics();
	}

	/**
	 * Marks the position as current, resolves the item through the adapter and, when the service
	 * is connected, hands it the playlist and starts the play action with the track index. Without
	 * an item at that position nothing happens.
	 */
	private void playTrack( int position ) {

		if ( playlist != null )
			playlist.setCurrentTrack( position );

		// The adapter is null until the playlist has been shown, in which case item is null and
		// the method returns.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem( position ) : null;
		if ( item == null ) {
			return;
		}

		if ( audioService != null ) {
			audioService.setPlaylist( playlist );
			audioService.retryCount = 0;
			audioService.setAutoResume( false );
			// Identify the track to play
			Intent intent = new Intent( audioService.getPlayAction()
						, null, Audio600004.this, audioService.getClass() );
			intent.putExtra( "com.alleRel.extra.TRACK_INDEX", position );
			startService( intent );

			// Immediately clear the track name
			titleView = null;

			// When the service is not bound yet, binding with the play intent lets the connection
			// callback redraw the controls; otherwise they are redrawn now.
			if ( ! serviceBound ) {
				serviceBinding = true;
				bindService( intent, audioConnection, Context.BIND_AUTO_CREATE );
			} else {
				refreshPlayerUi();
			}
		}
	}

	/**
	 * Shuffle and repeat preferences live in one private preferences file shared by the audio
	 * screens, not in this activity's own preferences.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences( "com.alleRel.AudioActivity", Context.MODE_PRIVATE );
	}

	/**
	 * Applies a repeat mode to the service and the activity playlist, redraws the indicator,
	 * persists the mode under REPEAT_MODE and shows the optional message.
	 */
	private void setRepeatMode( Playlist.RepeatMode mode, String message ) {

		if ( audioService != null )
			audioService.setRepeatMode( mode );

		if ( playlist != null ) {
			playlist.repeatMode = mode;
		}

		// Set the mode graphic
		updateRepeatIndicator( mode );

		// Save as preference
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "REPEAT_MODE", mode.name() );
				// commit writes synchronously, so the next getRepeatMode call already sees the new
				// value.
				editor.commit();
			}
		}

		// Display announcement
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * Set shuffle mode for active playlist and service playlist
	 * @param mode The mode to set
	 * @param message If not null or empty, a message to display
	 */
	private void setShuffleMode( Playlist.ShuffleMode mode, String message ) {

		// Selecting SHUFFLE reorders the activity playlist at once, not just the flag.
		if ( playlist != null ) {
			playlist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE )
				playlist.shuffle();
		}

		// The service's playlist gets the same mode, so that the next track it picks follows the
		// new setting.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( servicePlaylist != null ) {
			servicePlaylist.shuffleMode = mode;

			if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
				// don't shuffle if they are referencing the same object
				if ( playlist == null || ! servicePlaylist.isSameInstance( playlist ) )
					servicePlaylist.shuffle();
			}
		}

		// Set the mode graphic
		updateShuffleIndicator( mode );

		// Save as preference
		SharedPreferences settings = getAudioPreferences();
		if ( settings != null ) {
			SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "PLAYLIST_MODE", mode.name() );
				editor.commit();
			}
		}

		// Display announcement
		if ( message != null && message.length() > 0 )
			showToast( message );
	}

	/**
	 * The saved preference wins; loadRepeatMode returns null only when no preferences object is
	 * available, and only then does the mode come from the playlist, the service or OFF, in that
	 * order. A fresh install therefore reads OFF from the preference default.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = loadRepeatMode();
		if ( mode == null ) {
			if ( playlist != null )
				mode = playlist.repeatMode;
			else if ( audioService != null )
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}

	/**
	 * Same lookup order as getRepeatMode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShuffleMode();
		if ( mode == null ) {
			if ( playlist != null ) {
				mode = playlist.shuffleMode;
			} else {
				if ( audioService != null )
					mode = audioService.getShuffleMode();
				else
					mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * A stored value must be the name of a RepeatMode constant, since valueOf throws
	 * IllegalArgumentException for any other string.
	 */
	private Playlist.RepeatMode loadRepeatMode() {

		// Retrieve most recently selected repeat preference
		SharedPreferences settings = getAudioPreferences();
		return settings != null
				? Playlist.RepeatMode.valueOf(
				settings.getString( "REPEAT_MODE"
						, Playlist.RepeatMode.OFF.name() ) )
				: null;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences settings = getAudioPreferences();
		return settings != null
				? Playlist.ShuffleMode.valueOf( settings.getString( "PLAYLIST_MODE"
						, Playlist.ShuffleMode.SEQUENTIAL.name() ) )
				: null;
	}

	/**
	 * Reads this activity's own preferences; with no saved index the list scrolls to position 0.
	 */
	private void restoreListScroll() {
		SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
		if ( settings != null ) {
			int listIndex = settings.getInt( "listIndex", 0 );
			if ( layoutManager != null ) {
				// Reset the position of the list
				layoutManager.scrollToPosition( listIndex );
			}
		}
	}

	/**
	 * Saves the first fully visible row, the playlist's player state and its current track.
	 * NO_POSITION, for example with an empty list, is stored as 0.
	 */
	private void saveListState() {
		if ( layoutManager != null ) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if ( listIndex == RecyclerView.NO_POSITION  )
				listIndex = 0;

			SharedPreferences settings = getPreferences( Context.MODE_PRIVATE );
			if ( settings != null ) {
				SharedPreferences.Editor editor = settings.edit();
				if ( editor != null ) {
					editor.putInt( "listIndex", listIndex );

					if ( playlist != null ) {
						editor.putString( "playerState", playlist.playerState.name() );
						editor.putInt( "currentTrack", playlist.getCurrentTrack() );
					}

					editor.commit();
				}
			}
		}
	}

	//
	//  Options Menu Handlers
	//

	@Override
	public boolean onCreateOptionsMenu( final Menu menu ) {
		// Inflates the options menu, places the share item as an always-visible action when
		// sharing is enabled, and keeps the refresh item only for expandable playlists.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if ( shareActionEnabled ) {
			MenuItem item = menu.findItem( R.id.share );
			if ( item != null ) {
				item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
				if ( item != null ) {
					item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
					item.setIcon( R.drawable.ic_share_black_24dp );
				}
			}
		} else {
			menu.removeItem( R.id.share );
		}

		// If a refresh started before the menu existed, startProgressWhenReady is set and the
		// spinner is attached now that refreshItem is known.
		if ( needRefreshAction ) {
			refreshItem = menu.findItem( R.id.refresh );
			if ( startProgressWhenReady ) {
				startRefresh();
			}
		} else {
			refreshItem = null;
			menu.removeItem( R.id.refresh );
		}

		return super.onCreateOptionsMenu( inflater, menu, false );
	}

	@Override
	public boolean onPrepareOptionsMenu( final Menu menu ) {
		// The shuffle and repeat submenus are checked from the current modes each time the menu
		// opens, so they match changes made with the indicator buttons.
		MenuItem shuffleModeMenu = menu.findItem( R.id.shuffle_mode );
		if ( shuffleModeMenu != null ) {
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if ( subMenu != null ) {
				int selectedItemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem optionMenuItem = subMenu.findItem( selectedItemId );
				if ( optionMenuItem != null )
					optionMenuItem.setChecked( true );
			}
		}

		MenuItem repeatModeMenuItem = menu.findItem( R.id.repeat_mode );
		if ( repeatModeMenuItem != null ) {
			SubMenu subMenu = repeatModeMenuItem.getSubMenu();
			if ( subMenu != null ) {
				Playlist.RepeatMode mode = getRepeatMode();
				int resId = R.id.repeat_mode_off;
				// ONE_TRACK maps to the single item and ALL_TRACKS to the all item; OFF and any
				// other value leave the off item checked.
				switch ( mode ) {
					case ONE_TRACK:
						resId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				final MenuItem optionMenuItem = subMenu.findItem( resId );
				if ( optionMenuItem != null )
					optionMenuItem.setChecked( true );
			}
		}
		return super.onPrepareOptionsMenu( menu );
	}

	@Override
	public boolean onOptionsItemSelected( final MenuItem item ) {
		boolean handled;

		// Items marked handled return true here; everything else, including the shuffle items, is
		// also passed to the base class.
		switch ( item.getItemId() ) {
			case R.id.goto_current_track:
				Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
				handled = true;
				break;
			// The list position is saved before expanding, so the rebuilt list can scroll back to
			// it.
			case R.id.refresh:
				saveListState();
				expandPlaylist();
				getEventAction();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Share text is taken, in this order, from the service's now-playing text plus the
			// current item's shareable URI, from the activity playlist's current item, or from the
			// app share text. For example, now-playing "Song" with shareable URI u gives the
			// listening_to text for "Song", a space, and u.
			case R.id.share:
			{
				String sharedText = "";
				if ( audioService != null && audioService.hasTrack() ) {
					String nowPlaying = audioService.getNowPlayingText();
					if ( nowPlaying != null && nowPlaying.length() > 0 ) {
						// The no_track placeholder is never shared as a title.
						if ( ! nowPlaying.equals( getString( R.string.no_track ) ) ) {
							nowPlaying = getString( R.string.listening_to, nowPlaying );
							sharedText = nowPlaying;
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();
					if ( audioItem != null && audioItem.hasShareableUri() ) {
						if ( sharedText.length() > 0 ) {
							sharedText = sharedText + " ";
						}
						sharedText = sharedText + audioItem.uri;
					}
				} else if ( playlist != null && playlist.getCurrentTrack() != -1 ) {
					sharedText = buildShareText( playlist.getCurrentItem() );
				}

				// Nothing usable was found, so the app's own share text is wrapped in listening_to
				// instead.
				if ( sharedText.length() == 0 ) {
					sharedText = AppInfo.getShareText( this, appInfoId );
					sharedText = getString( R.string.listening_to, sharedText );
				}

				Intent sendIntent = new Intent();
				sendIntent.setAction( Intent.ACTION_SEND );
				sendIntent.setType( "text/plain" );
				sendIntent.putExtra( Intent.EXTRA_TEXT, sharedText );
				startActivity( sendIntent );
				handled = true;
				break;
			}
			case R.id.shuffle_mode_on:
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
				handled = false;
				break;
			// Repeat items take effect only with a playlist loaded; otherwise they fall through to
			// the base class.
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.OFF, null );
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.stop:
				if ( audioService != null ) {
					final Intent intent = new Intent( audioService.getStopAction()
								, null, this, audioService.getClass() );
					startService( intent );
				}
				handled = true;
				break;
			default:
				handled = false;
				break;
		}
		if ( handled )
			return true;
		return super.onOptionsItemSelected( item );
	}

	/**
	 * True when the service holds this activity's playlist; it says nothing about whether audio is
	 * actually playing right now.
	 */
	private boolean isCurrentPlaylistPlaying() {
		return audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist( audioService.getPlaylist() );
	}

	/**
	 * Builds a track's context menu: each entry's item id is the track position and its group id
	 * selects the action, which onContextItemSelected decodes. The ringtone entry is offered only
	 * on devices with a voice radio.
	 */
	@Override
	public final void onCreateTrackMenu( final ContextMenu contextMenu, final int positionInList ) {

		// Context menu group IDs: 1 ringtone, 2 notification sound, 3 alarm sound,
		// 4 share, 6 track info

		if ( playlist != null && playlist.isValidIndex( positionInList ) ) {
			AudioItem audioItem = playlist.getItem( positionInList );
			if ( audioItem != null ) {
				contextMenu.setHeaderTitle( audioItem.title );

				contextMenu.add( 6, positionInList, Menu.NONE
						, R.string.audio_context_menu_track_info );

			} else {
				contextMenu.setHeaderTitle( R.string.audio_context_menu_title );
			}

			if ( ringtoneMenuEnabled && isCellularPhone() ) {
				contextMenu.add( 1, positionInList, Menu.NONE
						, R.string.audio_context_menu_ringtone );
			}

			if ( notificationMenuEnabled ) {
				contextMenu.add( 2, positionInList, Menu.NONE
						, R.string.audio_context_menu_notification_sound );
			}

			if ( alarmMenuEnabled ) {
				contextMenu.add( 3, positionInList, Menu.NONE
						, R.string.audio_context_menu_alarm_sound );
			}

			if ( shareMenuEnabled ) {
				contextMenu.add( 4, positionInList, Menu.NONE
						, R.string.audio_context_menu_share );
			}
		}
	}

	/**
	 * Decodes the item id as the track position and the group id as the action; group 6 opens
	 * track info. Ringtone, notification and alarm entries go through the write-settings and
	 * storage permission steps before setAsSound, while the other groups act on the playlist, the
	 * audio service or the cache service directly.
	 */
	@Override
	public boolean onContextItemSelected( final MenuItem menuItem ) {
		int position = menuItem.getItemId();

		if ( position != -1 ) {
			int groupId = menuItem.getGroupId();
			if ( groupId != 6 ) {
				switch ( groupId ) {

					// The write-settings permission is asked for first; once it is granted,
					// requestStoragePermission handles the storage step and finally calls
					// setAsSound.
					case 1:
						if ( ringtoneMenuEnabled ) {
							if ( ! canWriteSettings() ) {
								requestSettingsPermission( 1, position );
							} else {
								requestStoragePermission( 1, position );
							}
						}
						break;

					case 2:
						if ( notificationMenuEnabled ) {
							if ( ! canWriteSettings() ) {
								requestSettingsPermission( 2, position );
							} else {
								requestStoragePermission( 2, position );
							}
						}
						break;

					case 3:
						if ( alarmMenuEnabled ) {
							if ( ! canWriteSettings() ) {
								requestSettingsPermission( 3, position );
							} else {
								requestStoragePermission( 3, position );
							}
						}
						break;

					case 4:
						if ( shareMenuEnabled ) {
							Intent activityIntent = null;

							if ( playlist != null ) {
								AudioItem audioItem = playlist.getItem( position );
								if ( audioItem != null ) {
									String sharedText = buildShareText( audioItem );

									if ( sharedText.length() == 0 ) {
										sharedText = AppInfo.getShareText( this, appInfoId );
										sharedText = getString( R.string.listening_to, sharedText );
									}

									activityIntent = new Intent();
									activityIntent.setAction( Intent.ACTION_SEND );
									activityIntent.setType( "text/plain" );
									activityIntent.putExtra( Intent.EXTRA_TEXT, sharedText );

								} else {
									Toast.makeText( this
											, R.string.error_could_not_get_selected_item
											, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText( this
										, R.string.error_no_playlist
										, Toast.LENGTH_LONG ).show();
							}

							if ( activityIntent != null )
								startActivity( activityIntent );
						}
						break;

					// Group 11 downloads the track and plays it afterwards: a pending PLAY intent
					// carrying the index, playlist id, manager prefix, title and a pending load
					// intent is handed to the cache service, or sent in a DOWNLOAD intent when it
					// is not bound. Each PendingIntent gets its own request code from
					// RequestCodeGenerator, so they do not replace one another.
					case 11:
						// Download the track and play it once downloaded
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem( position );
							if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isStream() ) {
								int requestCode = RequestCodeGenerator.next();
								Playlist targetPlaylist = playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent( "com.alleRel.audio.action.PLAY"
										, null, this, AudioService.class );
								playIntent.putExtra( "com.alleRel.extra.TRACK_INDEX", position );
								playIntent.putExtra( "com.alleRel.extra.PLAYER_TYPE", 0 );
								if ( targetPlaylist != null ) {
									playIntent.putExtra( "com.alleRel.extra.PLAYLIST_ID", targetPlaylist.id );
								}
								playIntent.putExtra( "com.alleRel.extra.PLAYLIST_MANAGER_PREFIX"
										, Audio600004_PlaylistManager.getActionPrefix() );
								if ( title != null && ! title.isEmpty() ) {
									playIntent.putExtra( "com.alleRel.extra.TITLE", title );
								}
								Intent loadIntent = Audio600004_PlaylistManager.createLoadIntent( this
										, "Audio600004_playlist.json" );
								playIntent.putExtra( "com.alleRel.extra.PLAYLIST_LOAD_INTENT"
										, PendingIntent.getService( this, RequestCodeGenerator.next(), loadIntent, 0 ) );
								PendingIntent pendingPlayIntent = PendingIntent.getService( this, requestCode, playIntent, 0 );
								if ( pendingPlayIntent != null ) {
									if ( cacheService != null ) {
										cacheService.startDownload( audioItem.uri, false, true, pendingPlayIntent );
									} else {
										Intent downloadIntent = new Intent( "com.alleRel.AudioCache.action.DOWNLOAD"
												, null, getApplicationContext(), AudioCacheService.class );
										downloadIntent.putExtra( "com.alleRel.extra.FROM_URI", audioItem.uri );
										downloadIntent.putExtra( "com.alleRel.extra.AUTOPLAY", true );
										downloadIntent.putExtra( "com.alleRel.extra.AUTOPLAY_INTENT", pendingPlayIntent );
										startService( downloadIntent );
									}
									getEventAction();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText( this
											, R.string.error_unable_to_start_audio_service
											, Toast.LENGTH_LONG ).show();
								}
							}
						}
						break;

					// Group 12 only downloads, through the bound cache service or a DOWNLOAD
					// intent with AUTOPLAY false.
					case 12:
						// Download the track
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem( position );
							if ( audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isStream() ) {
								if ( cacheService != null ) {
									cacheService.download( audioItem.uri );
								} else {
									Intent downloadIntent = new Intent( "com.alleRel.AudioCache.action.DOWNLOAD"
											, null, getApplicationContext(), AudioCacheService.class );
									downloadIntent.putExtra( "com.alleRel.extra.FROM_URI", audioItem.uri );
									downloadIntent.putExtra( "com.alleRel.extra.AUTOPLAY", false );
									startService( downloadIntent );
								}
							}
						}
						break;

					// Cancelling a download needs the bound cache service; without it this group
					// does nothing.
					case 13:
						if ( playlist != null && cacheService != null ) {
							AudioItem audioItem = playlist.getItem( position );
							if ( audioItem != null ) {
								cacheService.cancelDownload( audioItem.uri );
							}
						}
						break;

					// Groups 14 and 15 both start playback of the selected track.
					case 14:
						playTrack( position );
						getEventAction();
						getActivityTitleForAnalytics();
						break;

					case 15:
						playTrack( position );
						getEventAction();
						getActivityTitleForAnalytics();
						break;

					// Group 16 pauses only when the chosen row is the current track of the
					// playlist the service holds; any other row is ignored.
					case 16:
						// Pause the selected track if it is the current one
						if ( audioService != null && playlist != null
								&& playlist.isSamePlaylist( audioService.getPlaylist() )
								&& playlist.isCurrentTrack( position ) ) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							Intent intent = new Intent( audioService.getPauseAction()
									, null
									, this
									, audioService.getClass() );
							startService( intent );
						}
						break;

					// Group 17 stops, under the same current-track condition as pause.
					case 17:
						// Stop the selected track if it is the current one
						if ( audioService != null && playlist != null
								&& playlist.isSamePlaylist( audioService.getPlaylist() )
								&& playlist.isCurrentTrack( position ) ) {
							audioService.retryCount = 0;
							audioService.setAutoResume( false );
							Intent intent = new Intent( audioService.getStopAction()
									, null
									, this
									, audioService.getClass() );
							startService( intent );
						}
						break;

					// Group 18 rewinds: for the current track it seeks the service to 0 and resets
					// the stored position; for any other track only the stored position is reset,
					// and only when the cache service is bound. The list is redrawn only if one of
					// these ran.
					case 18: {
						// Rewind the selected track to the beginning
						boolean performed = false;
						if ( audioService != null && playlist != null ) {
							if ( playlist.isSamePlaylist( audioService.getPlaylist() )
									&& playlist.isCurrentTrack( position ) ) {
								audioService.retryCount = 0;
								audioService.setAutoResume( false );
								// Seek to 0
								audioService.seekTo( 0 );
								if ( cacheService != null ) {
									cacheService.setPlaybackPosition( playlist.getTrackUri( position ), 0 );
								}
								performed = true;
							} else if ( cacheService != null ) {
								cacheService.setPlaybackPosition( playlist.getTrackUri( position ), 0 );
								performed = true;
							}
							if ( performed ) {
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if ( adapter != null )
									adapter.notifyDataSetChanged();
							}
						}
						break;
					}

					// Group 19 removes the track from the cache, through the bound service or a
					// DELETE intent.
					case 19:
						// Delete the downloaded track
						if ( playlist != null ) {
							AudioItem audioItem = playlist.getItem( position );
							if ( audioItem != null ) {
								if ( cacheService != null ) {
									cacheService.deleteFromCache( audioItem.uri );
								} else {
									Intent deleteIntent = new Intent( "com.alleRel.AudioCache.action.DELETE"
											, null, getApplicationContext()
											, AudioCacheService.class );
									deleteIntent.putExtra( "com.alleRel.extra.FROM_URI", audioItem.uri );
									startService( deleteIntent );
								}
							}
						}
						break;

					default:
						return super.onContextItemSelected( menuItem );
				}
			} else if ( playlist != null ) {
				AudioItem audioItem = playlist.getItem( position );
				if ( audioItem != null ) {
					pendingItem = audioItem;
					showDialog( DIALOG_GET_TRACK_INFO );
				}
			}
			// Every group except an unknown one in the switch counts as handled, even when its
			// conditions did nothing.
			return true;
		}
		return super.onContextItemSelected( menuItem );
	}

	//
	// Request Permissions
	//

	private void requestStoragePermission( int requestCode, int position ) {
		// Remembers the action and position first, so the dialog buttons and
		// onRequestPermissionsResult can pick them up. If storage permission is missing, it shows
		// an explanation dialog or requests directly; if granted, it runs setAsSound at once and
		// clears the pending pair.
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;
		if ( ContextCompat.checkSelfPermission( this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE )
					!= PackageManager.PERMISSION_GRANTED ) {

			// Should we show an explanation?
			if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {

				final String message = getString( R.string.file_save_permission_request );
				showPermissionDialog(
						message
						, /* ok click */ new DialogInterface.OnClickListener() {
									@Override
									public void onClick( DialogInterface dialog, int which ) {
										switch ( which ) {
											// Only OK leads to the system request, under the saved
											// pendingRequestCode, so the result reaches the
											// matching case in onRequestPermissionsResult.
											case Dialog.BUTTON_POSITIVE:
												// Prompt the user once explanation has been shown
												ActivityCompat.requestPermissions(
														  Audio600004.this,
														  new String[]{
																  Manifest.permission.WRITE_EXTERNAL_STORAGE
														  },
														  pendingRequestCode
												);
												break;
											// Cancel and any other button drop the pending action.
											case  Dialog.BUTTON_NEGATIVE:
											default:
												pendingRequestCode = -1;
												pendingRequestExtra = -1;
												break;
										}
									}
								}
						, /* cancel */ new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel( DialogInterface dialog ) {
										pendingRequestCode = -1;
										pendingRequestExtra = -1;
									}
								}
						);

			} else {

				// No explanation needed, we can request the permission.
				// The result arrives in onRequestPermissionsResult().
				ActivityCompat.requestPermissions( this
						, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
						, requestCode );
			}
		} else {
			// Permission is already granted
			switch ( requestCode ) {
				// Request code 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to
				// TYPE_ALARM; any other code does nothing.
				case 1:
					setAsSound( position, RingtoneManager.TYPE_RINGTONE );
					break;
				case 2:
					setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
					break;
				case 3:
					setAsSound( position, RingtoneManager.TYPE_ALARM );
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingRequestExtra = -1;
		}
	}

	/**
	 * Shows an explanation dialog for a permission request.
	 * @param message The explanation to show.
	 * @param okClickListener Handles the dialog buttons.
	 * @param cancelListener Handles cancelling the dialog.
	 */
	private void showPermissionDialog( String message
			, DialogInterface.OnClickListener okClickListener
			, DialogInterface.OnCancelListener cancelListener ) {

		// The same click listener serves both buttons; the caller's listener tells them apart by
		// the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder( this );

		builder.setMessage( message )
				.setPositiveButton( android.R.string.ok, okClickListener )
				.setNegativeButton( android.R.string.cancel, okClickListener )
				.setOnCancelListener( cancelListener );

		builder.create().show();
	}

	/**
	 * Callback for ActivityCompat.requestPermissions()
	 * @param requestCode The request code passed into ActivityCompat.requestPermissions().
	 * @param permissions The requested permission.
	 * @param grantResults The grant result for the requested permission either
	 *                        PERMISSION_GRANTED or PERMISSION_DENIED.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode,
											String[] permissions,
											int[] grantResults) {
		// Codes 1 to 3 run setAsSound with the saved position when the first grant result is
		// PERMISSION_GRANTED; an empty result array, from a cancelled request, does nothing. The
		// pending pair is cleared after every result, including codes passed to the base class.
		switch ( requestCode ) {

			case 1: {
				// If request is cancelled, the result arrays are empty.
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( pendingRequestExtra, RingtoneManager.TYPE_RINGTONE );
				}
				break;
			}

			case 2: {
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION );
				}
				break;
			}

			case 3: {
				if ( grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsSound( pendingRequestExtra, RingtoneManager.TYPE_ALARM );
				}
				break;
			}

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingRequestCode = -1;
		pendingRequestExtra = -1;
	}

	//
	// WRITE_SETTINGS permission for setAsSound( )
	//

	private void requestSettingsPermission( int requestCode, int position ) {
		// Asks the user to grant write-settings access through the system settings screen; the
		// outcome comes back to onActivityResult under request code 50, which then continues with
		// the storage step.
		pendingRequestCode = requestCode;
		pendingRequestExtra = position;

		String message = getString( R.string.write_settings_permission_request );

		showPermissionDialog( message
				, /* ok click */
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						switch ( which ) {
							case Dialog.BUTTON_POSITIVE:
								// Let the user grant the permission in the system settings;
								// the result arrives in onActivityResult().
								Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
								intent.setData( Uri.parse( "package:com.alleRel" ) );
								startActivityForResult( intent, 50 );
								break;
							case  Dialog.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingRequestExtra = -1;
								break;
						}
					}
				}
				, /* cancel */
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel( DialogInterface dialog ) {
						pendingRequestCode = -1;
						pendingRequestExtra = -1;
					}
				}
		);
	}
	
	@TargetApi( Build.VERSION_CODES.M )
	private boolean canWriteSettings() {
		// Before Android M no per-app write-settings grant exists, so the check passes.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite( this ) : true;
	}

	/**
	 * Fills in the track info from the fetched metadata and shows the track info dialog.
	 */
	private void loadTrackInfo( final AudioItem item, final ResponseData response ) {
		// Called when a fetch finishes: it clears the pending state and, on the handler thread,
		// closes the progress dialog, fills the track info fields and opens the info dialog. A
		// null or empty response yields only the item title; otherwise the stream's song title is
		// appended after two line separators, e.g. "Station", a blank line, then "Song".
		pendingLoader = null;
		pendingItem = null;
		if ( handler != null ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					removeDialog( DIALOG_GET_TRACK_INFO );

					if ( response == null || response == ResponseData.empty() ) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					} else {
						final String lineSeparator = System.getProperty( "line.separator" );
						if ( response.getSongTitle().length() > 0 ) {
							trackInfoTitle = item.title
									+ lineSeparator
									+ lineSeparator
									+ response.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}

						// Set trackInfoShoutcast
						int resId = response.status != 0
								? R.string.metadata_status_online
								: R.string.metadata_status_offline;
						String status = getString( resId );
						String currentListeners = getString( R.string.metadata_current_listeners
								, response.currentListeners
								, response.uniqueListeners );
						String peakListeners = getString( R.string.metadata_peak_listeners,
								response.peakListeners );
						String maxListeners = getString( R.string.metadata_max_listeners
								, response.maxListeners );
						String bitRate = getString( R.string.metadata_bitrate
								, response.bitrate );
						trackInfoShoutcast = status
								+ lineSeparator
								+ currentListeners
								+ lineSeparator
								+ peakListeners
								+ lineSeparator
								+ maxListeners
								+ lineSeparator
								+ bitRate;
					}

					// Stream metadata has no artist, album or year, so those sections are emptied
					// and hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog( DIALOG_TRACK_INFO );
					isNewTrackInfoSource( item.uri );
				}
			} );
		}
	}

	/**
	 * False for a null URL or for the URL whose last fetch failed; for example, once fetching
	 * stream s has failed, asking for s again returns false.
	 */
	private boolean isNewTrackInfoSource( final String url ) {
		return url != null && ! url.equals( lastBadStatusUrl );
	}

	/**
	 * Creates the two managed dialogs; the track info view is kept in trackInfoView so that
	 * onPrepareDialog and onSaveInstanceState can reach its views.
	 */
	@Override
	protected Dialog onCreateDialog( final int id ) {
		Dialog dialog;

		switch( id ) {
			case DIALOG_TRACK_INFO:

				LayoutInflater factory = LayoutInflater.from( this );

				trackInfoView = factory.inflate( R.layout.audio_track_info, null );

				dialog = new AlertDialog.Builder( this )
						.setView( trackInfoView )
						.setPositiveButton( android.R.string.ok,
								new DialogInterface.OnClickListener() {
									// Closing the info dialog with OK or by cancelling clears
									// showingTrackInfo, so it is not restored after recreation.
									public void onClick( final DialogInterface dialog, final int whichButton) {
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel( final DialogInterface dialog ) {
										showingTrackInfo = false;
									}
								} )
						.create();
				break;

			case DIALOG_GET_TRACK_INFO: {
				final ProgressDialog progressDialog = new ProgressDialog( this );
				dialog = progressDialog;
				progressDialog.setMessage( getString( R.string.getting_track_info ) );
				progressDialog.setIndeterminate( true );
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel( final DialogInterface dialog ) {
								// Cancelling the progress dialog cancels the running loader and
								// forgets the item, so no result arrives later to open the info
								// dialog.
								if ( pendingLoader != null ) {
									pendingLoader.cancel( true );
									pendingLoader = null;
									pendingItem = null;
									removeDialog( DIALOG_GET_TRACK_INFO );
								}
							}
						} );
				break;
			}

			default:
				dialog = super.onCreateDialog( id );
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog( final int dialogId, final Dialog dialog ) {
		super.onPrepareDialog( dialogId, dialog );

		if ( dialogId == DIALOG_TRACK_INFO ) {
			// Each section follows one rule: with non-empty text its heading, divider line and
			// text are shown; otherwise all three are hidden.
			if ( showingTrackInfo && trackInfoView != null ) {

				TextView titleTextView = (TextView) trackInfoView.findViewById( R.id.title_text );
				if ( titleTextView != null ) {
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						titleTextView.setText( trackInfoTitle );
					} else {
						titleTextView.setText( getString( R.string.track_has_no_title ) );
					}
				}

				View artistHeadingView = trackInfoView.findViewById( R.id.artist_heading );
				View artistLineView = trackInfoView.findViewById( R.id.artist_line );
				TextView artistTextView = (TextView) trackInfoView.findViewById( R.id.artist_text );
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {

					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility( View.VISIBLE );
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.VISIBLE );
					}
					if ( artistTextView != null ) {
						artistTextView.setText( trackInfoArtist );
						artistTextView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( artistHeadingView != null ) {
						artistHeadingView.setVisibility( View.GONE );
					}
					if ( artistLineView != null ) {
						artistLineView.setVisibility( View.GONE );
					}
					if ( artistTextView != null ) {
						artistTextView.setVisibility( View.GONE );
					}
				}

				View albumHeadingView = trackInfoView.findViewById( R.id.album_heading );
				View albumLineView = trackInfoView.findViewById( R.id.album_line );
				TextView albumTextView = (TextView) trackInfoView.findViewById( R.id.album_text );
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {

					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility( View.VISIBLE );
					}
					if ( albumLineView != null ) {
						albumLineView.setVisibility( View.VISIBLE );
					}
					if ( albumTextView != null ) {
						albumTextView.setText( trackInfoAlbum );
						albumTextView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( albumHeadingView != null ) {
						albumHeadingView.setVisibility( View.GONE );
					}
					if ( albumLineView != null ) {
						albumLineView.setVisibility( View.GONE );
					}
					if ( albumTextView != null ) {
						albumTextView.setVisibility( View.GONE );
					}
				}

				View yearHeadingView = trackInfoView.findViewById( R.id.year_heading );
				View yearLineView = trackInfoView.findViewById( R.id.year_line );
				TextView yearTextView = (TextView) trackInfoView.findViewById( R.id.year_text );
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {

					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility( View.VISIBLE );
					}
					if ( yearLineView != null ) {
						yearLineView.setVisibility( View.VISIBLE );
					}
					if ( yearTextView != null ) {
						yearTextView.setText( trackInfoYear );
						yearTextView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( yearHeadingView != null ) {
						yearHeadingView.setVisibility( View.GONE );
					}
					if ( yearLineView != null ) {
						yearLineView.setVisibility( View.GONE );
					}
					if ( yearTextView != null ) {
						yearTextView.setVisibility( View.GONE );
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById( R.id.shoutcast_heading );
				View shoutcastLineView = trackInfoView.findViewById( R.id.shoutcast_line );
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {

					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility( View.VISIBLE );
					}
					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility( View.VISIBLE );
					}
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setText( trackInfoShoutcast );
						shoutcastTextView.setVisibility( View.VISIBLE );
					}
				} else {
					if ( shoutcastHeadingView != null ) {
						shoutcastHeadingView.setVisibility( View.GONE );
					}
					if ( shoutcastLineView != null ) {
						shoutcastLineView.setVisibility( View.GONE );
					}
					if ( shoutcastTextView != null ) {
						shoutcastTextView.setVisibility( View.GONE );
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById( R.id.description_heading );
				View descriptionLineView = trackInfoView.findViewById( R.id.description_line );
				TextView descriptionTextView = (TextView) trackInfoView.findViewById( R.id.description_text );
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {

					if ( descriptionHeadingView != null ) {
						descriptionHeadingView.setVisibility( View.VISIBLE );
					}
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility( View.VISIBLE );
					}
					if ( descriptionTextView != null ) {

						descriptionTextView.setText( trackInfoDescription );
						descriptionTextView.setVisibility( View.VISIBLE );

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById( R.id.scrollview );
						if ( scrollView != null ) {
							// The scroll is posted so that it runs after the newly set description
							// has been laid out; an immediate scrollTo could be clamped to the old
							// height.
							scrollView.post(
									new Runnable() {
										@Override
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY );
										}
									} );
						}
					}
				} else {
					if ( descriptionHeadingView != null ) {
						descriptionHeadingView.setVisibility( View.GONE );
					}
					if ( descriptionLineView != null ) {
						descriptionLineView.setVisibility( View.GONE );
					}
					if ( descriptionTextView != null ) {
						descriptionTextView.setVisibility( View.GONE );
					}
				}
			}
		} else if ( dialogId == DIALOG_GET_TRACK_INFO ) {

			// Three fetch paths: streams go through MetadataFetchTask unless their URL last
			// failed, assets through AssetDescriptorLoadTask on an opened file descriptor, and
			// anything else through LocalInfoTask with the URI.
			final AudioItem item = pendingItem;
			if ( item != null ) {

				if ( item.type.isStream() ) {
					// Only fetch stream metadata from a source that has not been fetched yet
					if ( isNewTrackInfoSource( item.uri ) ) {
						pendingItem = item;
						MetadataFetchTask.ResultCallback callback
								= new MetadataFetchTask.ResultCallback() {
							@Override
							public void onResult( final ResponseData response ) {
								loadTrackInfo( item, response );
							}

							@Override
							public void onError( final String url, final int errNo ) {
								// Only the failing URL is recorded here, which makes
								// isNewTrackInfoSource reject it next time.
								lastBadStatusUrl = url;
							}
						};
						MetadataFetchTask metadataFetchTask = new MetadataFetchTask( callback );
						pendingLoader = metadataFetchTask;
						metadataFetchTask.execute( item.uri );
					} else {
						loadTrackInfo( item, ResponseData.empty() );
					}
				} else {
					pendingItem = item;
					TrackInfoListener callback
							= new TrackInfoListener() {
						@Override
						public void onTrackInfoLoaded( final TrackInfo info ) {
							pendingLoader = null;
							pendingItem = null;
							removeDialog( DIALOG_GET_TRACK_INFO );
							// An empty or missing metadata title falls back to the playlist item's
							// title.
							trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : item.title;
							trackInfoAlbum = info.album;
							trackInfoArtist = info.artist;
							trackInfoYear = info.year;
							trackInfoShoutcast = "";
							trackInfoDescription = item.description;
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							showDialog( DIALOG_TRACK_INFO );
						}
					};
					if ( item.isAsset() ) {
						AssetDescriptorLoadTask assetDescriptorLoadTask
								= new AssetDescriptorLoadTask( callback );
						pendingLoader = assetDescriptorLoadTask;
						try {
							// Asset files may be stored in the playlist's folder
							String filename = item.uri;
							String assetFolder = playlist != null ? playlist.folder : null;
							if ( assetFolder != null && ! "".equals( assetFolder ) ) {
								filename = assetFolder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd( filename );
							assetDescriptorLoadTask.execute( afd );
						} catch ( IOException e ) {
							e.printStackTrace();
							pendingLoader = null;
							pendingItem = null;
							if ( handler != null ) {
								handler.post( new Runnable() {
									@Override
									public void run() {
										loadTrackInfo( item, ResponseData.empty() );
									}
								} );
							}
						}
					} else {
						LocalInfoTask localInfoTask = new LocalInfoTask( callback );
						pendingLoader = localInfoTask;
						localInfoTask.execute( item.uri );
					}
				}
			} else {
				// With nothing to fetch, the progress dialog is removed in a post, after this
				// prepare call has returned.
				if ( handler != null ) {
					handler.post( new Runnable() {
						@Override
						public void run() {
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					} );
				}
			}
		}
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Request code 50 is the return from the write-settings screen; if access is now granted
		// and an action is pending, the storage step continues, otherwise the pending action is
		// dropped.
		if ( requestCode == 50 ) {
			// Returning from the write settings screen
			if ( canWriteSettings() ) {
				if ( pendingRequestCode != -1 && pendingRequestExtra != -1 ) {
					requestStoragePermission( pendingRequestCode, pendingRequestExtra );
				}
			} else {
				pendingRequestCode = -1;
				pendingRequestExtra = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	//----------------------------------------------------------------------
	//    Utilities
	//----------------------------------------------------------------------

	private boolean isCellularPhone() {
		// A missing TelephonyManager is treated as a phone; otherwise any phone type other than
		// PHONE_TYPE_NONE counts.
		TelephonyManager telephonyManager = (TelephonyManager)
				getSystemService( Context.TELEPHONY_SERVICE );
		if ( telephonyManager == null )
			return true;
		int phoneType = telephonyManager.getPhoneType();

		return phoneType != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Sets the track as ringtone, notification sound, or alarm sound.
	 * @param position The position of the track in the playlist.
	 * @param soundType RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
	 *                     or RingtoneManager.TYPE_ALARM
	 */
	private void setAsSound( final int position, final int soundType ) {

		// Checks in order: external storage mounted, a playlist present, a valid index, not a
		// stream, and for ringtones a voice-capable device. Each failure shows its own toast, and
		// only when all pass is SetRingtoneService started with the item, the playlist folder and
		// the sound type.
		if ( isExternalStorageMounted() ) {

			if ( playlist != null ) {
				AudioItem item = playlist.isValidIndex( position ) ? playlist.getItem( position ) : null;
				if ( item != null ) {
					if ( item.type.isStream() ) {

						Toast.makeText( this
										, getString( R.string.unable_to_set_live_stream
															  , getSoundTypeName( soundType ) )
										, Toast.LENGTH_LONG )
								.show();

					} else if ( ! isCellularPhone() && soundType == RingtoneManager.TYPE_RINGTONE ) {

						Toast.makeText( this
										, R.string.unable_to_set_ringtone_on_wifi
										, Toast.LENGTH_LONG )
								.show();

					} else {

						// The sound is set by a service
						Intent intent = new Intent( this
								, SetRingtoneService.class );
						intent.putExtra( "com.alleRel.SetRingtoneService.AUDIO_ITEM", item );
						intent.putExtra( "com.alleRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
						intent.putExtra( "com.alleRel.SetRingtoneService.RINGTONE_TYPE", soundType );

						startService( intent );
					}
				} else {
					Toast.makeText( this
									, R.string.error_could_not_get_selected_item
									, Toast.LENGTH_LONG )
							.show();
				}
			} else {
				Toast.makeText( this
								, R.string.error_no_playlist
								, Toast.LENGTH_LONG )
						.show();
			}
		} else {
			Toast.makeText( this
							, getString( R.string.unable_to_set_no_external_storage
												 , getSoundTypeName( soundType ) )
							, Toast.LENGTH_LONG )
					.show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName( final int type ) {
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString( R.string.ringtone );
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString( R.string.notification_sound );
			case RingtoneManager.TYPE_ALARM:
				return getString( R.string.alarm_sound );
			default:
				throw new IllegalArgumentException( "Invalid type: " + type );
		}
	}

	/**
	 * Checks if external storage is available for read and write
	 * @return boolean
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; a read-only mount fails the check.
		return Environment.MEDIA_MOUNTED.equals( state );
	}

	/**
	 * Builds the text to share for a track:
	 * title + " (" + author + ", " + composer + ", " + copyright + ")", followed by
	 * the uri if it can be shared, OR the uri if the title is empty.
	 */
	private String buildShareText( final AudioItem audioItem ) {

		String text = "";

		if ( audioItem != null ) {

			String title = audioItem.title;
			if ( title != null && title.length() > 0 ) {

				String author = audioItem.author;
				String composer = audioItem.composer;
				String copyright = audioItem.copyright;
				boolean hasAuthor = author != null && author.length() > 0;
				boolean hasComposer = composer != null && composer.length() > 0;
				boolean hasCopyright = copyright != null && copyright.length() > 0;
				if ( hasAuthor || hasComposer || hasCopyright ) {
					text = title + " (";
					if ( hasAuthor ) {
						text = text + author;
						if ( hasComposer )
							text = text + ", " + composer;
						if ( hasCopyright )
							text = text + ", " + copyright;
					} else {
						if ( hasComposer ) {
							text = text + composer;
							if ( hasCopyright )
								text = text + ", " + copyright;
						} else {
							if ( hasCopyright )
								text = text + copyright;
						}
					}
					text = text + ")";
				} else {
					text = title;
				}

				if ( audioItem.hasShareableUri() ) {
					if ( text.length() > 0 )
						text = text + " ";

					text = text + audioItem.uri;
				}
			} else {
				String source = audioItem.uri;
				if ( source != null && source.length() > 0 )
					text = audioItem.uri;
			}
		}

		return text.length() > 0 ? getString( R.string.listening_to, text ) : "";
	}

	//----------------------------------------------------------------------
	//    Event handlers
	//----------------------------------------------------------------------

	/** Handles click events from the UI. */
	@Override
	public void onClick( View view ) {
		// Dispatches by view id: play, pause and stop go to the service, previous and next go to
		// the service or move the local selection, and the indicators toggle the modes.
		if ( view == null )
			return;

		int id = view.getId();

		// Play resends the whole playlist and starts at its current track, or at index 0 when
		// there is no playlist.
		if ( id == R.id.play ) {
			if ( audioService != null ) {
				audioService.setPlaylist( playlist );
				audioService.retryCount = 0;
				Intent intent = new Intent( audioService.getPlayAction()
						, null, Audio600004.this, audioService.getClass() );
				intent.putExtra( "com.alleRel.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentTrack() : 0 );
				intent.putExtra( "com.alleRel.extra.PLAYER_TYPE", 0 );
				startService( intent );
				getEventAction();
				getActivityTitleForAnalytics();
			}
		} else if ( id == R.id.pause ) {
			if ( audioService != null ) {
				Intent intent = new Intent( audioService.getPauseAction()
						, null, Audio600004.this, audioService.getClass() );

				startService( intent );
			}
		} else if ( id == R.id.stop ) {
			// Stop playback
			if ( audioService != null ) {

				Intent intent = new Intent( audioService.getStopAction()
						, null, Audio600004.this, audioService.getClass() );

				startService( intent );
			}
		} else if ( id == R.id.prev ) {
			// When the service holds this playlist it moves to the previous track itself;
			// otherwise only the local selection moves and the rows are redrawn, and nothing
			// starts playing.
			if ( isCurrentPlaylistPlaying() ) {

				Intent intent = new Intent( audioService.getPreviousAction()
						, null, Audio600004.this, audioService.getClass() );

				startService( intent );
			} else {
				if ( playlist != null ) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if ( id == R.id.next ) {
			if ( isCurrentPlaylistPlaying() ) {
				Intent intent = new Intent( audioService.getNextAction()
						, null, Audio600004.this, audioService.getClass() );

				startService( intent );
			} else {
				if ( playlist != null ) {
					playlist.next( Playlist.AdvanceType.MANUAL );

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if ( adapter != null )
						adapter.notifyDataSetChanged();
				} else {
					Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
				}
			}
		} else if ( id == R.id.indicator_shuffle ) {

			// Toggle shuffle mode
			if ( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
				setShuffleMode( Playlist.ShuffleMode.SHUFFLE, getString( R.string.audio_shuffle_is_on ) );
			} else {
				setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, getString( R.string.audio_shuffle_is_off ) );
			}
		} else if ( id == R.id.indicator_repeat ) {

			// Toggle repeat mode through the states of no repeat, repeat one track,
			// and repeat all tracks.
			Playlist.RepeatMode mode = getRepeatMode();
			// Each click advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
			// toast naming the new mode.
			switch ( mode ) {
				case OFF:
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK
							, getString( R.string.repeating_current_song ) );
					break;
				case ONE_TRACK:
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS
							, getString( R.string.repeating_all_songs ) );
					break;
				case ALL_TRACKS:
					setRepeatMode( Playlist.RepeatMode.OFF
							, getString( R.string.repeat_is_off ) );
					break;
				default:
					break;
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	//----------------------------------------------------------------------

	private void startRefresh() {
		// Without a refresh menu item yet, the spinner request is remembered, and
		// onCreateOptionsMenu applies it when the item exists.
		if ( refreshItem != null ) {
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, R.layout.refresh_progress );
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefresh() {
		// Clearing startProgressWhenReady also cancels a spinner that was waiting for the menu.
		if ( refreshItem != null )
			android.support.v4.view.MenuItemCompat.setActionView( refreshItem, null );
		startProgressWhenReady = false;
	}

	//
	//   Private methods
	//

	private void refreshPlayerUi() {

		// Redraws the control bar from the service. With this playlist active it enables seeking,
		// sets max and progress in the service's position units, fills in the times and starts the
		// one-second progress updates while playing. Otherwise it resets every control to the
		// no-track state and redraws the list.
		seekBar = (SeekBar) findViewById( R.id.seekbar );
		if ( seekBar != null ) {
			boolean playlistPlaying = audioService != null && isCurrentPlaylistPlaying();

			if ( playlistPlaying ) {
				seekBar.setEnabled( true );
				if ( audioService.hasTrack() ) {
					seekBar.setMax( audioService.getDuration() );
					// The title is replaced only when the view was dropped, nothing was set yet,
					// or it shows the placeholder, so an error or status text from the service is
					// not overwritten.
					if ( titleView == null || statusText == null
							|| statusText.equals( getString( R.string.no_track ) ) ) {
						setTrackTitle( audioService.getNowPlayingText() );
					}
					int seekPosition = audioService.getCurrentPosition();
					// A position of -1 is shown as 0:00 with the bar at 0.
					if ( seekPosition != -1 ) {
						seekBar.setProgress( seekPosition );
						setCurrentTime( TimeFormat.format( seekPosition ) );
					} else {
						seekBar.setProgress( 0 );
						setCurrentTime( "0:00" );
					}
					int duration = audioService.getDuration();
					if ( duration != -1 )
						setTotalTime( TimeFormat.format( duration ) );
					else
						setTotalTime( "0:00" );

					// progressUpdater reposts itself while the service plays, giving one update
					// per second.
					if ( audioService.isPlaying() )
						seekBar.postDelayed( progressUpdater, 1000 );
				} else {
					seekBar.setProgress( 0 );
				}
				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {
							@Override
							public void onProgressChanged( SeekBar seekBar, int progress
									, boolean fromUser ) {
								// Only user drags seek the service; progress set from code arrives
								// with fromUser false and is ignored here.
								if ( fromUser && audioService != null ) {

									if ( isCurrentPlaylistPlaying() ) {
										audioService.seekTo( progress );
									}
									setCurrentTime( TimeFormat.format( progress ) );
								}
							}

							@Override
							public void onStartTrackingTouch( SeekBar seekBar ) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
						} );

				updatePlayButtons( audioService.isPlaying() );
			} else {

				seekBar.setEnabled( false );
				seekBar.setProgress( 0 );
				updatePlayButtons( false );
				setCurrentTime( "0:00" );
				setTotalTime( "0:00" );
				setTrackTitle( getString( R.string.no_track ) );
				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist if it is no older than maxAge milliseconds;
	 * the outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylist( long maxAge ) {
		final Intent playlistLoaderIntent
				= new Intent( "com.alleRel.Audio600004.PlaylistManager.action.LOAD"
				, null, this, Audio600004_PlaylistManager.class );
		playlistLoaderIntent.putExtra( "com.alleRel.PlaylistManager.extra.FILENAME"
											, "Audio600004_playlist.json" );
		playlistLoaderIntent.putExtra( "com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS"
				, maxAge );
		startService( playlistLoaderIntent );
	}

	private void savePlaylist() {
		final Intent playlistLoaderIntent
				= new Intent( "com.alleRel.Audio600004.PlaylistManager.action.SAVE"
				, null, this, Audio600004_PlaylistManager.class );
		playlistLoaderIntent.putExtra( "com.alleRel.PlaylistManager.extra.FILENAME"
				, "Audio600004_playlist.json" );
		// The manager saves whatever playlist is in its static slot, so the current one is placed
		// there before the SAVE service starts.
		Audio600004_PlaylistManager.setCurrentPlaylist( playlist );
		startService( playlistLoaderIntent );
	}

	/**
	 * Updates play or pause button.
	 * @param isPlaying If tuned and playing, makes pause
	 *                    button visible.
	 */
	private void updatePlayButtons( final boolean isPlaying ) {

		// The pause button shows only while playing with this playlist held by the service; in
		// every other case play shows instead, so exactly one of the two is visible.
		boolean isTunedAndPlaying = isPlaying && isCurrentPlaylistPlaying();

		if ( playButton == null )
			playButton = (ImageButton) findViewById( R.id.play );
		if ( playButton != null ) {
			playButton.setVisibility( isTunedAndPlaying
									? View.GONE
									: View.VISIBLE );
		}

		if ( pauseButton == null )
			pauseButton = (ImageButton) findViewById( R.id.pause );
		if ( pauseButton != null ) {
			if ( isTunedAndPlaying ) {
				pauseButton.setVisibility( View.VISIBLE );
			} else {
				pauseButton.setVisibility( View.GONE );
			}
		}
	}

	/**
	 * Sets the UI shuffle mode indicator colors
	 */
	private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {

		// SHUFFLE keeps the current drawable and takes themeColor; SEQUENTIAL and anything else
		// reset the shuffle icon to unselectedColor.
		ImageButton shuffleIndicator = (ImageButton) findViewById( R.id.indicator_shuffle );
		if ( shuffleIndicator != null ) {
			switch ( mode ) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable( getResources()
							   .getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				case SHUFFLE:
					shuffleIndicator.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				default:
					shuffleIndicator.setImageDrawable( getResources()
							   .getDrawable( R.drawable.ic_shuffle_black_24dp ) );
					shuffleIndicator.setColorFilter( unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Sets the UI repeat indicator colors
	 */
	private void updateRepeatIndicator( Playlist.RepeatMode repeatMode ) {

		ImageView repeatIndicator = (ImageView) findViewById( R.id.indicator_repeat );
		if ( repeatIndicator != null ) {

			// ONE_TRACK shows the repeat-one icon in themeColor, ALL_TRACKS the plain repeat icon
			// in themeColor, and OFF or anything else the plain icon in unselectedColor.
			switch ( repeatMode ) {
				case OFF:
					repeatIndicator.setImageDrawable( getResources()
							   .getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable( getResources()
							   .getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
					repeatIndicator.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable( getResources()
							   .getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( ThemeAttrs.getColor( this, R.attr.colorPrimary ) );
					repeatIndicator.setColorFilter( themeColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
				default:
					repeatIndicator.setImageDrawable( getResources()
							   .getDrawable( R.drawable.ic_repeat_black_24dp ) );
					repeatIndicator.setColorFilter( unselectedColor, android.graphics.PorterDuff.Mode.SRC_IN );
					break;
			}
		}
	}

	/**
	 * Shows a message in a reused toast.
	 * @param message If not empty or null, changes the message
	 *                  and displays it.
	 */
	private void showToast( String message ) {
		// Null or empty messages are ignored; the toast is created once and only its text changes
		// afterwards.
		if ( message != null && message.length() > 0 ) {
			if ( toast == null )
				toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
			if ( toast != null ) {
				toast.setText( message );
				toast.show();
			}
		}
	}

	/**
	 * @param timeDisplay The time string to display.
	 */
	private void setTotalTime( String timeDisplay ) {
		// The view is looked up lazily and cached; if the layout has no such view the call does
		// nothing.
		if ( totalTimeView == null ) {
			totalTimeView = (TextView) findViewById( R.id.time_total );
		}
		if ( totalTimeView != null ) {
			totalTimeView.setText( timeDisplay );
		}
	}

	/**
	 * @param timeDisplay The time string to display.
	 */
	private void setCurrentTime( String timeDisplay ) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById( R.id.time_current );
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText( timeDisplay );
		}
	}

	/**
	 * Set the Track Title
	 * @param title The title of the current track.
	 */
	private void setTrackTitle(String title) {
		// statusText is updated even when the title view is missing, so the saved state and the
		// no_track comparisons still see the latest title.
		statusText = title;
		if ( titleView == null ) {
			titleView = (TextView) findViewById( R.id.track_title );
		}
		if ( titleView != null ) {
			titleView.setText( title );
		}
	}

	private void stopBlinking() {
		// Stopping also forces the current time visible, so it cannot stay hidden in the off phase
		// of a blink.
		if ( blinker != null && currentTimeView != null ) {
			blinker.stop();
			currentTimeView.setVisibility( View.VISIBLE );
		}
	}

	private void startBlinking() {
		if ( blinker != null ) {
			blinker.start();
		}
	}

	private void resetProgress() {
		// The seek bar is looked up again if onStop cleared it.
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById( R.id.seekbar );
		}
		if ( seekBar != null ) {
			seekBar.setProgress( 0 );
		}
		setCurrentTime( "0:00" );
	}

	private boolean isCachedFileAvailable( final String fileName ) {
		// False when the cache service is unbound or the name is null or empty; otherwise it
		// reports whether the file exists under the cache service's path.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File( cacheService.getCachePath( fileName ) ).exists();
	}

	//    Private classes
	//----------------------------------------------------------------------

	// Blinks the current time while playback is paused
	private BlinkHandler blinker = new BlinkHandler( new Runnable() {
													 // Each run flips the current time between visible
													 // and invisible; blinkOn records which state the
													 // next run shows, so two runs make one full blink.
													 @Override
													 public void run() {
														 if ( currentTimeView != null ) {
															 if ( blinkOn ) {
																 currentTimeView.setVisibility( View.VISIBLE );
															 }
															 else {
																 currentTimeView.setVisibility( View.INVISIBLE );
															 }
															 blinkOn = !blinkOn;
														 }
													 }
												 } );

	/**
	 * Receive updates from the AudioService
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Broadcasts are ignored unless the service holds this activity's playlist, so another
		 * screen's playback cannot change these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// If the current playlist is not playing
			// then ignore the command from the service
			if ( ! isCurrentPlaylistPlaying() )
				return;

			if ( "com.alleRel.broadcast.STATE_CHANGED".equals( action ) ) {
				String state = intent.getStringExtra( "com.alleRel.extra.STATE" );
				intent.getIntExtra( "com.alleRel.extra.PLAYER_TYPE", 0 );

				// The STATE extra must name an AudioService.State constant; valueOf throws for a
				// null or unknown name.
				switch ( AudioService.State.valueOf( state ) ) {
					// Preparing shows the new title and the pause button and resets progress
					// before any audio arrives.
					case Preparing:
						if ( audioService != null ) {
							setTrackTitle( audioService.getNowPlayingText() );
						}

						// Display the pause button and reset the progress.
						updatePlayButtons( true );
						stopBlinking();
						if ( seekBar != null ) {
							seekBar.setProgress( 0 );
						}
						setCurrentTime( "0:00" );
						break;

					case Stopped:
						resetProgress();
						updatePlayButtons( false );
						stopBlinking();
						// On stop the title is cleared unless it is already the no_track
						// placeholder.
						if ( statusText != null && ! statusText.equals( getString( R.string.no_track ) ) ) {
							setTrackTitle( "" );
						}
						break;

					case Playing:
						refreshPlayerUi();

						// Display the pause button
						updatePlayButtons( true );
						stopBlinking();
						break;

					case Paused:
						// Display the play button
						updatePlayButtons( false );
						startBlinking();
						break;
					default:
						break;
				}

				// Every state change redraws the rows, since row icons depend on the playing
				// state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if ( adapter != null )
					adapter.notifyDataSetChanged();
				return;
			}

			if ( "com.alleRel.broadcast.POSITION_CHANGED".equals( action ) ) {

				if ( seekBar != null ) {
					// A missing position extra counts as 0.
					int progress = intent.getIntExtra( "com.alleRel.extra.SEEK_POSITION", 0 );
					seekBar.setProgress( progress );
					setCurrentTime( TimeFormat.format( progress ) );
				}
				return;
			}

			if ( "com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
				String nowPlayingText = intent.getStringExtra( "com.alleRel.extra.NOW_PLAYING_TEXT" );
				// Empty text becomes the placeholder; while the service is stopped and a real
				// title is shown, incoming text is blanked instead.
				if ( nowPlayingText == null || nowPlayingText.length() == 0 ) {
					nowPlayingText = getString( R.string.no_track );
				} else {
					if ( audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& ! statusText.equals( getString( R.string.no_track ) ) ) {
						nowPlayingText = "";
					}
				}
				setTrackTitle( nowPlayingText );
				return;
			}

			if ( "com.alleRel.broadcast.TRACK_CHANGED".equals( action ) ) {
				return;
			}

			if ( "com.alleRel.broadcast.ERROR".equals( action ) ) {
				String error = intent.getStringExtra( "com.alleRel.extra.ERROR_MESSAGE" );
				if ( error != null ) {
					setTrackTitle( error );
				}
			}
		}
	}

	/**
	 * Applies the playlist manager's results: a loaded or expanded playlist replaces the current
	 * one, a failed load starts an expansion, and an expansion error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive( final Context context, final Intent intent ) {
			String action = intent.getAction();

			if ( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
				// This is evaluated before the playlist is replaced, so it compares the service
				// with the old playlist; a service without a playlist also counts as current.
				boolean currentServicePlaylist = audioService != null
						&& ( audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist( playlist ) );

				// The modes are read before the swap, so the new playlist keeps the user's shuffle
				// and repeat settings rather than those stored with it.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio600004_PlaylistManager.getCurrentPlaylist();
				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService( playlist );

					refreshPlaylistAdapter();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					// A freshly loaded playlist is saved back through the manager.
					savePlaylist();

					if ( currentServicePlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}

					refreshPlayerUi();

					if ( audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.State.Paused ) {
						startBlinking();
					}
				}
				return;
			}
			if ( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
	            // With no usable saved playlist, the tracks are expanded from their sources
	            // instead.
	            expandPlaylist();
				return;
			}
			if ( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {

				boolean currentServicePlaylist = audioService != null
						&& ( audioService.getPlaylist() == null
						|| audioService.getPlaylist().isSamePlaylist( playlist ) );
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio600004_PlaylistManager.getCurrentPlaylist();

				if ( newPlaylist != null ) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService( playlist );

					refreshPlaylistAdapter();

					updateShuffleIndicator( getShuffleMode() );
					updateRepeatIndicator( getRepeatMode() );

					if ( currentServicePlaylist ) {
						audioService.setPlaylist( playlist );
						audioService.retryCount = 0;
					}
				}

				// The spinner stops even when the manager had no playlist to hand over.
				stopRefresh();
				return;
			}
			if ( "com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
				return;
			}
			if ( "com.alleRel.Audio600004.PlaylistManager.broadcast.ERROR".equals( action ) ) {
				String status = intent.getStringExtra(
						"com.alleRel.PlaylistManager.extra.STATUS" );
				if ( status != null ) {
					// Save and load errors end here quietly; only an expansion error stops the
					// spinner.
					switch ( PlaylistStatus.valueOf( status ) ) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefresh();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Keeps the current track of the new playlist in line with the service's playlist
	 * and hands the new playlist to the service.
	 */
	private void syncPlaylistWithService( final Playlist newPlaylist ) {
		// Gives the service a new instance of its playlist while keeping its current track. If the
		// service holds the same playlist but not an equal copy, the index comes from the
		// service's list when its item still matches the service's current item; otherwise the
		// current item is looked up in the new list by item and then by URI. If the service holds
		// a different playlist, it is left untouched.
		if ( audioService != null && newPlaylist != null ) {
			Playlist serviceList = audioService.getPlaylist();
			if ( serviceList != null ) {
				Playlist.checkState();
				if ( ! serviceList.isEqualTo( playlist ) ) {
					if ( ! serviceList.isSamePlaylist( newPlaylist ) ) {
						return;
					}

					int correctedTrack = serviceList.getCurrentTrack();
					if ( correctedTrack == -1
							|| ! AudioItem.same( serviceList.getItem( correctedTrack ), audioService.getCurrentItem() ) ) {

						// Look up the service's current item in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							// For example, if the playing item sat at index 3 in the old list and
							// is at index 5 in the new one, the new playlist's current track
							// becomes 5.
							correctedTrack = newPlaylist.indexOf( currentItem );
							if ( correctedTrack == -1 ) {
								correctedTrack = newPlaylist.indexOfUri( currentItem.uri );
							}
						} else {
							correctedTrack = -1;
						}
					}
					if ( newPlaylist.isValidIndex( correctedTrack ) ) {
						newPlaylist.setCurrentTrack( correctedTrack );
					}
				}
				// The new instance takes over the service's player state, so rows and saved state
				// show the real playback state.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist( newPlaylist );
			audioService.retryCount = 0;
		}
	}

	//----------------------------------------------------------------------
	//    Audio Service connection
	//----------------------------------------------------------------------

	private boolean blinkOn = false;
	/**
	 * Created with the activity, so it posts to the main thread; loadTrackInfo and the asset error
	 * path use it for dialog and field updates.
	 */
	private final Handler handler = new Handler();

	/**
	 * Moves the seek bar and current time to the service's position and reposts itself after 1000
	 * ms while the service plays; it stops once playback stops, the service is gone or the seek
	 * bar has been cleared.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {

			if ( audioService == null || seekBar == null )
				return;

			int currentPosition = audioService.getCurrentPosition();
			if ( currentPosition == -1 ) {
				seekBar.setProgress( currentPosition );
				setCurrentTime( "0:00" );
			}
			else {
				seekBar.setProgress( currentPosition );
				setCurrentTime( TimeFormat.format( currentPosition ) );
			}
			if ( audioService.isPlaying() )
				seekBar.postDelayed( progressUpdater, 1000 );
		}
	};
}
