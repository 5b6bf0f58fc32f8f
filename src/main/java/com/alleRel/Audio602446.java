/*
 * Runs a playlist screen for audio tracks that controls playback through a bound AudioService and
 * tracks downloads and cached files through a bound AudioCacheService. onCreate either builds the
 * playlist at once from resource arrays or asks Audio602446_PlaylistManager to load or expand a
 * saved JSON copy, and the manager's results come back as local broadcasts to
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so the two methods must stay balanced.
 * Player state reaches the screen through AudioServiceReceiver broadcasts and the one-second
 * progressUpdater loop, which drive the seek bar, times, title, play and pause buttons and the
 * paused blink. Row context menus set a track as ringtone, notification or alarm sound after
 * permission round trips, share it, manage its cache entry, or fetch track details that are shown
 * in managed dialogs.
 */
package com.alleRel;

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
import android.graphics.PorterDuff;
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
 * Serves as the click listener for the control buttons wired in onCreate and as the row click and
 * row context-menu listener for PlaylistAdapter, which receives this activity in
 * refreshPlaylistAdapter.
 */
public class Audio602446 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Set only by onToolbarSwatchReady when a real swatch arrives, and then used as the background
     * of the music controls bar.
     */
    private int toolbarColor;

    /**
     * Holds the last text passed to setTrackTitle. It is saved and restored across recreation, and
     * it is compared with the no_track string to decide whether a service title or a cleared title
     * should replace what is shown.
     */
    private String statusText;

    private AudioService audioService;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True between the cache service connecting and onStop unbinding it; onStart binds the cache
     * service only while this is false.
     */
    private boolean cacheBound;

    private AudioCacheService cacheService;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Created on each cache service connection and cancelled and dropped in onStop, so at most one
     * sync pass belongs to a started activity.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
     * onSaveInstanceState to fill the detail sections and read the scroll offset.
     */
    private View trackInfoView;

    /**
     * Detail dialog contents. applyTrackInfo fills them, onSaveInstanceState and onCreate carry
     * them across recreation, and onPrepareDialog shows each section only when its string is
     * non-empty. trackInfoScrollY is the description scroll offset to restore.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose details are being fetched. Context menu group 6 sets it before showing
     * dialog 3, it is restored from the "GettingTrackInfo" key, and it is cleared when the result
     * arrives, the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingTrackItem;

    /**
     * The running detail fetch, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it; null when no fetch runs.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Stream URI that differsFromLastBadStatusUrl checks against: a stream whose URI equals it
     * skips the metadata fetch and shows empty details at once. Marked volatile, and saved under
     * the "LastBad7Html" key.
     */
    volatile String lastBadStatusUrl;

    /**
     * True when the track arrays need the playlist manager to expand them; only then does the
     * screen load, save and expand the playlist through the manager in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;

    /**
     * When true and no autoPlayIndex is pending, the next service connection or adapter refresh
     * starts track 0. onCreate resets it to false.
     */
    private boolean pendingAutoStart;

    /**
     * Set by onRetainCustomNonConfigurationInstance when the activity is being recreated for a
     * configuration change and cleared again in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, non-null only after onCreateOptionsMenu kept it because
     * needRefreshAction was set; showRefreshAction and hideRefreshAction put a spinner on it.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was requested before the menu existed, so
     * onCreateOptionsMenu can show it once the item is available; it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set whenever the playlist turns
     * out to be expandable.
     */
    private boolean needRefreshAction;

    /**
     * True while the track detail dialog is open; onCreate uses the restored value to pick the
     * playlist load age, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It can be replaced by the service's own instance in
     * onServiceConnected or by the manager's loaded or expanded playlist in
     * PlaylistManagerReceiver, so other code must not keep an older reference.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects, directly or through clearCacheRequest.
     */
    private PendingTask cacheRequest;

    /**
     * seekBar and titleView are set to null in onStop and in playTrack, so the next update looks
     * the views up again instead of writing to a stale reference; the other view fields are looked
     * up lazily on first use.
     */
    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Starts at -1 and is filled from AppInfo.getId in onCreate; it selects the app share text
     * used when a track gives no share text of its own.
     */
    int sourceId = -1;

    /**
     * Carry a set-as-sound request across the storage permission dialog or the system
     * write-settings screen. The code is 1 for ringtone, 2 for notification and 3 for alarm, the
     * index is the playlist row, and -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;

    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so repeated shuffle or repeat taps replace the visible
     * message instead of queueing new ones.
     */
    private Toast toast = null;

    /**
     * Fallback colors kept until applyColorTheme resolves them from the toolbar theme or from the
     * toolbar swatch's content color.
     */
    private int activeColor = -536870913;

    private int inactiveColor = -536870913;

    /**
     * serviceBound is true after the player service connects; serviceBinding is true from a
     * bindService call until onStop. onStart skips binding while either is set, and onStop unbinds
     * if either is set, so one bind call is matched by one unbind call.
     */
    private boolean serviceBound = false;

    private boolean serviceBinding = false;

    /**
     * Feature switches read by onCreateTrackMenu and onContextItemSelected to decide which row
     * menu entries exist and act; shareMenuEnabled controls the toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Visibility that the next blink tick will apply to the current time label.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created with the activity, so it posts to the main thread; track detail results are posted
     * through it before any dialog is touched.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate, or -1 when no default display is available.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It takes
     * priority over pendingAutoStart and is cleared once used, so a later connection does not
     * restart playback.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Takes the service out of the binder's reference; the checks below let audioService
            // be null here.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            // A service already paused on this playlist must show the blinking time label straight
            // away, because no Paused broadcast will arrive for the old state.
            if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.State.Paused)) {

                startTimeBlink();
            }

            // Reconciles the two playlists. If the service has a non-empty playlist that is the
            // same playlist, the activity and adapter adopt the service's instance so both share
            // the current track and state; if the service has none or an empty one, it gets ours.
            // A different non-empty service playlist is left alone and the screen keeps its own.
            if ((playlist != null) && (audioService != null)) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {

                    // Adopt the service's copy when it plays the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        playlist = servicePlaylist;

                        // Each handover resets the service's retry count and turns off auto
                        // resume, which the other playback paths in this class also do before
                        // starting or changing playback.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {

                    audioService.setPlaylist(playlist);

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // Example: launched with AutoPlayTrack 3, the first connection calls playTrack(3),
                // then clears both autoPlayIndex and pendingAutoStart so a rebind does not start
                // track 3 again.
                if (autoPlayIndex >= 0) {

                    playTrack(autoPlayIndex);

                    autoPlayIndex = -1;
                    pendingAutoStart = false;
                }
                else if (pendingAutoStart) {

                    playTrack(0);

                    pendingAutoStart = false;
                }
            }

            // Runs after the reconciliation so the shuffle and repeat icons match the stored modes
            // even when the playlist instance was swapped.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Order matters: the shared cache file name is set first, then the activity-specific
            // file name is passed to mergeAndDelete, and only then does the sync pass read the
            // cache entries.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFileName("audio_cache.dat");

            cacheService.mergeAndDelete("Audio602446_cache.dat");

            // A fresh task is needed each time because an AsyncTask runs once; the activity
            // reference is set before execute because doInBackground reads it immediately.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602446.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            // A pending cache request is dropped with the connection it belonged to.
            cacheRequest = null;
        }
    };

    // Toggles the current time label to make it blink while paused
    private BlinkHandler timeBlinker = new BlinkHandler(new Runnable()
    {
        // Alternates the label between visible and invisible on each tick; the flag is flipped
        // after it is applied, so starting from false the first tick hides the label and the
        // second shows it again. Tick timing belongs to BlinkHandler.
        @Override
        public final void run()
        {
            if (currentTimeView != null) {

                if (timeBlinkVisible) {

                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {

                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service, then reposts itself one second
     * later only while the service is playing, so the loop ends by itself on pause or stop and
     * updateNowPlayingUi starts it again. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null) {

                if (seekBar != null) {

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {

                        seekBar.setProgress(position);

                        setCurrentTime(TimeFormat.format(position));
                    }
                    else {

                        seekBar.setProgress(position);

                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(Audio602446.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * These static helpers let other classes reset one field of this activity; each returns the
     * value it stored, -1, false, 0 or null.
     */
    static int clearAutoPlayIndex(Audio602446 audio)
    {
        audio.autoPlayIndex = -1;
        return -1;
    }

    static boolean clearPendingAutoStart(Audio602446 audio)
    {
        audio.pendingAutoStart = false;
        return false;
    }

    static PendingTask clearCacheRequest(Audio602446 audio)
    {
        audio.cacheRequest = null;
        return null;
    }

    /**
     * Entry point for detail fetch callbacks; forwards to onTrackInfoReady, which moves the work
     * onto the main thread.
     */
    static void deliverTrackInfo(Audio602446 audio, AudioItem item, ResponseData info)
    {
        audio.onTrackInfoReady(item, info);
    }

    static int clearPendingRequestCode(Audio602446 audio)
    {
        audio.pendingRequestCode = -1;
        return -1;
    }

    static int clearPendingItemIndex(Audio602446 audio)
    {
        audio.pendingItemIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Audio602446 audio)
    {
        audio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio602446 audio)
    {
        audio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio602446 audio)
    {
        audio.trackInfoTask = null;
        return null;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * The names come from a string array resource, so the list of parent screens can change
     * without code changes.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(com.alleRel.R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.alleRel.R.string.Audio602446_activity_title);
    }

    @Override
    protected void setContentView()
    {
        setContentView(com.alleRel.R.layout.audio_main);
    }

    /**
     * Sets up the view, restores saved state, reads the launch intent, then either builds the
     * playlist or asks the manager for it. The services are not bound here; onStart does that, and
     * the auto-play logic waits for whichever comes later, the service or the playlist.
     */
    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.alleRel.R.string.Audio602446_activity_title);

        // ViewStub.NO_ID keeps the inflated root's own id; onToolbarSwatchReady later looks up
        // music_controls and expects a LinearLayout there.
        ViewStub musicControlsStub = (ViewStub) findViewById(com.alleRel.R.id.music_controls);
        if (musicControlsStub != null) {

            musicControlsStub.setLayoutResource(com.alleRel.R.layout.music_controls);
            musicControlsStub.setInflatedId(ViewStub.NO_ID);

            if (musicControlsStub.inflate() == null) {

                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so each is looked up only when its field is null
        // before this activity is made its click listener.
        if (playButton == null) {

            playButton = (ImageButton) findViewById(com.alleRel.R.id.play);
        }

        if (playButton != null) {

            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(com.alleRel.R.id.pause);
        }

        if (pauseButton != null) {

            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(com.alleRel.R.id.prev);
        if (prevButton != null) {

            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(com.alleRel.R.id.next);
        if (nextButton != null) {

            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(com.alleRel.R.id.indicator_shuffle);
        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(com.alleRel.R.id.indicator_repeat);
        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; later code reads its adapter without a null
        // check.
        recyclerView = (RecyclerView) findViewById(com.alleRel.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1) {

            sourceId = AppInfo.getId(this);
        }

        boolean restoringTrackInfo;

        // The dialog flags are restored first because the playlist load below picks its maximum
        // age from them.
        if (state != null) {

            restoringTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;

            lastBadStatusUrl = state.getString("LastBad7Html");

            // A detail fetch that was still running counts as restoring the detail dialog even if
            // the dialog itself was not open yet.
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {

                restoringTrackInfo = true;
            }

            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);

            // A restored title is shown at once so the bar does not flash the empty title before
            // the service connects.
            statusText = state.getString("StatusText");
            if (statusText != null) {

                setTrackTitle(statusText);
            }

            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }
        else {

            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {

            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoStart = false;

        // When the manager is not already busy, expandable track arrays go to the manager as a
        // load request, while plain arrays are turned into a playlist here at once with a fixed
        // id, the stored shuffle and repeat modes and this class name.
        if (!Audio602446_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, com.alleRel.R.array.Audio602446_track_types,
                    com.alleRel.R.array.Audio602446_track_files);

            if (playlistExpandable) {

                needRefreshAction = true;

                // Example: on a normal start the saved JSON may be up to
                // AlarmManager.INTERVAL_DAY, one day, old; when the detail dialog was open or a
                // detail fetch was pending, 0 is passed instead.
                requestPlaylistLoad(!showingTrackInfo && !restoringTrackInfo ? AlarmManager.INTERVAL_DAY : 0L);
            }
            else {

                Playlist.Expander expander = new Playlist.Expander(this);
                expander.playlistId = "Audio602446/playlist_3";

                Playlist.Expander builder = expander.addTracks(this, com.alleRel.R.array.Audio602446_track_files,
                        com.alleRel.R.array.Audio602446_track_titles,
                        com.alleRel.R.array.Audio602446_track_descriptions, com.alleRel.R.array.Audio602446_track_types);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();

                refreshPlaylistAdapter();
            }
        }
        else {

            // When the manager is already working, a fresh start recomputes the expandable flags,
            // while a recreated activity keeps the values restored from the bundle; the spinner is
            // shown only for an expansion.
            if (state == null) {

                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, com.alleRel.R.array.Audio602446_track_types,
                        com.alleRel.R.array.Audio602446_track_files);
            }

            if (Audio602446_PlaylistManager.isExpanding(this)) {

                showRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.alleRel.R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {

            lastRotation = defaultDisplay.getRotation();
        }

        // -1 asks applyColorTheme to take the colors from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Resolves the active color from the argument, or from the toolbar theme's title color when
     * the argument is -1, and derives the inactive color from the theme with the active color as
     * its base. When the theme attribute does not resolve (id 0), the previous active color stays
     * and the inactive color equals it. The play, pause, skip and time controls get the active
     * color; the shuffle and repeat indicators start inactive, and updateShuffleIcon and
     * updateRepeatIcon recolor them by mode.
     */
    private void applyColorTheme(int color)
    {
        // -1 means: take the color from the toolbar theme
        if (color == -1) {

            int themeId = ThemeAttrs.resolveThemeAttribute(this, com.alleRel.R.attr.toolbar_theme);
            if (themeId != 0) {

                activeColor = ThemeAttrs.getTitleTextColor(ThemeAttrs.obtainStyledTheme(this, themeId));
            }
        }
        else {

            activeColor = color;
        }

        inactiveColor = activeColor;

        int themeId = ThemeAttrs.resolveThemeAttribute(this, com.alleRel.R.attr.toolbar_theme);
        if (themeId != 0) {

            inactiveColor = ThemeAttrs.getUnselectedColor(ThemeAttrs.obtainStyledTheme(this, themeId), activeColor);
        }

        ImageView playView = (ImageView) findViewById(com.alleRel.R.id.play);
        if (playView != null) {

            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(com.alleRel.R.id.pause);
        if (pauseView != null) {

            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(com.alleRel.R.id.track_title);
        if (trackTitleView != null) {

            trackTitleView.setTextColor(activeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(com.alleRel.R.id.time_current);
        if (timeCurrentView != null) {

            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevView = (ImageView) findViewById(com.alleRel.R.id.prev);
        if (prevView != null) {

            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) findViewById(com.alleRel.R.id.next);
        if (nextView != null) {

            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(com.alleRel.R.id.indicator_shuffle);
        if (shuffleView != null) {

            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(com.alleRel.R.id.indicator_repeat);
        if (repeatView != null) {

            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(com.alleRel.R.id.time_total);
        if (timeTotalView != null) {

            timeTotalView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch of -1 means none, so the bar keeps its background; the content color is always
     * passed on, and a content color of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatch, int contentColor)
    {
        if (toolbarSwatch != -1) {

            toolbarColor = toolbarSwatch;

            LinearLayout controls = (LinearLayout) findViewById(com.alleRel.R.id.music_controls);
            if (controls != null) {

                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(contentColor);
    }

    /**
     * Builds the lowercase "audio_event" prefix.
     */
    private static String getEventPrefix()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the player service with the START action and player type 0 unless a bind is already
     * done or pending, binds the cache service, and registers each local receiver only while its
     * field is null. Those null fields are what onStop relies on to know what to undo.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {

            serviceBinding = true;

            Intent intent = new Intent("com.alleRel.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {

            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filter = new IntentFilter("com.alleRel.broadcast.STATE_CHANGED");
            filter.addAction("com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.alleRel.broadcast.POSITION_CHANGED");
            filter.addAction("com.alleRel.broadcast.TRACK_CHANGED");
            filter.addAction("com.alleRel.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {

                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.alleRel.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.alleRel.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {

                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.alleRel.Audio602446.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {

                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state straight away; onServiceConnected refreshes it once the service is
        // available.
        updateNowPlayingUi();
    }

    /**
     * Only expandable playlists react: EXPANDED status starts a new expansion and skips the load,
     * SAVED reloads the saved JSON with a one-day maximum age, and any other status does nothing
     * here.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {

            AdHelper.refreshAds();

            PlaylistStatus status = Audio602446_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {

                requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the list position and player state on every pause, so restoreScrollPosition finds a
     * recent index whenever the adapter is refreshed later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(com.alleRel.R.id.contentAdLayout));
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the sync pass, unbinds both services, unregisters the receivers, and drops cached views so
     * the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio602446_PlaylistManager.isSavingOrExpanding(this)) {

            savePlaylist();
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {

            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Cancels a running detail fetch before the activity goes away and drops the service reference
     * kept after disconnection.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null) {

            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the same keys that onCreate reads back, including the misleadingly named
     * "LastBad7Html" key that holds lastBadStatusUrl.
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingTrackItem != null) {

            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        state.putString("LastBad7Html", lastBadStatusUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken only while the detail dialog is visible; otherwise the key is
        // not written and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {

            View scrollView = trackInfoView.findViewById(com.alleRel.R.id.scrollview);
            if (scrollView != null) {

                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    /**
     * Hands the manager an empty playlist shell with the same id and modes through
     * setCurrentPlaylist, then starts the EXPAND action with the four track array resource ids and
     * the JSON file name. SAVE_AFTER_EXPANDING is true, which is why the EXPANDED branch of
     * PlaylistManagerReceiver does not save again. The spinner stays up until EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alleRel.Audio602446.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602446_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.playlistId = "Audio602446/playlist_3";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio602446_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.alleRel.PlaylistManager.extra.FILES_RES_ID", com.alleRel.R.array.Audio602446_track_files);
        intent.putExtra("com.alleRel.PlaylistManager.extra.TITLES_RES_ID", com.alleRel.R.array.Audio602446_track_titles);
        intent.putExtra("com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.alleRel.R.array.Audio602446_track_descriptions);
        intent.putExtra("com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.alleRel.R.array.Audio602446_track_types);
        intent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", "Audio602446_playlist.json");
        intent.putExtra("com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the saved
     * scroll index. Auto play runs only when both the playlist and the service exist; otherwise
     * the flags stay set for onServiceConnected. It starts playback only if the service is
     * stopped, or paused on another playlist, so a running track or a pause on this playlist is
     * left alone.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null) {

            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.alleRel.R.layout.audio_list_row_audio602446));
        }
        else {

            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {

                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if ((playlist != null) && (audioService != null)) {

            if (autoPlayIndex >= 0) {

                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {

                    playTrack(autoPlayIndex);
                }

                // The index is used up even when playback was not started, so it never starts a
                // later track unexpectedly.
                autoPlayIndex = -1;
            }
            else {

                if (!pendingAutoStart) {

                    return;
                }

                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {

                    playTrack(0);
                }
            }

            pendingAutoStart = false;
        }
    }

    @Override
    public final void onTrackSelected(int position)
    {
        // A negative position, such as RecyclerView's -1 for no position, is ignored.
        if (position < 0) {

            return;
        }

        playTrack(position);

        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor even without a service, but asks the service to play only when the
     * adapter has an item at the position. startService keeps the service running beyond the
     * binding; when it is not bound yet, the same intent is bound and onServiceConnected refreshes
     * the screen instead of this method.
     */
    private void playTrack(int position)
    {
        if (playlist != null) {

            playlist.setCurrentTrack(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (((adapter != null) ? adapter.getItem(position) : null) != null && (audioService != null)) {

            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.alleRel.extra.TRACK_INDEX", position);

            startService(audioIntent);

            // Forces setTrackTitle to look the title view up again on its next call.
            titleView = null;

            if (!serviceBound) {

                serviceBinding = true;
                bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updateNowPlayingUi();
        }
    }

    /**
     * Shuffle and repeat modes live in this named file shared by the audio screens, while the list
     * position uses getPreferences, which is private to this activity.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.alleRel.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores its enum name
     * under REPEAT_MODE with a synchronous commit, and shows the toast only for non-empty text;
     * menu selections pass null so they change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastText)
    {
        if (audioService != null) {

            audioService.setRepeatMode(repeat);
        }

        if (playlist != null) {

            playlist.repeatMode = repeat;
        }

        updateRepeatIcon(repeat);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {

            showToast(toastText);
        }
    }

    /**
     * Reshuffles our playlist when shuffle is turned on, and reshuffles the service's playlist
     * only when it is a different instance, so a shared instance is not shuffled twice. The mode
     * name is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String toastText)
    {
        if (playlist != null) {

            playlist.shuffleMode = shuffle;

            if (shuffle == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist nowPlaying;

        if (audioService != null) {

            nowPlaying = audioService.getPlaylist();
        }
        else {

            nowPlaying = null;
        }

        if (nowPlaying != null) {

            nowPlaying.shuffleMode = shuffle;

            // Keep the service's shuffle order when it already matches ours
            if ((shuffle == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !nowPlaying.isSameInstance(playlist) : true)) {

                nowPlaying.shuffle();
            }
        }

        updateShuffleIcon(shuffle);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {

            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString("PLAYLIST_MODE", shuffle.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {

            showToast(toastText);
        }
    }

    /**
     * loadRepeatMode returns the stored mode, or OFF when none is stored, whenever preferences
     * exist, so the playlist, service and OFF fallbacks run only if getPrefs returns null. An
     * unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeat = loadRepeatMode();

        if (repeat == null) {

            if (playlist != null) {

                repeat = playlist.repeatMode;
            }
            else if (audioService != null) {

                repeat = audioService.getRepeatMode();
            }
            else {

                repeat = Playlist.RepeatMode.OFF;
            }
        }

        return repeat;
    }

    /**
     * Same lookup as getRepeatMode: the playlist, service and SEQUENTIAL fallbacks run only when
     * getPrefs returns null, since loadShuffleMode otherwise returns the stored mode or
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffle = loadShuffleMode();

        if (shuffle == null) {

            if (playlist != null) {

                shuffle = playlist.shuffleMode;
            }
            else if (audioService != null) {

                shuffle = audioService.getShuffleMode();
            }
            else {

                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffle;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        SharedPreferences prefs = getPrefs();

        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        SharedPreferences prefs = getPrefs();

        return (prefs != null)
                ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the index saved by saveListState, or to 0 when none was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {

                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, as when the list is empty or no row fits completely,
     * becomes 0. The playlist's player state and current track are stored beside it when a
     * playlist exists.
     */
    private void saveListState()
    {
        if (layoutManager != null) {

            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {

                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {

                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {

                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentTrack());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The share item is either forced onto the toolbar with its icon or removed. The refresh item
     * is kept only when needRefreshAction is set, and a spinner requested before the menu existed
     * is shown now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.alleRel.R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {

            MenuItem shareItem = menu.findItem(com.alleRel.R.id.share);
            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.alleRel.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {

            menu.removeItem(com.alleRel.R.id.share);
        }

        if (needRefreshAction) {

            refreshMenuItem = menu.findItem(com.alleRel.R.id.refresh);

            if (startProgressWhenReady) {

                showRefreshAction();
            }
        }
        else {

            refreshMenuItem = null;
            menu.removeItem(com.alleRel.R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Ticks the submenu entries that match the current modes; any repeat mode other than ONE_TRACK
     * or ALL_TRACKS ticks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(com.alleRel.R.id.shuffle_mode);
        if (shuffleItem != null) {

            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {

                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? com.alleRel.R.id.shuffle_mode_off
                        : com.alleRel.R.id.shuffle_mode_on);

                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(com.alleRel.R.id.repeat_mode);
        if (repeatItem != null) {

            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {

                Playlist.RepeatMode repeat = getRepeatMode();

                int checkedId = com.alleRel.R.id.repeat_mode_off;

                switch (repeat) {

                    case ONE_TRACK:
                        checkedId = com.alleRel.R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = com.alleRel.R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {

                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar actions; repeat changes need a playlist and otherwise fall through to
     * the superclass, and the shuffle entries change the mode but still report false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        switch (item.getItemId()) {

            case com.alleRel.R.id.goto_current_track:
                Toast.makeText(this, com.alleRel.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case com.alleRel.R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case com.alleRel.R.id.repeat_mode_all:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.alleRel.R.id.repeat_mode_off:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case com.alleRel.R.id.repeat_mode_single:
                if (playlist != null) {

                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // Share text prefers the service: the listening_to string around the now-playing text,
            // unless that is the no_track string, followed by a space and the current item's URI
            // when it is shareable. Without a service track it uses the playlist's current item,
            // and with nothing at all it uses the app share text for sourceId.
            case com.alleRel.R.id.share:
            {
                String shareText = "";

                if ((audioService != null) && audioService.hasTrack()) {

                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) && !nowPlaying.equals(getString(com.alleRel.R.string.no_track))) {

                        shareText = getString(com.alleRel.R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri()) {

                        if (shareText.length() > 0) {

                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentTrack() != -1)) {

                    shareText = buildShareText(playlist.getCurrentItem());
                }

                String text = (shareText.length() == 0)
                        ? getString(com.alleRel.R.string.listening_to, AppInfo.getShareText(this, sourceId)) : shareText;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;
            }

            case com.alleRel.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case com.alleRel.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case com.alleRel.R.id.stop:
                if (audioService != null) {

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the service's playlist is the same playlist as the one on screen; most
     * controls and broadcasts act only in that case.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The menu item id is the row position, which onContextItemSelected reads back; the group id
     * picks the action: 6 details, 1 ringtone, 2 notification, 3 alarm, 4 share. The ringtone
     * entry appears only on devices with a phone radio.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position)
    {
        if ((playlist != null) && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);

            if (item != null) {

                menu.setHeaderTitle(item.title);

                menu.add(6, position, Menu.NONE, com.alleRel.R.string.audio_context_menu_track_info);
            }
            else {

                menu.setHeaderTitle(com.alleRel.R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && canSetRingtone()) {

                menu.add(1, position, Menu.NONE, com.alleRel.R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {

                menu.add(2, position, Menu.NONE, com.alleRel.R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {

                menu.add(3, position, Menu.NONE, com.alleRel.R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {

                menu.add(4, position, Menu.NONE, com.alleRel.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row from the item id and dispatches on the group id; an id of -1 and unknown
     * groups go to the superclass, and every handled group returns true even when its conditions
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();

        if (position == -1) {

            return super.onContextItemSelected(menuItem);
        }

        switch (menuItem.getGroupId()) {

            case 6:
            {
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);

                    if (item != null) {

                        // The item is stored before showDialog(3) because onPrepareDialog reads
                        // pendingTrackItem to start the fetch.
                        pendingTrackItem = item;

                        showDialog(3);
                    }
                }
            }
            break;

            // Groups 1 to 3 need permission to write system settings: with it the set-as flow
            // starts at once, without it the user is sent to the system screen and
            // onActivityResult resumes the flow.
            case 1:
            {
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {

                        startSetAsFlow(1, position);
                        break;
                    }

                    requestWriteSettingsThenSet(1, position);
                }
            }
            break;

            case 2:
            {
                if (notificationEnabled) {

                    if (canWriteSettings()) {

                        startSetAsFlow(2, position);
                        break;
                    }

                    requestWriteSettingsThenSet(2, position);
                }
            }
            break;

            case 3:
            {
                if (alarmEnabled) {

                    if (canWriteSettings()) {

                        startSetAsFlow(3, position);
                        break;
                    }

                    requestWriteSettingsThenSet(3, position);
                }
            }
            break;

            case 4:
            {
                if (shareEnabled) {

                    Intent intent = null;

                    if (playlist != null) {

                        AudioItem item = playlist.getItem(position);
                        if (item != null) {

                            String shareText = buildShareText(item);

                            String text = (shareText.length() == 0)
                                    ? getString(com.alleRel.R.string.listening_to, AppInfo.getShareText(this, sourceId))
                                    : shareText;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {

                            Toast.makeText(this, com.alleRel.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {

                        Toast.makeText(this, com.alleRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {

                        startActivity(intent);
                    }
                }
            }
            break;

            // Downloads a non-stream track and plays it when done. Separate request codes from
            // RequestCodeGenerator keep the play and playlist-load PendingIntents from matching
            // earlier ones, since extras do not count when Android compares PendingIntents. The
            // play intent also carries the playlist id, manager prefix, title and a PendingIntent
            // that reloads the saved JSON.
            case 11:
            {
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);

                    if ((item != null) && item.isDownloadable() && !item.type.isStream()) {

                        int uniqueId = RequestCodeGenerator.next();

                        Playlist itemPlaylist = playlist;

                        String itemTitle = item.title;

                        Intent playIntent = new Intent("com.alleRel.audio.action.PLAY", null, this,
                                AudioService.class);

                        playIntent.putExtra("com.alleRel.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                        if (itemPlaylist != null) {

                            playIntent.putExtra("com.alleRel.extra.PLAYLIST_ID", itemPlaylist.id);
                        }

                        playIntent.putExtra("com.alleRel.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio602446_PlaylistManager.getActionPrefix());

                        if ((itemTitle != null) && !itemTitle.isEmpty()) {

                            playIntent.putExtra("com.alleRel.extra.TITLE", itemTitle);
                        }

                        Intent playlistLoadIntent = Audio602446_PlaylistManager.createLoadIntent(this,
                                "Audio602446_playlist.json");
                        playIntent.putExtra("com.alleRel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), playlistLoadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, uniqueId, playIntent, 0);
                        if (autoplayIntent != null) {

                            // A bound cache service takes the request directly; otherwise the same
                            // download is sent to AudioCacheService as a DOWNLOAD intent with the
                            // autoplay extras.
                            if (cacheService != null) {

                                cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            }
                            else {

                                Intent downloadIntent = new Intent("com.alleRel.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.alleRel.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.alleRel.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.alleRel.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(downloadIntent);
                            }

                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        }
                        else {

                            Toast.makeText(this, com.alleRel.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

            // Plain download of a non-stream track, with autoplay off when it goes through an
            // intent.
            case 12:
            {
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);

                    if ((item != null) && item.isDownloadable() && !item.type.isStream()) {

                        if (cacheService != null) {

                            cacheService.download(item.uri);
                        }
                        else {

                            Intent downloadIntent = new Intent("com.alleRel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.alleRel.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.alleRel.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
            }
            break;

            case 13:
            {
                if ((playlist != null) && (cacheService != null)) {

                    AudioItem item = playlist.getItem(position);

                    if (item != null) {

                        cacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                playTrack(position);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
            break;

            // Pause and stop act only when the service is on this playlist and the row is its
            // current track, so a menu on another row does nothing.
            case 16:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

            case 17:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {

                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

            // Resets the track's saved position to 0: the playing track is also seeked to 0, and
            // the cache service's stored position is cleared when it is bound. The list is redrawn
            // only when something changed.
            case 18:
            {
                if ((audioService != null) && (playlist != null)) {

                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {

                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {

                            cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (cacheService != null) {

                        cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);

                        changed = true;
                    }

                    if (changed) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            // Removes the track's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
                if (playlist != null) {

                    AudioItem item = playlist.getItem(position);

                    if (item != null) {

                        if (cacheService != null) {

                            cacheService.deleteFromCache(item.uri);
                        }
                        else {

                            Intent deleteIntent = new Intent("com.alleRel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.alleRel.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Stores the request first because the permission paths finish asynchronously. Without storage
     * permission it shows a rationale dialog when Android asks for one, otherwise it requests the
     * permission with the same code, so onRequestPermissionsResult maps 1, 2 and 3 back to the
     * sound type. With permission it sets the sound and clears the request.
     */
    private void startSetAsFlow(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {

                showPermissionDialog(getString(com.alleRel.R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio602446.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                return;

                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });

                return;
            }

            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        switch (requestCode) {

            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The positive and negative buttons share one click listener, which tells them apart by
     * BUTTON_POSITIVE; dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Uses the row saved in pendingItemIndex since the permission callback only returns the code;
     * a denied or empty result sets nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Saves the request and, on confirmation, opens the system write-settings screen for the
     * package named in the URI with request code 50, which onActivityResult checks for.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        showPermissionDialog(getString(com.alleRel.R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.alleRel"));

                        startActivityForResult(intent, 50);
                        return;
                    }

                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * Before Android 6.0 (API 23) apps need no runtime grant to write system settings, so the
     * check passes.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Clears the fetch state at once and does the dialog work on the main thread: the progress
     * dialog is removed so it is rebuilt next time, the detail fields are filled, the scroll
     * starts at the top, and dialog 2 is shown and filled by onPrepareDialog.
     */
    private void onTrackInfoReady(final AudioItem item, final ResponseData info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {

            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(3);

                    applyTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    differsFromLastBadStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * A null URI never counts as different, so such a stream gets empty details instead of a
     * fetch.
     */
    private boolean differsFromLastBadStatusUrl(String uri)
    {
        return (uri != null) && !uri.equals(lastBadStatusUrl);
    }

    /**
     * Dialog 2 keeps its inflated view in trackInfoView so it can be refilled on each showing;
     * both OK and cancel clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog
     * whose cancel stops the fetch and removes the dialog so it is rebuilt for the next request.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;

        switch (id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.alleRel.R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(com.alleRel.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null) {

                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For dialog 2, each detail section with its heading and rule is shown only when its text is
     * non-empty, and the title falls back to the track_has_no_title string.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (showingTrackInfo && (trackInfoView != null)) {

                TextView titleText = (TextView) trackInfoView.findViewById(com.alleRel.R.id.title_text);
                if (titleText != null) {

                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {

                        titleText.setText(trackInfoTitle);
                    }
                    else {

                        titleText.setText(getString(com.alleRel.R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(com.alleRel.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.alleRel.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.alleRel.R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {

                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {

                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(com.alleRel.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.alleRel.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.alleRel.R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {

                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {

                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(com.alleRel.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.alleRel.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.alleRel.R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {

                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {

                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(com.alleRel.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.alleRel.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.alleRel.R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {

                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {

                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(com.alleRel.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.alleRel.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.alleRel.R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {

                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.alleRel.R.id.scrollview);
                        if (scrollView != null) {

                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }

                        return;
                    }
                }
                else {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {

                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            }
        }
        else if (id == 3) {

            AudioItem item = pendingTrackItem;

            if (item != null) {

                if (item.type.isStream()) {

                    if (differsFromLastBadStatusUrl(item.uri)) {

                        pendingTrackItem = item;

                        Audio602446MetadataCallback listener = new Audio602446MetadataCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});
                        return;
                    }

                    onTrackInfoReady(item, ResponseData.empty());
                    return;
                }

                pendingTrackItem = item;

                Audio602446TrackInfoCallback listener = new Audio602446TrackInfoCallback(this, item);

                if (item.isAsset()) {

                    AssetDescriptorLoadTask task = new AssetDescriptorLoadTask(listener);
                    trackInfoTask = task;

                    try {

                        String uri = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the URI as given.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + uri : uri;

                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {

                        e.printStackTrace();

                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {

                            handler.post(new Audio602446EmptyTrackInfoRunnable(this, item));
                        }

                        return;
                    }
                }

                LocalInfoTask task = new LocalInfoTask(listener);
                trackInfoTask = task;

                task.execute(new String[]{item.uri});
                return;
            }

            // No pending item, as when the dialog is brought back without its track, posts the
            // error runnable.
            if (handler != null) {

                handler.post(new Audio602446TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Request 50 is the write-settings screen; if the grant was given and both pending values are
     * set, the set-as flow restarts and still checks storage permission; otherwise the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {

            if (canWriteSettings()) {

                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {

                    startSetAsFlow(pendingRequestCode, pendingItemIndex);
                }
            }
            else {

                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Devices reporting PHONE_TYPE_NONE have no phone radio and cannot use a ringtone; a missing
     * TelephonyManager is treated as able to.
     */
    private boolean canSetRingtone()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a stream, and a ringtone request has a phone radio; each failure shows its own
     * toast. SetRingtoneService gets the item, playlist folder and type, and reports back to
     * SetRingtoneReceiver.
     */
    private void setAsSound(int index, int ringtoneType)
    {
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item;

                if (playlist.isValidIndex(index)) {

                    item = playlist.getItem(index);
                }
                else {

                    item = null;
                }

                if (item != null) {

                    if (item.type.isStream()) {

                        Toast.makeText(this, getString(com.alleRel.R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!canSetRingtone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {

                        Toast.makeText(this, com.alleRel.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alleRel.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.alleRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.alleRel.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                    startService(intent);
                    return;
                }

                Toast.makeText(this, com.alleRel.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, com.alleRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(com.alleRel.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this class have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                return getString(com.alleRel.R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(com.alleRel.R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(com.alleRel.R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String buildShareText(AudioItem item)
    {
        String shareText = "";

        if (item != null) {

            String title = item.title;

            if ((title != null) && (title.length() > 0)) {

                String artist = item.author;
                String album = item.composer;
                String year = item.copyright;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Append "(artist, album, year)" with whichever parts are present
                if (hasArtist || hasAlbum || hasYear) {

                    String text = title + " (";

                    if (hasArtist) {

                        String withArtist = text + artist;

                        text = hasAlbum ? withArtist + ", " + album : withArtist;

                        if (hasYear) {

                            text = text + ", " + year;
                        }
                    }
                    else if (hasAlbum) {

                        text = text + album;

                        if (hasYear) {

                            text = text + ", " + year;
                        }
                    }
                    else if (hasYear) {

                        text = text + year;
                    }

                    title = text + ")";
                }

                shareText = item.hasShareableUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {

                String uri = item.uri;

                if ((uri != null) && (uri.length() > 0)) {

                    shareText = item.uri;
                }
            }
        }

        return (shareText.length() > 0) ? getString(com.alleRel.R.string.listening_to, shareText) : "";
    }

    @Override
    public void onClick(View view)
    {
        if (view == null) {

            return;
        }

        int id = view.getId();

        if (id == com.alleRel.R.id.play) {

            // Play restarts the service on this playlist at its current track, or track 0 without
            // a playlist, with player type 0.
            if (audioService != null) {

                audioService.setPlaylist(playlist);

                audioService.retryCount = 0;

                Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                audioIntent.putExtra("com.alleRel.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentTrack() : 0);
                audioIntent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                startService(audioIntent);

                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == com.alleRel.R.id.pause) {

            if (audioService != null) {

                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.alleRel.R.id.stop) {

            if (audioService != null) {

                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == com.alleRel.R.id.prev) {

            // Previous and next go to the service when it plays this playlist; otherwise they only
            // move the local cursor and redraw the rows to mark the new selection.
            if (isPlaylistActive()) {

                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(this, com.alleRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.alleRel.R.id.next) {

            if (isPlaylistActive()) {

                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {

                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
            else {

                Toast.makeText(this, com.alleRel.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == com.alleRel.R.id.indicator_shuffle) {

            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(com.alleRel.R.string.audio_shuffle_is_on));
            }
            else {

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(com.alleRel.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == com.alleRel.R.id.indicator_repeat) {

            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeat = getRepeatMode();

            switch (repeat) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.alleRel.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.alleRel.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.alleRel.R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Puts a progress view on the refresh item; if the menu does not exist yet, the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, com.alleRel.R.layout.refresh_progress);

            startProgressWhenReady = false;
            return;
        }

        // The menu hasn't been created yet
        startProgressWhenReady = true;
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        startProgressWhenReady = false;
    }

    /**
     * Looks up the seek bar each time and does nothing when it is absent. With the service on this
     * playlist it shows duration, position, title and buttons, starts the progress loop while
     * playing, and lets user drags seek; otherwise it shows the idle state, stops the blink and
     * redraws the rows.
     */
    private void updateNowPlayingUi()
    {
        seekBar = (SeekBar) findViewById(com.alleRel.R.id.seekbar);

        if (seekBar != null) {

            if ((audioService != null) && isPlaylistActive()) {

                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {

                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no real title is shown yet,
                    // so a title set by a broadcast is not overwritten.
                    if ((titleView == null) || (statusText == null) || statusText.equals(getString(com.alleRel.R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int currentPos = audioService.getCurrentPosition();

                    if (currentPos != -1) {

                        seekBar.setProgress(currentPos);

                        setCurrentTime(TimeFormat.format(currentPos));
                    }
                    else {

                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }

                    int total = audioService.getDuration();

                    if (total != -1) {

                        setTotalTime(TimeFormat.format(total));
                    }
                    else {

                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {

                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {

                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only while the service is still on this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && (audioService != null)) {

                            if (isPlaylistActive()) {

                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");

            setTrackTitle(getString(com.alleRel.R.string.no_track));

            stopTimeBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {

                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The manager decides whether the saved JSON is recent enough using the given maximum age in
     * milliseconds.
     */
    private void requestPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.alleRel.Audio602446.PlaylistManager.action.LOAD", null, this,
                Audio602446_PlaylistManager.class);

        intent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", "Audio602446_playlist.json");
        intent.putExtra("com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        startService(intent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent, since
     * the intent carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.alleRel.Audio602446.PlaylistManager.action.SAVE", null, this,
                Audio602446_PlaylistManager.class);

        intent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", "Audio602446_playlist.json");

        Audio602446_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause only while playing this
     * playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingPlaylist = isPlaying && isPlaylistActive();

        if (playButton == null) {

            playButton = (ImageButton) findViewById(com.alleRel.R.id.play);
        }

        if (playButton != null) {

            if (isPlayingPlaylist) {

                playButton.setVisibility(View.GONE);
            }
            else {

                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {

            pauseButton = (ImageButton) findViewById(com.alleRel.R.id.pause);
        }

        if (pauseButton != null) {

            if (isPlayingPlaylist) {

                pauseButton.setVisibility(View.VISIBLE);
                return;
            }

            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only recolors it active; the other modes reset the
     * shuffle drawable and the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffle)
    {
        ImageButton shuffleButton = (ImageButton) findViewById(com.alleRel.R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (shuffle) {

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.alleRel.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.alleRel.R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; for ALL_TRACKS the second setColorFilter call
     * replaces the first, so the active color is what shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat)
    {
        ImageView repeatButton = (ImageView) findViewById(com.alleRel.R.id.indicator_repeat);

        if (repeatButton != null) {

            switch (repeat) {

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.alleRel.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.alleRel.R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.alleRel.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeAttrs.getColor(this, com.alleRel.R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    return;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(com.alleRel.R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showToast(String toastText)
    {
        if ((toastText != null) && (toastText.length() > 0)) {

            if (toast == null) {

                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {

                toast.setText(toastText);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null) {

            totalTimeView = (TextView) findViewById(com.alleRel.R.id.time_total);
        }

        if (totalTimeView != null) {

            totalTimeView.setText(text);
        }
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null) {

            currentTimeView = (TextView) findViewById(com.alleRel.R.id.time_current);
        }

        if (currentTimeView != null) {

            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is recorded even when the title view cannot be found, so a later save still keeps
     * the latest title.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null) {

            titleView = (TextView) findViewById(com.alleRel.R.id.track_title);
        }

        if (titleView != null) {

            titleView.setText(text);
        }
    }

    /**
     * The blink is stopped only when the label exists, and the label is left visible rather than
     * in whichever blink state it was.
     */
    private void stopTimeBlink()
    {
        if ((timeBlinker != null) && (currentTimeView != null)) {

            timeBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * cache path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Real stream metadata, compared by reference with ResponseData.empty(), adds the song title
     * after a blank line and builds a status block: online when status is non-zero, then current,
     * peak and maximum listeners and bitrate, one per line. Otherwise only the item title is used.
     * Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void applyTrackInfo(AudioItem item, ResponseData info)
    {
        if ((info != null) && (info != ResponseData.empty())) {

            String separator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {

                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            }
            else {

                trackInfoTitle = item.title;
            }

            trackInfoShoutcast = new StringBuilder()
                    .append(getString((info.status != 0) ? com.alleRel.R.string.metadata_status_online
                            : com.alleRel.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.alleRel.R.string.metadata_current_listeners, info.currentListeners,
                            info.uniqueListeners)).append(separator)
                    .append(getString(com.alleRel.R.string.metadata_peak_listeners, info.peakListeners))
                    .append(separator)
                    .append(getString(com.alleRel.R.string.metadata_max_listeners, info.maxListeners))
                    .append(separator)
                    .append(getString(com.alleRel.R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {

            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void resetProgress()
    {
        if (seekBar == null) {

            seekBar = (SeekBar) findViewById(com.alleRel.R.id.seekbar);
        }

        if (seekBar != null) {

            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startTimeBlink()
    {
        if (timeBlinker != null) {

            timeBlinker.start();
        }
    }

    /**
     * When the service's playlist is the same playlist but not equal to the activity's, the new
     * playlist takes over the service's current track. If the service's index does not point at
     * the item actually playing, that item is looked up by equality and then by URI; example: the
     * playing item moved to row 5, so indexOf returns 5. The player state is copied and the
     * service gets the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null)) {

            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.checkState();

                if (!servicePlaylist.isEqualTo(playlist)) {

                    // A different playlist in the service is left in place and the method returns
                    // without handing the new one over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {

                        return;
                    }

                    // Carry over the position of the track the service is playing
                    int index = servicePlaylist.getCurrentTrack();

                    if ((index == -1) || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {

                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentTrack(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);

            audioService.retryCount = 0;
        }
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Static forwarders that let other classes in the package reach this activity's private
     * helpers.
     */
    static boolean hasCachedFile(Audio602446 audio, String fileName)
    {
        return audio.isCachedFileAvailable(fileName);
    }

    static void applyTrackInfoOf(Audio602446 audio, AudioItem item, ResponseData info)
    {
        audio.applyTrackInfo(item, info);
    }

    static String formatTime(int millis)
    {
        return TimeFormat.format(millis);
    }

    static void resetProgressOf(Audio602446 audio)
    {
        audio.resetProgress();
    }

    static void startTimeBlinkOf(Audio602446 audio)
    {
        audio.startTimeBlink();
    }

    static void syncServicePlaylistOf(Audio602446 audio, Playlist playlist)
    {
        audio.syncServicePlaylist(playlist);
    }

    static void updateModeIconsOf(Audio602446 audio)
    {
        audio.updateModeIcons();
    }

    /**
     * Fixed flags: the first and third return true, the second and fourth false.
     */
    static boolean access$7200()
    {
        return true;
    }

    static boolean access$7300()
    {
        return false;
    }

    static boolean access$7400()
    {
        return true;
    }

    static boolean access$7500()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
        // Don't start background services or show a notification when the user leaves
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions and unregistered
     * in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.alleRel.SetRingtoneService.RINGTONE_SET".equals(action)) {

                "com.alleRel.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies playlist manager results. serviceUsesPlaylist is decided before the playlist is
     * replaced: false without a service or when its playlist is a different one, true when it has
     * none. LOADED and EXPANDED both adopt the new playlist with the stored modes, sync the
     * service and refresh the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean serviceUsesPlaylist = true;

            if ("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {

                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602446_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    // A loaded playlist is saved again with the modes just applied; the EXPANDED
                    // branch skips this because the expansion was started with
                    // save-after-expanding.
                    savePlaylist();

                    if (serviceUsesPlaylist) {

                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }

                    updateNowPlayingUi();

                    if ((audioService != null) && isPlaylistActive() && (audioService.getState() == AudioService.State.Paused)) {

                        startTimeBlink();
                    }
                }

                return;
            }

            // When nothing could be loaded, the playlist is built again through the manager.
            if ("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();
                return;
            }

            if ("com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {

                    serviceUsesPlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602446_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {

                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateModeIcons();

                    if (serviceUsesPlaylist) {

                        audioService.setPlaylist(playlist);

                        audioService.retryCount = 0;
                    }
                }

                hideRefreshAction();
                return;
            }

            // Only ERROR broadcasts carry a status to act on, and an unknown status name makes
            // valueOf throw. Only an expansion error hides the spinner; saving and loading errors
            // change nothing here.
            if (!"com.alleRel.Audio602446.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.alleRel.Audio602446.PlaylistManager.broadcast.ERROR".equals(action)) {

                String errorText = intent.getStringExtra("com.alleRel.PlaylistManager.extra.STATUS");

                if (errorText != null) {

                    PlaylistStatus status = PlaylistStatus.valueOf(errorText);

                    switch (status) {

                        case ERROR_SAVING:
                            return;

                        case ERROR_LOADING:
                            return;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles player broadcasts only while the service plays this playlist. State changes update
     * the buttons, title, blink and progress, and the rows are redrawn after each one. Position
     * updates move the seek bar, text updates set the title, and errors show their message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignore the service while it plays another playlist
            if (!isPlaylistActive()) {

                return;
            }

            if ("com.alleRel.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.alleRel.extra.STATE");

                intent.getIntExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                // The state arrives as an enum name; a null or unknown name makes valueOf throw.
                switch (AudioService.State.valueOf(stateText)) {

                    // Preparing already shows the pause button so the control does not flicker
                    // while the track loads.
                    case Preparing:
                        if (audioService != null) {

                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopTimeBlink();

                        if (seekBar != null) {

                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // A stopped player clears the title to empty unless it already shows the
                        // no_track string.
                        if ((statusText != null) && !statusText.equals(getString(com.alleRel.R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    // Playing runs the full refresh, which restarts the one-second progress loop.
                    case Playing:
                        updateNowPlayingUi();

                        updatePlayPauseButtons(true);

                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.alleRel.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    int currentPos = intent.getIntExtra("com.alleRel.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(currentPos);

                    setCurrentTime(TimeFormat.format(currentPos));
                }

                return;
            }

            if ("com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlaying = intent.getStringExtra("com.alleRel.extra.NOW_PLAYING_TEXT");

                if ((nowPlaying != null) && (nowPlaying.length() != 0)) {

                    // Once stopped, keep the cleared title instead of late stream titles
                    if ((audioService != null) && (audioService.getState() == AudioService.State.Stopped)
                            && (statusText != null)
                            && !statusText.equals(getString(com.alleRel.R.string.no_track))) {

                        nowPlaying = "";
                    }
                }
                else {

                    // A null or empty text shows the no_track string.
                    nowPlaying = getString(com.alleRel.R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            if (!"com.alleRel.broadcast.TRACK_CHANGED".equals(action) && "com.alleRel.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.alleRel.extra.ERROR_MESSAGE");

                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by the code that creates the task before execute; every pass reads the activity's
         * playlist and services through it.
         */
        Audio602446 activity;

        /**
         * Runs on the main thread after the pass; the rows are redrawn only when the pass changed
         * a cache entry and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && (activity.recyclerView != null)) {

                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {

                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Walks the playlist on a background thread and stops early when cancelled. Protected
         * entries lose protection when storage or their file is gone; downloaded entries become
         * protected if their file exists, else go back to NONE. Without a player service only this
         * pass runs. Example: a downloaded track with its file gets protected on the first run and
         * is unchanged on the next.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;

            boolean changed = false;

            if ((currentPlaylist != null) && (activity.cacheService != null)) {

                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadAllowed = CachePrefs.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, items are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem playingItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            boolean isPlayingItem = item.matches(playingItem);

                            if (activity.cacheService.hasCacheItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.isProtected) {

                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {

                                        activity.cacheService.setItemProtected(uri, false);

                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        activity.cacheService.setItemProtected(uri, true);
                                    }
                                    else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;

                                // Queued entries resume downloading when auto download is allowed
                                // and the track is a downloadable non-stream; entries still marked
                                // playing or streaming that are not the current item become
                                // STOPPED.
                                if (downloadAllowed && (status == CacheItem.Status.QUEUED)) {

                                    if (item.isDownloadable() && !item.type.isStream()) {

                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if (((status == CacheItem.Status.PLAYING) || (status == CacheItem.Status.STREAMING)) && (!playlistActive || !isPlayingItem)) {

                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);

                                    changed = true;
                                }
                            }

                            // The track the service is on gets STREAMING or PLAYING while it plays
                            // and PAUSED while paused, so the rows can show its state.
                            if (playlistActive && isPlayingItem) {

                                if (activity.audioService.isPlaying()) {

                                    if (activity.audioService.isStreaming()) {

                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {

                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {

                    int count = activity.playlist.size();

                    changed = false;

                    for (int i = 0; (i < count) && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {

                            String uri = item.uri;

                            if (activity.cacheService.hasCacheItem(uri)) {

                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);

                                if (cacheItem.isProtected) {

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        continue;
                                    }

                                    activity.cacheService.setItemProtected(uri, false);
                                }
                                else {

                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {

                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {

                                        activity.cacheService.setItemProtected(uri, true);
                                    }
                                    else {

                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {

                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
