/*
 * Shows a list of audio tracks and drives their playback through a bound AudioService, mirroring
 * the service's state in the play, pause, seek, time and title controls. The playlist is either
 * built at once from parallel resource arrays or loaded and expanded by
 * Audio602444_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds the audio and cache services and registers three local
 * receivers; onStop saves the playlist, cancels background work and undoes each binding and
 * registration, so the two must stay paired. A per-track context menu offers track info, sharing
 * and setting a track as ringtone, notification or alarm sound, the last through a chain of
 * permission requests. Once the cache service connects, CacheSyncTask brings each track's cache
 * status in line with the playlist and playback.
 */
package com.alleRel;

import android.Manifest;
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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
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

import java.io.IOException;

/**
 * The audio streaming activity. Displays a list of audio tracks.
 */
public class Audio602444 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable hands it
     * this activity and a fixed key and returns its answer unchanged.
     */
    private static AndromoActivity.ParentChecker navHelper = new AndromoActivity.ParentChecker();
    @Override
    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from a string-array resource on each call, so the list is
        // set in resources rather than in code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Both analytics getters return fixed values: the localized activity title here and the
        // constant type string below.
        return getString(R.string.Audio602444_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        // Inflates audio_main; every findViewById in onCreate, including the recycler and the
        // music_controls stub, depends on this layout.
        setContentView(R.layout.audio_main);
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Holds the palette swatch color once onToolbarSwatchReady receives one; it is written only
     * there and stays 0 until then.
     */
    private int toolbarColor;
    
    /**
     * A swatch of -1 means none was found, so the controls keep their background; applyThemeColors
     * still runs in both cases, so icon and text tints always follow the text color passed in.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // Use the palette swatch provided, if any
        
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            
            // After onCreate inflates the stub, the stub is no longer in the hierarchy, so this
            // lookup finds a view only if the inflated layout's root declares this id; a null
            // result leaves the background untouched.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        
        applyThemeColors(textColor);
    }

    // ----------------------------------------------------------------------

    private static boolean enabled = true;

    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved across
     * recreation and compared with the no_track string to decide when the title may be replaced.
     */
    private String statusText;
    /**
     * Track whose info is being fetched: set by the track-info menu entry, read by onPrepareDialog
     * to start the fetch, cleared on completion, cancel or destroy, and saved as a parcelable so a
     * recreated activity gets it back.
     */
    AudioItem pendingTrackItem;
    /**
     * Bound AudioService, set in onServiceConnected and cleared only in onDestroy, so between
     * onStop and the next connection it still refers to the earlier binding's service.
     */
    private AudioService audioService;
    /**
     * serviceBound turns true on connection; serviceBindRequested is raised before bindService so
     * onStart and playTrack do not bind twice while a connection is pending, and onStop unbinds
     * when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * These flags are all true here; they decide which entries onCreateTrackMenu adds and whether
     * onContextItemSelected acts on the ringtone, notification, alarm and share groups.
     * shareMenuEnabled instead decides whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * -1 marks no choice yet; onCreate replaces it with AppInfo.getId, and both share fallbacks
     * pass it to AppInfo.getShareText.
     */
    int shareTextId = -1;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Visibility the blink runnable applies on its next run; it flips after every run.
     */
    private boolean blinkVisible = false;
    private boolean cacheBound;
    /**
     * When set, refreshPlaylistAdapter plays track 0 if the service is stopped or paused on
     * another playlist, while onServiceConnected plays track 0 without that check; both clear it
     * afterwards.
     */
    private boolean needsAutoPlay;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean activityRetained;
    private Playlist playlist;
    private CacheSyncTask cacheSyncTask;
    /**
     * Re-read from PodcastPreferences on every onStart; the bind intent itself always sends player
     * type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    
    // ----------------------------------------------------------------------
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched here, before onStart, because every receiver registered there and unregistered
        // in onStop goes through this manager.
        localBroadcastManager =  LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602444_activity_title);

        // The controls come from a stub; NO_ID keeps the inflated root's own id instead of giving
        // it the stub's id, so a later lookup of music_controls finds it only if the layout root
        // declares that id.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View musicControls = musicControlsStub.inflate();
            // inflate normally returns the new view; hiding the stub only covers a null result.
            if (musicControls == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        
        // Play and pause are cached in fields because updatePlayButtons swaps their visibility on
        // every state change; the other buttons only need their click listener and stay local.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        
        // No null check here: the layout must contain the recycler, since it is used at once and
        // later by playTrack, the receivers and the cache task.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Setting this flag may improve performance if the layout does not change size
        recyclerView.setHasFixedSize(true);
        
        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        // Default to the app name for the share text
        if (shareTextId == -1) {
            shareTextId = AppInfo.getId(this);
        }

        // True when the track info dialog was showing or a fetch was pending; it makes an
        // expandable playlist load with an age limit of 0 instead of DEFAULT_MAX_AGE.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // Restored so isNewMetadata keeps skipping the metadata request for a stream whose uri
            // equals this value.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Pushing the restored status into the title view keeps the title across recreation
            // before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The auto-play extra defaults to -1, meaning none; a non-negative index is used once by
        // refreshPlaylistAdapter or onServiceConnected, whichever finds both playlist and service,
        // and then reset to -1.
        Intent intent = getIntent();
        if (intent != null) {
            // Check for auto play track index.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // Only an idle manager lets the activity decide how to get its playlist now; while the
        // manager is busy, the playlist arrives later through PlaylistManagerReceiver, registered
        // in onStart.
        if (!Audio602444_PlaylistManager.isLoadingOrExpanding(this)) {
            // Playlist is not loading or expanding
        
            // Check if playlist is expandable
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602444_track_types, R.array.Audio602444_track_files);

            if (playlistExpandable) {
                // Always show the refresh action in the options menu
                needRefreshAction = true;
                
                // Example: a fresh launch with no dialog pending loads with DEFAULT_MAX_AGE, while
                // a recreation that restores the info dialog or a pending fetch passes 0L.
                if (!showingTrackInfo && !restoringTrackInfo) {
                    loadPlaylist(Audio602444_PlaylistManager.DEFAULT_MAX_AGE);
                } else {
                    loadPlaylist(0L);
                }
            } else {
                // Create the playlist from resources
                Playlist.Expander builder = new Playlist.Expander(this);
                            // A non-expandable playlist is built at once from four parallel string
                            // arrays, with its modes taken from getShuffleMode and getRepeatMode;
                            // expandPlaylist uses the same playlist id.
                            builder.playlistId = "Audio602444/playlist_2";
                            builder = builder.addTracks(this, R.array.Audio602444_track_files,
                            R.array.Audio602444_track_titles,
                            R.array.Audio602444_track_descriptions,
                            R.array.Audio602444_track_types);
                            builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                            builder.shuffleMode = getShuffleMode();
                            builder.repeatMode = getRepeatMode();
                            builder.className = getClass().getName();
                            playlist = builder.build();
                
                // audioService is still null here on a fresh instance because binding starts in
                // onStart, so only the adapter is set now and auto-play waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist is loading or expanding
            
            if (savedInstanceState == null) {
                // On a fresh start the expandable and refresh flags are computed here; on
                // recreation they were already read from the bundle above.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio602444_track_types, R.array.Audio602444_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // Called before the menu exists, so the spinner is only flagged and
            // onCreateOptionsMenu starts it.
            if (Audio602444_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into contentAdLayout; onDelayedAdLoad repeats the same call later.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation at creation into displayRotation; a missing display leaves it at
        // -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        
        // Color.WHITE tells applyThemeColors to take the text color from the toolbar theme rather
        // than from a swatch.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Track info texts and scroll offset: filled by loadTrackInfo, rendered by onPrepareDialog and
     * written to the saved state so the info dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Running fetch for the info dialog; cancelled by onDestroy or by backing out of the progress
     * dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * View inflated for the info dialog in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * volatile makes a write on any thread visible to later reads; isNewMetadata compares item
     * uris against it.
     */
    volatile String lastBadStatusUrl;
    /**
     * True from loadTrackInfo until the info dialog is dismissed or cancelled; it gates
     * onPrepareDialog's refill and the saving of the scroll offset.
     */
    boolean showingTrackInfo;

    // Background and foreground text colors set with Palette
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Color.WHITE stands for no color given: the primary color then comes from the toolbar theme's
     * title color, or keeps its previous value if the theme attribute resolves to 0. Any other
     * value is used as it is. The secondary color is the theme's unselected variant of the
     * primary, or the primary itself when no toolbar theme resolves.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == Color.WHITE) {
            // No color given: use the color of the toolbar theme
            int toolbarThemeResId = ThemeAttrs.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Context toolbarContext = ThemeAttrs.obtainStyledTheme(this, toolbarThemeResId);
                primaryColor = ThemeAttrs.getTitleTextColor(toolbarContext);
            }
        } else {
            // Use the given color
            primaryColor = textColor;
        }
        
        secondaryColor = primaryColor;
        int toolbarThemeResId = ThemeAttrs.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Context toolbarContext = ThemeAttrs.obtainStyledTheme(this, toolbarThemeResId);
            secondaryColor = ThemeAttrs.getUnselectedColor(toolbarContext, primaryColor);
        }
        
        // Transport buttons, title and times take the primary color; shuffle and repeat get the
        // secondary color here, and updateShuffleIcon and updateRepeatIcon tint them with the
        // primary color when their mode is on.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(primaryColor);
        }
    }

    /**
     * Lower-cases the fixed type and appends a suffix, giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies when the activity comes back.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBindRequested is raised before bindService because the connection callback
        // arrives later; BIND_AUTO_CREATE creates the service if it is not running yet.
        if ((!serviceBound) && (!serviceBindRequested)) {
            serviceBindRequested = true;

            // Bind to existing audio service, if any
            Intent bindIntent = new Intent("com.alleRel.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind to the AudioCacheService
        if (!cacheBound) {
            // cacheBound turns true only in the connection callback, and onStop unbinds only in
            // that case.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // all three, so each start registers every receiver once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.alleRel.broadcast.STATE_CHANGED");
            filter.addAction("com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alleRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.alleRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.alleRel.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.alleRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alleRel.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // The manager reports its results through these actions, including PLAYLIST_NOT_LOADED
            // and PLAYLIST_EXPANDED, which drive the expand path.
            final IntentFilter filter = new IntentFilter("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alleRel.Audio602444.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        
        // Draws the controls with whatever service reference is held right now; onServiceConnected
        // redraws once the binding completes.
        refreshPlaybackState();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Only manager-backed playlists are refreshed on restart, along with the ads: an EXPANDED
        // status starts a new expand, a SAVED status reloads the saved file with the default age
        // limit, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus playlistManagerStatus = Audio602444_PlaylistManager.readStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylist(Audio602444_PlaylistManager.DEFAULT_MAX_AGE);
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

    @Override
    public void onPause() {
        super.onPause();
        
        // Saves the scroll row and current track on every pause, so restoreListScroll can return
        // to the same row.
        saveListState();

        activityRetained = false;
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // savePlaylist replaces the manager's current playlist before starting a save, so it is
        // skipped while the manager is already saving or expanding.
        if (playlistExpandable) {
            // Save the playlist to internal storage
            // unless the playlist manager is saving or expanding
            if (!Audio602444_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // The task reads audioCacheService and the playlist, so it is cancelled before the cache
        // service is unbound below; its loops check isCancelled on every item.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here also covers a bind still pending, so every request made in onStart or
        // playTrack is matched.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling the cached views forces setTrackTitle and refreshPlaybackState to look them up
        // again; a null trackTitleText also lets the next refreshPlaybackState replace the title
        // with the service's text.
        trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending track-info fetch and drops the item and service references before the
        // base class tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is handing state to the next one during a configuration change.
        activityRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // The item is written only when set, so onCreate's getParcelable returns null otherwise;
        // every key here must match the one read back in onCreate.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is saved only while the info dialog is up and its view exists;
        // otherwise the key is absent and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    // ----------------------------------------------------------------------

    private void expandPlaylist() {
        // Starts the manager's expand path: a playlist built from the id and current modes only is
        // handed over statically, and the intent passes the ids of the four resource arrays, the
        // save file name and a request to save afterwards. The result arrives as PLAYLIST_EXPANDED
        // or an ERROR broadcast, and the refresh spinner runs until then.
        Intent expandIntent = new Intent("com.alleRel.Audio602444.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602444_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.playlistId = "Audio602444/playlist_2";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        
        Audio602444_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.alleRel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602444_track_files);
        expandIntent.putExtra("com.alleRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602444_track_titles);
        expandIntent.putExtra("com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602444_track_descriptions);
        expandIntent.putExtra("com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602444_track_types);
        // The same file name is used by loadPlaylist, savePlaylist and the load intent built for
        // cached playback, so all of them read or write one saved playlist.
        expandIntent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", "Audio602444_playlist.json");
        expandIntent.putExtra("com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The playlist is set on the manager before the service starts, so it is in place when the
        // expand request is handled.
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll row. With both playlist and service present it handles pending auto-play: the
     * requested track, or track 0 for needsAutoPlay, plays only if the service is stopped or
     * paused on a different playlist. Example: autoPlayTrackIndex 3 with the service paused on
     * this same playlist plays nothing, yet the index is still reset to -1.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602444)
            );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = (!playlist.isSamePlaylist(servicePlaylist));
                
                if ((audioService.isStopped()) || 
                        ((audioService.isPaused()) && (playlistChanged))) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (needsAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playlistChanged = (!playlist.isSamePlaylist(servicePlaylist));
                
                if ((audioService.isStopped()) || 
                        ((audioService.isPaused()) && (playlistChanged))) {
                    playTrack(0);
                }
            }
            needsAutoPlay = false;
        }
    }
    
    /**
     * Negative positions are ignored; any other position goes straight to playTrack.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        
        // Play the selected track
        playTrack(position);
        
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Marks the track current in the local playlist first, so the list reflects the choice even
     * when the adapter has no item or no service is bound, in which cases nothing plays. Otherwise
     * the service is given this playlist before the start intent so it plays from it, its retry
     * count and auto-resume are reset, and its own play action is sent with the index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentTrack(position);
        }
        
        // Retrieve the audio item for the selected track
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item == null) {
            return;
        }
        
        // The audio service must be running
        if (audioService == null) {
            return;
        }
        
        // Sync the playlist with the service
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;

        audioService.setAutoResume(false);
        
        // Start the audio service component
        Intent startIntent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        startIntent.putExtra("com.alleRel.extra.TRACK_INDEX", position);

        // Start, or restart, service
        startService(startIntent);

        // Clearing the title view makes refreshPlaybackState fetch the service's now-playing text;
        // an unbound activity binds with the same intent and redraws on connection instead.
        trackTitleText = null;
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackState();
        }
    }
    
    /**
     * App-wide preference file holding the shuffle and repeat modes, separate from getPreferences,
     * which holds this activity's list row and track.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.alleRel.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, the local playlist and the icon, then persists it with
     * commit, which writes synchronously. Menu choices pass a null message and stay silent; the
     * repeat button passes text, which appears as a toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        // Set the repeat mode in the audio service
        // so we can reflect it in the Activity/Fragment
        // even if the service is not running
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // refresh repeat icon
        updateRepeatIcon(repeatMode);

        // Store the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }

    /**
     * Shuffling reorders the local playlist; the service's playlist gets the same mode and is
     * shuffled too unless isSameInstance reports it is the local one, so a playlist shared by both
     * is shuffled only once. Switching to SEQUENTIAL only changes the mode fields here.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        // Set the shuffle mode in the current playlist
        // so we can reflect it in the Activity/Fragment
        // even if the audio service is not running
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Randomize the loaded playlist
                playlist.shuffle();
            }
        }
        
        // Also set the shuffle mode in the service playlist
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) ? true : (servicePlaylist.isSameInstance(playlist) == false)) {
                    // Randomize the service playlist
                    servicePlaylist.shuffle();
                }
            }
        }

        // refresh shuffle icon
        updateShuffleIcon(shuffleMode);

        // Store the preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        
        if (message != null) {
            if (message.length() > 0) {
                showToast(message);
            }
        }
    }
    
    /**
     * getSavedRepeatMode returns OFF when nothing was stored and null only when getPrefs returns
     * null, so the playlist and service fallbacks run only in that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode =  audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved preference wins, and it reads as SEQUENTIAL when
     * unset.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not an exact constant
            // name.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        return shuffleMode;
    }

    private void restoreListScroll() {
        // Activity-private preferences; with no saved row the list scrolls to position 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        
        // The row index is -1 when no row is fully visible, as on an empty list, and is stored as
        // 0 then.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            // Index not found, set default of 0 (top)
            listIndex = 0;
        }
        
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                // Along with the row, the playlist's player state name and current track index are
                // stored when a playlist exists.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentTrack());
                }
                editor.commit();
            }
        }
    }

    /**
     * Refresh action item, null until the menu is built or when the action is removed;
     * startProgressWhenReady remembers a spinner request made before the item existed, and
     * needRefreshAction decides whether the refresh item stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar with its own icon, or removed entirely when
        // the share menu is off.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            	}
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed, by onCreate or expandPlaylist, starts here
        // once the item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is shown, checking the submenu entry that matches the current
        // mode; any shuffle mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int check = 0;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    check = R.id.shuffle_mode_off;
                } else {
                    check = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(check);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int check = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                case OFF:
                    check = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    check = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    check = R.id.repeat_mode_all;
                    break;
                }
                MenuItem item = repeatMenu.findItem(check);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Shuffle choices leave handled false, so after the mode is set the base class also receives
     * them; repeat choices count as handled only when a playlist exists, and the current-track
     * entry always answers with the no_current_track message.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track: {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        // Saving the list state first keeps the row that restoreListScroll returns to once the
        // expanded playlist is shown.
        case R.id.refresh: {
            // Save list state to retrieve list index or selected data
            saveListState();
            // Reload the playlist and show the refresh animation
            expandPlaylist();
            
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        }
        // The share text prefers the service's now-playing text wrapped in listening_to, followed
        // by a space and the item's uri when it is shareable; with no track in the service it uses
        // buildListeningText for the playlist's current item. Example: now-playing text "Song A"
        // with no shareable uri shares listening_to filled with "Song A". An empty text falls back
        // to the app's share text.
        case R.id.share: {
            String text = "";
            if ((audioService != null) && (audioService.hasTrack())) {
                // Playing
                String serviceText = audioService.getNowPlayingText();
                if (serviceText != null) {
                    if (serviceText.length() > 0) {
                        // Text equal to no_track is the placeholder shown when nothing plays and
                        // is never shared.
                        if (!serviceText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, serviceText);
                        }
                    }
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null) {
                    if (currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                }
            } else {
                // Paused or stopped
                if (playlist != null) {
                    if (playlist.getCurrentTrack() != -1) {
                        text = buildListeningText(playlist.getCurrentItem());
                    }
                }
            }
            if (text.length() == 0) {
                // Default to the name of the app
                text = getString(R.string.listening_to, AppInfo.getShareText(this, shareTextId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        case R.id.stop: {
            // Stop goes through the service's own stop action; with no service the item is still
            // reported as handled.
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
            break;
        }
        }
        if (handled) {
            return handled;
        }
        return super.onOptionsItemSelected(item);
    }

    // ----------------------------------------------------------------------

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this same playlist, whether it is playing, paused or
        // stopped; receivers and controls use it to tell this list's playback from another list's.
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

      /**
       * Group ids for the track context menu; each item's id is the track position. The ringtone,
       * notification and alarm values equal REQUEST_RINGTONE_PERMISSION,
       * REQUEST_NOTIFICATION_PERMISSION and REQUEST_ALARM_PERMISSION, so the group id is passed
       * straight on as the permission request code.
       */
      private static final int TYPE_CONTEXT_RINGTONE = 1;
      private static final int TYPE_CONTEXT_NOTIFICATION = 2;
      private static final int TYPE_CONTEXT_ALARM = 3;
      private static final int TYPE_CONTEXT_SHARE = 4;
    private static final int TYPE_CONTEXT_TRACK_INFO = 6;
    
    private static final int TYPE_CONTEXT_CACHE_PLAY = 11;     // Play the audio item once it is cached
    private static final int TYPE_CONTEXT_CACHE_DOWNLOAD = 12; // Download the audio item
    private static final int TYPE_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int TYPE_CONTEXT_PLAY = 14;           // Play the audio item
    
    private static final int TYPE_CONTEXT_PLAY_QUEUE = 15;     // Play the audio item
    private static final int TYPE_CONTEXT_PAUSE_QUEUE = 16;    // Pause the current playlist
    private static final int TYPE_CONTEXT_STOP_QUEUE = 17;     // Stop the current playlist
    private static final int TYPE_CONTEXT_RESTART_QUEUE = 18;  // Restart the audio item from the beginning
    
    private static final int TYPE_CONTEXT_DELETE = 19;         // Delete the audio item from the cache
    
    /**
     * Nothing is added for a missing playlist or an invalid position. Entries use the action as
     * group and the position as item id, which onContextItemSelected reads back; track info needs
     * an item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (this.playlist == null) {
            return;
        }

        if (!this.playlist.isValidIndex(position)) {
            return;
        }

        // Retrieve the keys for the selected track
        AudioItem item = this.playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);

            menu.add(TYPE_CONTEXT_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneEnabled) {

            // The context menu will include an option to set the ringtone
            // if the user has phone service
            if (hasTelephony()) {
                menu.add(TYPE_CONTEXT_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
        }

        if (this.notificationSoundEnabled) {
            menu.add(TYPE_CONTEXT_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.alarmSoundEnabled) {
            menu.add(TYPE_CONTEXT_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.shareEnabled) {
            menu.add(TYPE_CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 goes to the base class untouched.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        
        // Handle item selection
        switch (item.getGroupId()) {
            case TYPE_CONTEXT_TRACK_INFO: {
                if (playlist != null) {
                    AudioItem tempItem = playlist.getItem(position);
                    if (tempItem != null) {
                        // The fetch itself starts in onPrepareDialog when the progress dialog is
                        // shown, reading this pending item.
                        pendingTrackItem = tempItem;
                        showDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_PLAY: {
                // Play selected track
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            // For a downloadable non-stream item, a PLAY intent for the service is wrapped in a
            // PendingIntent and handed to the cache download. It carries the index, playlist id,
            // manager action prefix, title and a second PendingIntent that loads the saved
            // playlist first. Distinct request codes keep these PendingIntents from matching
            // earlier ones that differ only in their extras.
            case TYPE_CONTEXT_CACHE_PLAY: {
                if (playlist != null) {
                    AudioItem tItem = playlist.getItem(position);
                    
                    // Enabled items that are not live streams only
                    if ((tItem != null) && (tItem.isDownloadable()) && (!tItem.type.isStream())) {
                        // Taken before the intents are built; the nested load PendingIntent draws
                        // its own code, so the two never share one.
                        int requestCode = RequestCodeGenerator.next();

                        Playlist tPlaylist = playlist;
                        String title = tItem.title;

                        final Intent playIntent = new Intent("com.alleRel.audio.action.PLAY", null,
                                this, AudioService.class);

                        playIntent.putExtra("com.alleRel.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);
                        if (tPlaylist != null) {
                            playIntent.putExtra("com.alleRel.extra.PLAYLIST_ID", tPlaylist.id);
                        }
                        playIntent.putExtra("com.alleRel.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602444_PlaylistManager.getActionPrefix());
                        if ((title != null) && (! title.isEmpty())) {
                            playIntent.putExtra("com.alleRel.extra.TITLE", title);
                        }

                        // Intent for loading the playlist before playing
                        final Intent loadPlaylistIntent = Audio602444_PlaylistManager.createLoadIntent(this, "Audio602444_playlist.json");

                        playIntent.putExtra("com.alleRel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), loadPlaylistIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode,
                                playIntent,
                                0);

                        if (autoPlayIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent carrying the auto-play extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(
                                        tItem.uri, false,
                                        true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.alleRel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alleRel.extra.FROM_URI", tItem.uri);
                                downloadIntent.putExtra("com.alleRel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alleRel.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            // Unable to start audio service
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    
                    AudioItem tItem = playlist.getItem(position);
                    
                    // Only enabled, non-stream items are downloaded, by direct call when the cache
                    // service is bound or by DOWNLOAD intent otherwise.
                    if ((tItem != null) && (tItem.isDownloadable())) {
                        // Enabled item only

                        if (tItem.type.isStream()) {
                            // Live streams cannot be downloaded
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.download(tItem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.alleRel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.alleRel.extra.FROM_URI", tItem.uri);
                                downloadIntent.putExtra("com.alleRel.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound cache service; without it the choice is dropped.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem tItem = playlist.getItem(position);
                    
                    if (tItem != null) {
            audioCacheService.cancelDownload(tItem.uri);
                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_PLAY_QUEUE: {
                // Play selected track
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            
            case TYPE_CONTEXT_PAUSE_QUEUE: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentTrack(position)) {
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);
                        
                        // Call pause on the audio service
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_STOP_QUEUE: {
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }

                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (playlist.isCurrentTrack(position)) {
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);

                        // Call stop on the audio service
                        Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass());
                                    startService(stopIntent);
                            }
                }
                break;
            }
            
            
            case TYPE_CONTEXT_RESTART_QUEUE: {
                if ((audioService != null) && (playlist != null)) {
                    boolean restarted = false;
                    // For the current track the service seeks to 0 and the cached position is
                    // reset; for any other row only the cached position is reset, which needs the
                    // cache service. The list redraws only when something was reset.
                    boolean playlistMatches = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position));
                    if (playlistMatches) {
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);
                    
                        // Set current seek position
                        audioService.seekTo(0);

                        // Reset the cached seek position
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        }
                        restarted = true;
                    } else {
                        // Reset the cached seek position
                        if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                            restarted = true;
                        }
                    }
                    if (restarted) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_DELETE: {
                if ((playlist != null)) {
                    AudioItem tItem = playlist.getItem(position);
                    
                    if (tItem != null) {

                        // A bound cache service deletes the entry directly; otherwise the same
                        // request goes out as a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(tItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.alleRel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.alleRel.extra.FROM_URI", tItem.uri);

                            startService(deleteIntent);
                        }

                    }
                }
                break;
            }
            
            case TYPE_CONTEXT_RINGTONE: {
                // Without write-settings access the user is first sent to the system screen, and
                // onActivityResult resumes with the storage step; with access the storage step
                // runs at once. The group id doubles as the request code.
                if (this.ringtoneEnabled) {
                    // Check for system settings write access
                    if (canWriteSettings()) {
                        requestStoragePermission(TYPE_CONTEXT_RINGTONE, position);
                    } else {
                        requestSettingsPermission(TYPE_CONTEXT_RINGTONE, position);
                    }
                }
                break;
            }
            case TYPE_CONTEXT_NOTIFICATION: {
                if (this.notificationSoundEnabled) {
                    // Check for system settings write access
                    if (canWriteSettings()) {
                        requestStoragePermission(TYPE_CONTEXT_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(TYPE_CONTEXT_NOTIFICATION, position);
                    }
                }
                break;
            }
            case TYPE_CONTEXT_ALARM: {
                if (this.alarmSoundEnabled) {
                    // Check for system settings write access
                    if (canWriteSettings()) {
                        requestStoragePermission(TYPE_CONTEXT_ALARM, position);
                    } else {
                        requestSettingsPermission(TYPE_CONTEXT_ALARM, position);
                    }
                }
                break;
            }
            case TYPE_CONTEXT_SHARE: {
                // Per-track share text comes from buildListeningText with the app's share text as
                // fallback; a missing playlist or item only shows a toast.
                if (!this.shareEnabled) {
                    break;
                }

                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem tItem = playlist.getItem(position);
                    if (tItem != null) {
                        String text = buildListeningText(tItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppInfo.getShareText(this, shareTextId));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every group handled above reports true, even when its checks made it do nothing.
        return true;
    }

    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    
    /**
     * Request and track waiting on an asynchronous dialog, settings screen or permission result;
     * -1 means nothing is pending, and each outcome resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackPosition = -1;
    
    /**
     * Records the request first so the dialog and result callbacks can finish it. If
     * WRITE_EXTERNAL_STORAGE is already granted, the request code picks the ringtone type and
     * setMediaAs runs at once; otherwise the user is asked, with a rationale dialog first when the
     * system says one should be shown.
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;
        
        // Check external storage permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted

            // Should we show a request permission rationale?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the pending field because this
                                // listener runs later, after the enclosing call has returned.
                                ActivityCompat.requestPermissions(Audio602444.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                // No explanation needed, request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

                // Callback to onRequestPermissionsResult
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                setMediaAs(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_PERMISSION:
                setMediaAs(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_PERMISSION:
                setMediaAs(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingTrackPosition = -1;
        }
    }

    // Show a dialog asking the user to choose a button
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons, so it tells them apart by its which argument;
        // cancelling the dialog goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }
    
    /**
     * The track comes from pendingTrackPosition because the result arrives asynchronously; an
     * empty grantResults means the request was interrupted. The pending state is reset for every
     * request code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
        switch (requestCode) {
        case REQUEST_RINGTONE_PERMISSION:
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              // Permission was granted
            setMediaAs(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
          }
          break;
        case REQUEST_NOTIFICATION_PERMISSION:
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              // Permission was granted
            setMediaAs(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
          }
          break;
        case REQUEST_ALARM_PERMISSION:
          // If request is cancelled, the result arrays are empty.
          if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
              // Permission was granted
            setMediaAs(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
          }
          break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackPosition = -1;
    }
    
    /**
     * The positive button opens the system write-settings screen for this app's package with
     * request code 50, which onActivityResult handles; declining or cancelling clears the pending
     * request.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackPosition = position;

        // Show an explanation to the user asynchronously
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.alleRel"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    //No button clicked
                    pendingRequestCode = -1;
                    pendingTrackPosition = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Before API 23 the write-settings permission is granted at install, so it counts as
     * available.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Static entry points that take the activity as an argument: deliverTrackInfo reaches the
     * private loadTrackInfo, and the clear helpers reset one field and return the cleared value so
     * they fit inside expressions.
     */
    static void deliverTrackInfo(Audio602444 audio, AudioItem item, ResponseData result) {
        audio.loadTrackInfo(item, result);
    }

    static int resetTrackInfoScroll(Audio602444 audio) {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio602444 audio) {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio602444 audio) {
        audio.trackInfoTask = null;
        return null;
    }

    // Result of running an audio item result task
    private void loadTrackInfo(final AudioItem byItem, final ResponseData result) {
        // Task completed, throw away reference to running task
        trackInfoTask = null;
        // Task references are cleared at once; the dialog work below is posted to the handler so
        // it runs later on the thread that created the activity.
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);

                    if ((result != null) && (result != ResponseData.empty())) {
                        String newLine = System.getProperty("line.separator");
                        // Example: item title "Track" with song title "Song" gives "Track", two
                        // line separators, then "Song"; an empty song title leaves just "Track".
                        // The comparison with ResponseData.empty() is by reference, so only that
                        // exact empty instance counts as no metadata.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = byItem.title + newLine + newLine + result.getSongTitle();
                        } else {
                            trackInfoTitle = byItem.title;
                        }

                        // Five lines joined by the platform line separator. Example: status 1 with
                        // 10 current and 8 unique listeners, peak 20, maximum 100 and bitrate 128
                        // gives the online text, then those numbers through their format strings;
                        // status 0 gives the offline text.
                        trackInfoShoutcast
                                = getString((result.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline))
                                + newLine
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + newLine
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + newLine
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + newLine
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = byItem.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always cleared, so onPrepareDialog hides those
                    // sections; the scroll offset restarts at 0 for the new info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = byItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewMetadata(byItem.uri);
                }
            });
        }
    }
    
    /**
     * False for a null uri; otherwise true unless the uri equals lastBadStatusUrl, so a null
     * lastBadStatusUrl lets every non-null uri through.
     */
    private boolean isNewMetadata(String uri) {
        return ((uri != null) && (! uri.equals(lastBadStatusUrl)));
    }
    
    static final int DIALOG_SHOW_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS_GETTING_TRACK_INFO = 3;
    
    // Dialog
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: onCreateDialog builds one per id and reuses it until removeDialog drops
        // it, while onPrepareDialog runs on every show. The info dialog's OK button and cancel
        // both clear showingTrackInfo.
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                // Inflate the track info layout
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                // Show a progress indicator while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Task can be cancelled by pressing the back key
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Backing out cancels the running fetch and removes the dialog, so the next
                    // request builds and prepares a new one; with no task running only the default
                    // cancel happens.
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(DIALOG_PROGRESS_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * The info case re-applies the stored texts on every show and hides the heading, divider and
     * text of each empty section. The progress case is where the fetch begins, using
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (!showingTrackInfo) return;
                if (trackInfoView == null) return;

                // Update the track info text fields
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDividerText = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDividerText != null) {
                        shoutcastDividerText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                    if (shoutcastDividerText != null) {
                        shoutcastDividerText.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the view has handled its pending layout,
                        // then restores the saved offset.
                        final ScrollView sv
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_PROGRESS_GETTING_TRACK_INFO: {
                AudioItem item = pendingTrackItem;
                // Without a pending item there is nothing to fetch, so an error runnable is posted
                // instead.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                    return;
                }

                // Streams fetch metadata unless their uri equals the last bad one, in which case
                // the info is shown at once from the empty response.
                if (item.type.isStream()) {
                    // Audio item is a live stream: request its stream metadata
                    // unless the last request for this url failed

                    if (isNewMetadata(item.uri)) {
                        pendingTrackItem = item;

                        // Run the task which will retrieve the metadata
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new AudioItemResultListener(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                    } else {
                        // Show the track info without metadata
                        loadTrackInfo(item, ResponseData.empty());
                    }
                } else {
                    // Get local file info

                    pendingTrackItem = item;

                    // Create the callback for executing the task
                    TrackInfoDialogCallback taskCallback = new TrackInfoDialogCallback(this, item);

                    // Assets have their descriptor opened here on the UI thread and passed to the
                    // task; other items go to LocalInfoTask by uri.
                    if (item.isAsset()) {
                        // Get the description and file descriptor (from assets folder)
                        AssetDescriptorLoadTask assetDescriptorLoadTask = new AssetDescriptorLoadTask(taskCallback);
                        trackInfoTask = assetDescriptorLoadTask;

                        try {
                            // Execute the task
                            String url = item.uri;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and uri "a.mp3" open "music/a.mp3".
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                // If a folder is specified, change the asset file url
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(url);
                            assetDescriptorLoadTask.execute(new AssetFileDescriptor[]{descriptor});

                        } catch (IOException e) {
                            // On a missing asset the task and item references are cleared and
                            // ShowTrackDialogRunnable is posted for the item.
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new ShowTrackDialogRunnable(this, item));
                            }
                        }
                    } else {
                        // Get the description and file descriptor (from local storage)

                        LocalInfoTask localInfoTask = new LocalInfoTask(taskCallback);
                        trackInfoTask = localInfoTask;
                        localInfoTask.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestSettingsPermission. If write access was granted on that
        // screen, the storage step continues with the remembered request and track; otherwise the
        // request is dropped. The base class is called for every code.
        switch (requestCode) {
        case 50: {
            // User has returned from the write settings permission screen
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackPosition != -1)) {
                    requestStoragePermission(pendingRequestCode, pendingTrackPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackPosition = -1;
            }
            break;
        }
        default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null manager is treated as having telephony; otherwise a phone type of NONE means the
     * device has no phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager
            = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        boolean hasService;
        if (telephonyManager == null) {
            hasService = true;
        } else {
            hasService = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
        
    }

    /**
     * Checks run in order: mounted storage, a playlist, a valid item, not a stream and, for
     * ringtones only, telephony; each failure shows its own toast and stops. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the type, and replies with the
     * broadcasts SetRingtoneReceiver listens for.
     */
    private void setMediaAs(int position, int type) {
        // Check media state
        if (!isExternalStorageMounted()) {
            // External storage is not mounted or is read-only
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getMediaTypeLabel(type)),
                    Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Retrieve the keys for the selected track
        AudioItem item = null;
        if ((playlist != null)) {
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // Do not set ringtone of streaming tracks
                if (item.type.isStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getMediaTypeLabel(type)),
                            Toast.LENGTH_LONG)
                            .show();
                    return;
                } else {
                    // Check for telephony service when setting the ringtone
                    if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

        setRingtoneIntent.putExtra("com.alleRel.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.alleRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.alleRel.SetRingtoneService.RINGTONE_TYPE", type);

        startService(setRingtoneIntent);
    }

    /**
     * Returns the label for the specified type of ringtone.
     *
     * @param type The ringtone type whose label is to be returned.
     * @return The ringtone type's label.
     * @throws IllegalArgumentException if the type is not supported.
     */
    private String getMediaTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted() {
        // Read-only storage reports a different state, so only writable mounted storage passes.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

      private String buildListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String author = item.author;
                String composer = item.composer;
                String copyright = item.copyright;
                
                boolean hasAuthor = (author != null) && (author.length() > 0);
                boolean hasComposer = (composer != null) && (composer.length() > 0);
                boolean hasCopyright = (copyright != null) && (copyright.length() > 0);
                
                if (hasAuthor || hasComposer || hasCopyright) {
                    // One of the values is set
                    
                    String info = title + " (";
                    
                    if (hasAuthor) {
                        info = info + author;
                        if (hasComposer) {
                            info = info + ", " + composer;
                        }
                        if (hasCopyright) {
                            info = info + ", " + copyright;
                        }
                    } else if (hasComposer) {
                        info = info + composer;
                        if (hasCopyright) {
                            info = info + ", " + copyright;
                        }
                    } else if (hasCopyright){
                        info = info + copyright;
                    }
                    info = info + ")";
                    title = info;
                }
                
                text = title;
                if (item.hasShareableUri()) {
                    // Item is attributable to an online resource

                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                // Title is not set, display the file name
                text = item.uri;
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    // ----------------------------------------------------------------------
    // Playback Control

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Views are looked up lazily on first use; onStop nulls the title view and seek bar so they
     * are found again next time.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private SeekBar seekBar;

    /**
     * Play hands this playlist to the service and sends its play action with the playlist's
     * current index. Prev and next go to the service only while it holds this playlist; otherwise
     * they just move the local current track and redraw the list. Shuffle toggles between its two
     * modes and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        Intent intent = null;
        
        int id = v.getId();
        
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                // Without a playlist the service is asked for index 0.
                int position = playlist != null ? playlist.getCurrentTrack() : 0;

                intent.putExtra("com.alleRel.extra.TRACK_INDEX", position);
                intent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return;
            } else {
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            } else {
                return;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            } else {
                return;
            }
        } else if (id == R.id.prev) {
            // If still streaming the playlist, send the previous command to the service
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } else if (id == R.id.next) {
            // If streaming the playlist, send the next message to the audio service
            if (isCurrentPlaylistPlaying()) {
                intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // A MANUAL advance moves the local current track only; nothing is sent to the
                // service on this path.
                playlist.next(Playlist.AdvanceType.MANUAL);
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
                return;
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;
            }
        }
    }

    // ----------------------------------------------------------------------

    private void startRefreshAnimation() {
        // Before the menu exists the request is only remembered; onCreateOptionsMenu calls back
        // here once refreshMenuItem is set.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a stopped refresh is not restarted when the menu is built
     * later.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-acquires the seek bar each time and does nothing if the layout lacks one. While the
     * service holds this playlist the bar is enabled and sized to the duration, the times show the
     * position or 0:00 for -1, and a one-second update is scheduled while playing. Otherwise every
     * control is reset to the stopped look with the no_track title.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        if ((audioService != null) && (isCurrentPlaylistPlaying())) {
            // Current service is playing this playlist
            
            seekBar.setEnabled(true);
            
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());

                // The service text replaces the title only when the title view was reset, no
                // status exists yet, or the status is the no_track placeholder, so an error
                // message already shown is kept.
                if ((trackTitleText == null)
                || (statusText == null)
                || (statusText.equals(getString(R.string.no_track)))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration != -1) {
                    setTotalTime(TimeFormat.format(duration));
                } else {
                    setTotalTime("0:00");
                }
                
                if (audioService.isPlaying()) {
                    // The first update is scheduled one second out; progressUpdater keeps
                    // rescheduling itself while playback lasts.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                
            } else {
                seekBar.setProgress(0);
            }

            // A new listener replaces the old one on every refresh; only user drags seek, and only
            // while this playlist is still the service's.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar sbar, int position, boolean fromUser) {

                    if (fromUser && (audioService != null)) {
                        if (isCurrentPlaylistPlaying()) {
                            // If still streaming in this activity, set the seek position
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormat.format(position));
                    }
                                        
                }

                @Override public void onStartTrackingTouch(SeekBar sbar) {}
                @Override public void onStopTrackingTouch(SeekBar sbar) {}
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            // Stopped
            
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            
            resetBlink();
            
            RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
            if (recyclerAdapter != null) {
                recyclerAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service holds this playlist. A state change maps onto the
     * controls: Preparing resets position and blink, Playing redraws everything, Paused starts the
     * blink, Stopped zeroes the bar and clears a real title. Position, now-playing and error
     * broadcasts update the bar or title directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (! isCurrentPlaylistPlaying()) {
                // Do not receive messages from other playlists
                return;
            }
            if ("com.alleRel.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent.getStringExtra("com.alleRel.extra.STATE");
                // The type is an extra but is not used
                intent.getIntExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is null or not an exact state name.
                switch (AudioService.State.valueOf(stateValue)) {
                case Preparing: {                    
                    // Reset progress bar, blink timer
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayButtons(true);
                    resetBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime("0:00");
                    break;
                }
                case Playing: {
                    refreshPlaybackState();
                    updatePlayButtons(true);
                    resetBlink();
                    break;
                }
                case Paused: {
                    updatePlayButtons(false);
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                    break;
                }
                case Stopped: {
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime("0:00");
                    updatePlayButtons(false);
                    resetBlink();

                    // A real title is cleared when playback stops, while the no_track placeholder
                    // is kept as it is.
                    if ((statusText != null)
                            && (! statusText.equals(getString(R.string.no_track)))) {
                        // Clear the status text when the track finished
                        setTrackTitle("");
                    }
                    
                    break;
                }
                }
                
                // Updated the current playing icon
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            } else if ("com.alleRel.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.alleRel.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.alleRel.extra.NOW_PLAYING_TEXT");
                
                // An empty text becomes no_track; a text arriving while the service is stopped and
                // a real title shows becomes "", keeping the title cleared by the Stopped state.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.State.Stopped)
                        && (statusText != null)
                        && (!statusText.equals(getString(R.string.no_track)))) {
                    // Keep the status empty while stopped
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.alleRel.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do on track changes
            } else if ("com.alleRel.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.alleRel.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Both ringtone actions are recognized and left without handling.
            if ("com.alleRel.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do once the ringtone is set
            } else if ("com.alleRel.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not reported here
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Cache updates need no handling here
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    // Moves the current track of the loaded playlist to the track the service is playing,
    // then hands the loaded playlist to the service
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Called with the newly loaded playlist, which callers have already stored in the playlist
        // field. A service with no playlist simply receives it; a service holding a different
        // playlist keeps its own. Otherwise the search uses the service's current index when it
        // still points at the same item, else looks the item up by value and then by uri. Example:
        // a service current index 4 whose item now sits at 6 sets the loaded current track to 6.
        if ((audioService != null) && (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();

                if (! servicePlaylist.isEqualTo(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int loadedPlaylistPosition = servicePlaylist.getCurrentTrack();
                    AudioItem serviceItem;
                    // Check that the current loaded item matches the current service item
                    boolean hasSameCurrentItem
                            = (loadedPlaylistPosition != -1)
                            && (AudioItem.same(servicePlaylist.getItem(loadedPlaylistPosition),
                            audioService.getCurrentItem()));

                    if (!hasSameCurrentItem) {
                        // Find the track index for the service item
                        int index = -1;
                        serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = loadedPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        loadedPlaylistPosition = index;
                    }

                    // Set the current track position in the loaded playlist
                    if (loadedPlaylist.isValidIndex(loadedPlaylistPosition)) {
                        loadedPlaylist.setCurrentTrack(loadedPlaylistPosition);
                    }
                }

                // Set the loaded playlist state in case the position or item state changed
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's playlist, apply the saved modes, sync the service,
     * rebuild the list and icons, and hand the playlist to the service if it held none or an
     * equivalent one before the swap. LOADED also saves and redraws playback; EXPANDED skips the
     * save because the expand request asked the manager to save, and always stops the spinner.
     * NOT_LOADED falls back to expanding from resources, and an ERROR stops the spinner only for
     * ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed against the playlist held before the swap below, since the field is
                // replaced next.
                boolean hasMatch = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Set the repeat and shuffle mode in the loaded playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (hasMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackState();

                    // If the state was reset while the playlist was being loaded
                    if ((audioService != null) && (isCurrentPlaylistPlaying())) {
                        // If the service is paused on this playlist, the time text starts blinking
                        // again, as it would on a Paused broadcast.
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (blinkTask != null) {
                                blinkTask.start();
                            }
                        }
                    }
                }
            } else if ("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean hasMatch = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio602444_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // We received the expanded playlist
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (hasMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stop the refresh state in all cases
                stopRefreshAnimation();
            } else if ("com.alleRel.Audio602444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.alleRel.Audio602444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateValue = intent.getStringExtra("com.alleRel.PlaylistManager.extra.STATUS");
                if (stateValue != null) {
                    // valueOf throws if the status text is not a PlaylistStatus name.
                    PlaylistStatus state = PlaylistStatus.valueOf(stateValue);

                    switch (state) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_LOADING:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved file, passing ageLimit as the maximum age in
     * milliseconds; the answer comes back as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
     */
    private void loadPlaylist(final long ageLimit) {
        Intent loadIntent = new Intent("com.alleRel.Audio602444.PlaylistManager.action.LOAD", null,
                this, Audio602444_PlaylistManager.class);

        loadIntent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", "Audio602444_playlist.json");
        loadIntent.putExtra("com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS", ageLimit);

        startService(loadIntent);
    }

    /**
     * The playlist is handed over statically before the service starts, so the save request finds
     * it; completion is reported as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.alleRel.Audio602444.PlaylistManager.action.SAVE", null,
                this, Audio602444_PlaylistManager.class);
        saveIntent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", "Audio602444_playlist.json");

        // Hand the playlist to the playlist manager
        Audio602444_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist; in
     * every other case the play button shows. Buttons are looked up again if onCreate found none.
     */
    private void updatePlayButtons(boolean playing) {
        // Show the pause button while this playlist is playing, otherwise the play button
        
        if (playing && (isCurrentPlaylistPlaying())) {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SEQUENTIAL restores the plain shuffle icon in the secondary color; SHUFFLE keeps the
     * drawable and tints it with the primary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
            case SEQUENTIAL: {
                shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            }
            case SHUFFLE:
                shuffleButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the repeat icon in the secondary color; ONE_TRACK switches to the repeat-one icon
     * and ALL_TRACKS to the repeat icon, both ending in the primary color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
            case OFF:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatButton.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                repeatButton.setColorFilter(primaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    // ----------------------------------------------------------------------

    private Toast toast = null;
    
    /**
     * A single Toast is reused, so quick repeated taps replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String message) {
        if (message == null) {
            return;
        }
        if (message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // ----------------------------------------------------------------------

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private PendingTask pendingTask;
    /**
     * True when the playlist comes from the manager rather than straight from resources; it is
     * saved across recreation and decides the restart, stop and refresh paths.
     */
    private boolean playlistExpandable;

    // ----------------------------------------------------------------------
    // Service

    private final Handler handler = new Handler();

    /**
     * -1 until onCreate reads the display's rotation.
     */
    private int displayRotation = -1;

    /**
     * On connection the service comes from the binder's reference, the controls are redrawn, and
     * the blink resumes if this playlist is paused. An empty service is given this playlist; a
     * service already holding the same playlist has its instance adopted. Pending auto-play then
     * runs, here without the stopped check used by refreshPlaylistAdapter, and the mode icons are
     * refreshed.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            refreshPlaybackState();
            
            if (audioService != null) {
                if (isCurrentPlaylistPlaying() && (audioService.getState() == AudioService.State.Paused)) {
                    if (blinkTask != null) {
                        blinkTask.start();
                    }
                }

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();

                    // Sync the list with the service
                    if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // Adopting the service's instance makes the list and the service share
                            // one playlist object, so current track and player state agree.
                            playlist = servicePlaylist;

                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }

                    // Auto-play runs after the sync above, so playTrack hands the service the
                    // playlist it now shares with the list.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        needsAutoPlay = false;
                    } else if (needsAutoPlay) {
                        // Play from the first track
                        playTrack(0);
                        needsAutoPlay = false;
                    }
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag drops here; audioService keeps its old reference and
        // serviceBindRequested stays as it was.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Not called when the service unbinds from the client
            serviceBound = false;
        }
    };

    // ----------------------------------------------------------------------
    // Caching

    private AudioCacheService audioCacheService;

    /**
     * Sets the shared cache file name, passes this activity's own cache file name to
     * mergeAndDelete, then starts CacheSyncTask to bring each track's cache status in line.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFileName("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio602444_cache.dat");

            // Bring the cache state of the tracks in step
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Not called when the service unbinds from the client
            cacheBound = false;
            
            // The pending task is dropped together with the binding.
            pendingTask = null;
        }
    };
    
    // ----------------------------------------------------------------------
    
    // Blinks the current time text
    private BlinkHandler blinkTask = new BlinkHandler(
            new Runnable() {
                // Each run flips the time text between visible and invisible; blinkVisible holds
                // what the next run applies. AudioServiceReceiver starts the blink on pause, and
                // resetBlink stops it and leaves the text visible.
                @Override
                public void run() {
                    // Switch between hidden and visible time text

                    if (currentTimeText != null) {
                        if (blinkVisible) {
                            currentTimeText.setVisibility(View.VISIBLE);
                        } else {
                            currentTimeText.setVisibility(View.INVISIBLE);
                        }

                        blinkVisible = !blinkVisible;
                    }
                }
            }
    );

    /**
     * Needs the time view to have been looked up already; otherwise the blink is not stopped here.
     */
    private void resetBlink() {
        if ((blinkTask != null) && (currentTimeText != null)) {

            blinkTask.stop();

            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private int autoPlayTrackIndex = -1;

    /**
     * Reschedules itself every 1000 ms while the service reports playing, so the loop ends on
     * pause or stop; it also ends once onStop has nulled the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Do not post update if track is not playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks the view up on first use; if the layout has none, the call does nothing.
     */
    private void setTotalTime(String timeString) {

        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    /**
     * statusText is updated even if the view is missing, so saved state and later comparisons
     * still see the latest text.
     */
    private void setTrackTitle(String titleString) {
        statusText = titleString;
        
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(titleString);
        }
    }

    /**
     * Synchronizes the cache state of the items with the current playlist.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

        /**
         * Runs on a background thread and returns whether any cache entry changed. For each track
         * with a cache entry, a protected entry loses protection when caching is not allowed or
         * its file is gone; a DOWNLOADED entry becomes protected if caching is allowed and its
         * file exists, otherwise NONE. With a service bound, queued entries start downloading when
         * auto-download is on, stale PLAYING or STREAMING entries become STOPPED, and the
         * service's current track is marked PLAYING, STREAMING or PAUSED.
         */
        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean updated = false;
            
            if ((playlist == null) || (audioCacheService == null)) {
                // Nothing to synchronize
            } else {
                // Sync the cached items with the current playlist
                boolean allowCaching = CachePrefs.isStorageAvailable();
                boolean allowDownloading = CachePrefs.isAutoDownloadEnabled();

                if (audioService != null) {
                    // If the audio service is playing and the playlist is the service playlist
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem playingItem;
                    // For another playlist, playingItem is AudioItem.empty(); selected is then
                    // irrelevant, since every later use also tests isPlaylistPlaying.
                    if (isPlaylistPlaying) {
                        playingItem = audioService.getCurrentItem();
                    } else {
                        // Playlist not playing
                        playingItem = AudioItem.empty();
                    }

                    int size = playlist.size();
                    for (int i = 0; i < size; i++) {
                        // Checked per item, so onStop's cancel ends the loop early.
                        if (isCancelled()) {
                            break;
                        }

                        // Iterate through all items in the playlist
                        String fileName = null;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            fileName = item.uri;
                        } else {
                            // File name not found for index, skip iteration
                            continue;
                        }
                        boolean selected = item.matches(playingItem);

                        // Check if the item is cached
                        boolean hasItem = audioCacheService.hasCacheItem(fileName);
                        if (hasItem) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                            // Protected entries are only ever unprotected here, either because
                            // caching is not allowed or because their cache file no longer exists.
                            if (cacheItem.isProtected) {
                                // Protection is requested
                                if (!allowCaching) {
                                    audioCacheService.setItemProtected(fileName, false);
                                    updated = true;
                                } else {
                                    // Sync the protected state with file availability
                                    boolean isFileAvailable = ((audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new java.io.File(audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists()));
                                    if (!isFileAvailable) {
                                        audioCacheService.setItemProtected(fileName, false);
                                        updated = true;
                                    }
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Downloaded, but may not be protected
                                if (allowCaching) {
                                    // Sync the protected state with file availability
                                    boolean isFileAvailable = ((audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new java.io.File(audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists()));
                                    if (isFileAvailable) {
                                        audioCacheService.setItemProtected(fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                    }
                                    updated = true;
                                } else {
                                    // Protection not set
                                    audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                    updated = true;
                                }
                            }
                            CacheItem.Status state = cacheItem.status;

                            // Only queued entries start downloads, and only for enabled,
                            // non-stream tracks; every other state only gets the stale-status
                            // correction.
                            if (allowDownloading
                                    && (state == CacheItem.Status.QUEUED)) {
                                // Item queued but not yet downloading
                                if ((item != null) && (item.isDownloadable())) {
                                    if (item.type.isStream()) {
                                        // Live streams cannot be downloaded
                                    } else {
                                        audioCacheService.download(item.uri);
                                    }
                                }
                            } else {
                                // PLAYING or STREAMING entries become STOPPED once their track is
                                // no longer the service's current track on this playlist.
                                if (((state == CacheItem.Status.PLAYING)
                                        || (state == CacheItem.Status.STREAMING))
                                        && ((! isPlaylistPlaying) || (!selected))){
                                    // Set playing and streaming items to stopped if they have
                                    // changed playlist or track positions
                                    audioCacheService.setItemStatus(fileName, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        
                        // The current track's status follows the service: streaming or local
                        // playing, or paused; a stopped service writes nothing.
                        if (isPlaylistPlaying && selected) {
                            // Set playing and streaming track status in the cache
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setItemStatus(fileName, CacheItem.Status.STREAMING);
                                } else {
                                    audioCacheService.setItemStatus(fileName, CacheItem.Status.PLAYING);
                                }
                                updated = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setItemStatus(fileName, CacheItem.Status.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Audio service not running
                    
                    int size = playlist.size();
                    // Without a service only protection and DOWNLOADED states are corrected; no
                    // downloads start and no play status is written.
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Iterate through all items in the playlist
                        String fileName = null;
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            fileName = item.uri;
                        } else {
                            // File name not found for index, skip iteration
                            continue;
                        }

                        // Check if the file has been cached
                        boolean hasItem = audioCacheService.hasCacheItem(fileName);
                        if (hasItem) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(fileName);
                            if (cacheItem.isProtected) {
                                // Only protected items
                                if (!allowCaching) {
                                    audioCacheService.setItemProtected(fileName, false);
                                    updated = true;
                                } else {
                                    // Sync the protected state with file availability
                                    boolean isFileAvailable = ((audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new java.io.File(audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists()));
                                    if (!isFileAvailable) {
                                        audioCacheService.setItemProtected(fileName, false);
                                        updated = true;
                                    }
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                // Downloaded, but may not be protected
                                if (allowCaching) {
                                    // Sync the protected state with file availability
                                    boolean isFileAvailable = ((audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new java.io.File(audioCacheService.getCachePath(cacheItem.fileName))
                                            .exists()));
                                    if (isFileAvailable) {
                                        audioCacheService.setItemProtected(fileName, true);
                                    } else {
                                        audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                    }
                                } else {
                                    audioCacheService.setItemStatus(fileName, CacheItem.Status.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task skips the redraw, and the list refreshes only when some entry
            // changed.
            if (! isCancelled()) {
                // Refresh the track icons if anything changed
                if (updated) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                        if (recyclerAdapter != null) {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Empty body without a call to the base class, so the user leaving the activity triggers
     * nothing here.
     */
    @Override
    protected void onUserLeaveHint() {

    }
}
