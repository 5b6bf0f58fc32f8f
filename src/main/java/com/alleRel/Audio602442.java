/*
 * Shows one fixed playlist of audio tracks, lets the user pick and control tracks, and keeps the
 * screen in step with a bound playback service and a bound cache service. When the tracks need
 * expanding, the playlist is built in the background by a playlist manager service: the activity
 * starts it with load, expand or save intents and gets results back through local broadcasts,
 * swapping the new playlist in and handing it on to the playback service. Otherwise onCreate
 * builds the playlist directly from resource arrays. onStart binds both services and registers
 * three local receivers, and onStop undoes all of it. Once the cache service connects, a
 * background task checks its records against files on disk and the current playback state. Context
 * menu actions cover per-track playback, download, sharing, track info dialogs filled by async
 * tasks, and setting a track as a system sound, which first asks for the write-settings and
 * storage permissions.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import android.widget.AdapterView;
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
 * The activity is its own click listener for the control bar buttons, the adapter's row-click
 * listener and the adapter's context-menu builder, so PlaylistAdapter calls back into
 * onTrackSelected and onCreateTrackMenu.
 */
public class Audio602442 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Used to put back the saved scroll position in restoreListPosition and to read the first
     * fully visible row in savePlaybackState.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The playlist shown in the list. It can be replaced by the manager's loaded or expanded
     * playlist, or by the playback service's own instance when onServiceConnected finds that both
     * describe the same playlist, so other code should not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * -1 means the id has not been looked up yet; onCreate fills it once through AppInfo.getId,
     * and the share paths use it for the fallback share text.
     */
    int appNameId = -1;

    /**
     * Read again from the podcast preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so that rapid shuffle or repeat toggles replace the text
     * on screen instead of queueing one toast after another.
     */
    private Toast toast = null;

    /**
     * Play and pause are looked up lazily and cached; setPlayButtonVisible keeps exactly one of
     * the two visible.
     */
    private ImageButton playButton;

	private ImageButton pauseButton;

    private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

    /**
     * The last text passed to setTrackTitle. It survives recreation through the saved state, and
     * other code compares it with the no_track string to decide whether the title may be
     * overwritten or cleared.
     */
    private String statusText;

    /**
     * Starting tint for active controls, used until applyControlColors replaces it with a theme or
     * swatch color.
     */
    private int toolbarIconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; active modes use
     * toolbarIconColor instead.
     */
    private int inactiveIconColor = -536870913;
    /**
     * Background color for the music control bar, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after an unbind
     * in onStop it still refers to the earlier service until the next connection; every use checks
     * for null.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; the context menu paths fall back to starting the
     * service with an intent when it is null.
     */
    private AudioCacheService cacheService;

    /**
     * serviceBound becomes true once the connection callback runs, while serviceBinding is true
     * from bindService onward; together they stop onStart from binding twice and tell onStop
     * whether it must unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * True only between the cache connection callback and its disconnect or onStop.
     */
    private boolean cacheBound;

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means it is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingTask cacheMonitor;

    /**
     * Started each time the cache service connects and cancelled in onStop, so a pass never keeps
     * running after the activity stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated again each time the track info dialog is created; onSaveInstanceState reads its
     * scroll view to keep the reading position across recreation.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, saved in the instance state and re-applied by
     * a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Track info fields filled by onTrackInfoLoaded and shown by onPrepareDialog; a null or empty
     * field hides its heading, divider and text. All of them are saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The group id of a context menu item says which action was picked, while the item id carries
     * the track position. The three system sound ids also serve as the permission request codes
     * that come back to onRequestPermissionsResult.
     */
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE = 1;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND = 2;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND = 3;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_SHARE = 4;

    /**
     * Further action groups handled by onContextItemSelected; they must stay distinct from the
     * groups above and from each other, because the switch dispatches on group id alone.
     */
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_PLAY_TITLE = 11;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD_TITLE = 12;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_PLAY_NOW = 14;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_REPLAY_NOW = 15;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_PAUSE = 16;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_STOP = 17;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RESTART = 18;
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_DELETE = 19;

    /**
     * Group for the track info entry, which onCreateTrackMenu adds first whenever the selected
     * item exists.
     */
    private static final int PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_TRACK_INFO = 6;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog; the progress dialog's
     * prepare step is what starts a track info fetch.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * A stream URL equal to this value makes hasNewTrackInfo false, so the metadata fetch is
     * skipped and an empty result is shown instead. Volatile because it is shared across threads,
     * and it is kept across recreation.
     */
    volatile String lastBadStatusUrl;

    /**
     * Switches for the per-track context menu entries and the toolbar share action; each one is
     * checked both when the menu is built and when an item is picked.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * System sound kinds passed to SetRingtoneService and to getTypeLabel, which throws for any
     * value other than these three.
     */
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION_SOUND = 2;
    private static final int TYPE_ALARM_SOUND = 4;

    /**
     * Keep a pending system-sound request (action group and track position) alive across the
     * rationale dialog, the system settings screen and the permission prompt; -1 means nothing is
     * pending, and every finishing path puts both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * Keys in the activity's own preferences file (getPreferences), written by savePlaybackState
     * and read by restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";

    /**
     * Keys for the track info dialog state in the saved instance Bundle.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Saved so that a refresh spinner asked for before the options menu existed is still shown
     * after recreation.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Saved so that, while the manager service is busy, a recreated activity keeps its earlier
     * decision about whether the tracks must be expanded.
     */
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * A separate named preferences file just for the shuffle and repeat modes, read and written
     * through getPlaylistPrefs.
     */
    private static final String SHARED_PREFS_NAME = "com.alleRel.AudioActivity";

    /**
     * These two keys hold Enum.name() strings, which the read helpers turn back into enums with
     * valueOf.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Intent extra holding a track index to start playing as soon as both the playlist and the
     * playback service are ready.
     */
    private static final String KEY_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * File the playlist manager loads from, saves to, and writes after expanding; the same name is
     * used in every manager intent here.
     */
    private static final String PLAYLIST_FILENAME = "Audio602442_playlist.json";

    /**
     * True while the track info dialog is up; it is cleared by that dialog's OK button or cancel,
     * and onCreate uses it to force a fresh playlist load with a max age of 0.
     */
    boolean showingTrackInfo;

    /**
     * True when the resource track list must be expanded by the manager service; the playlist then
     * arrives through broadcasts and is saved again on stop.
     */
    private boolean playlistExpandable;

    /**
     * The item whose info is being fetched. It is written into the saved state so that, after
     * recreation, the restored progress dialog runs onPrepareDialog again and restarts the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running track info task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask pendingTask;

    /**
     * Asks refreshPlaylistAdapter or onServiceConnected to start track 0 when the playback service
     * is idle; whichever of them acts clears it.
     */
    private boolean autoPlayPending;

    /**
     * Track index from the launch intent; -1 means none. It is used once, by the first of
     * refreshPlaylistAdapter or onServiceConnected that finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    private static boolean enabled = true;

    /**
     * One static checker shared by all instances of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Asks the shared checker, passing this activity and the "material" key, whether a parent
     * screen can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio602442_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout, which must contain the music_controls stub, the recycler,
     * the ad container and the view ids that later lookups expect.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Set to true when the framework asks for a non-configuration instance, and reset on every
     * onPause.
     */
    private boolean retainingConfig;

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Order matters here: the control stub is inflated before the buttons are looked up, saved
     * state is read before the playlist decision (which depends on the track info flags), and the
     * colors are applied last, once every view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio602442_activity_title);

        // Inflating the stub puts the control bar in place; using NO_ID as the inflated id leaves
        // the inflated root with the id from its own layout, which onToolbarSwatchReady looks up
        // later.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
			View inflatedView = viewStub.inflate();
			if ( inflatedView == null )
			{
				viewStub.setVisibility(View.GONE);
			}
        }

        // The same lazy lookup used in setPlayButtonVisible, so whichever runs first caches the
        // button.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        // Prev, next, shuffle and repeat are not cached; onClick tells them apart by view id.
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if ( imageButton != null )
        {
            imageButton.setOnClickListener(this);
        }

        // Not null-checked, so the layout must provide R.id.recycler; many later methods call
        // recyclerView.getAdapter() directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1)
        {
            appNameId = AppInfo.getId(this);
        }

        // Becomes true when a track info fetch was in progress at save time; along with
        // showingTrackInfo it forces a fresh playlist load.
        boolean showTrackInfo = false;
        if ( savedInstanceState != null )
        {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);

            lastBadStatusUrl = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
            {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // Shows the saved status text right away; setTrackTitle finds the title view lazily,
            // because the field was cleared in onStop.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restored before the options menu is built, because onCreateOptionsMenu reads both
            // flags to decide whether to keep the refresh item and show its spinner.
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }

        // Stays -1 unless the launching intent carries an AutoPlayTrack extra.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra(KEY_AUTOPLAY_TRACK, -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager service is idle, the activity decides now how to get its playlist; if it
        // is busy loading or expanding, the result will arrive later through
        // PlaylistManagerReceiver.
        if ( !Audio602442_PlaylistManager.isLoadingOrExpanding(this) )
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio602442_track_types,
                    R.array.Audio602442_track_files);
            if ( playlistExpandable )
            {
                needRefreshAction = true;
                // The max age is one day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. It
                // drops to 0 when a track info dialog was showing or pending, so the manager is
                // asked for a playlist no older than 0 ms.
                loadPlaylist((!showingTrackInfo && !showTrackInfo) ? 24L * 60L * 60L * 1000L : 0L);
            }
            else
            {
                // Tracks that need no expansion are built right away from the resource arrays,
                // with the saved shuffle and repeat modes, and put in the list without involving
                // the manager service.
                Playlist.Expander expander = new Playlist.Expander(this);
                expander.playlistId = "Audio602442/playlist_1";
                Playlist.Expander tracks = expander.addTracks(this, R.array.Audio602442_track_files,
                        R.array.Audio602442_track_titles,
                        R.array.Audio602442_track_descriptions, R.array.Audio602442_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A fresh start works out expandability again; after recreation the value restored
            // from the Bundle is kept, because the manager is still busy with the earlier request.
            if ( savedInstanceState == null )
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio602442_track_types, R.array.Audio602442_track_files);
            }

            // Shows the refresh spinner while an expansion is still running in the manager
            // service.
            if ( Audio602442_PlaylistManager.isExpanding(this) )
            {
                enableRefreshAction();
            }
        }

        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 tells applyControlColors to take the icon color from the toolbar theme.
        applyControlColors(-1);
    }

    /**
     * Tints every control in the music bar. -1 is the sentinel meaning "resolve from theme", so a
     * caller cannot force the color whose int value is -1 through this parameter. Active controls
     * get toolbarIconColor; shuffle and repeat get inactiveIconColor until the update icon methods
     * recolor them for their mode.
     */
    private void applyControlColors(int defaultIconColor)
    {
        if ( defaultIconColor == -1 )
        {
            // A theme attribute that resolves to 0 leaves toolbarIconColor at its earlier value.
            int toolbarTheme = ThemeAttrs.resolveThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                toolbarIconColor = ThemeAttrs.getTitleTextColor(
                        ThemeAttrs.obtainStyledTheme(this, toolbarTheme));
            }
        }
        else
        {
            toolbarIconColor = defaultIconColor;
        }

        // The inactive tint first copies the active one and is then replaced by the theme's
        // unselected color whenever the toolbar theme resolves.
        inactiveIconColor = toolbarIconColor;

        int toolbarTheme = ThemeAttrs.resolveThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveIconColor = ThemeAttrs.getUnselectedColor(
                    ThemeAttrs.obtainStyledTheme(this, toolbarTheme), toolbarIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if ( textView != null )
            textView.setTextColor(toolbarIconColor);

        textView = (TextView) findViewById(R.id.time_current);
        if ( textView != null )
            textView.setTextColor(toolbarIconColor);

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if ( imageView != null )
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if ( imageView != null )
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);

        textView = (TextView) findViewById(R.id.time_total);
        if ( textView != null )
            textView.setTextColor(toolbarIconColor);
    }

    /**
     * Called with colors taken from a toolbar swatch; an actionBarColor of -1 leaves the bar
     * background alone, and an iconColor of -1 falls back to the theme inside applyControlColors.
     */
    @Override
    protected void onToolbarSwatchReady(int actionBarColor, int iconColor)
    {
        if ( actionBarColor != -1 )
        {
            toolbarColor = actionBarColor;

            LinearLayout linearLayout = (LinearLayout)
                    findViewById(R.id.music_controls);
            if ( linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        applyControlColors(iconColor);
    }

    /**
     * Builds the fixed string "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding only when neither bound nor binding avoids a second connection when onStart runs
        // again before the first callback arrives; the START intent carries player type 0.
        if (!serviceBound  && !serviceBinding )
        {
            serviceBinding = true;
            Intent intent = new Intent("com.alleRel.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // With BIND_AUTO_CREATE the cache service is created if needed; cacheBound turns true only
        // in the connection callback.
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts sent inside this process
        // reach them, and each one is registered once per start.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.alleRel.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.alleRel.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.alleRel.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.alleRel.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null )
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.alleRel.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.alleRel.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null )
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.alleRel.Audio602442.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null )
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // Runs before the service connects; on a first start audioService is still null, so the
        // bar shows the idle "no track" state until onServiceConnected refreshes it.
        refreshNowPlayingUi();
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Only expandable playlists are checked again on return. An EXPANDED status re-runs the
     * expansion, SAVED reloads the file with a one-day max age, and any other status leaves the
     * current list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if ( playlistExpandable )
        {
            AdHelper.refreshAds();

            PlaylistStatus status = Audio602442_PlaylistManager.readStatus(this);
            switch ( status )
            {
                case EXPANDED:
                    expandPlaylist();
                    break;

                case SAVED:
                    loadPlaylist(24L * 60L * 60L * 1000L);
                    break;

                default:
                    break;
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
     * Writes the list position, player state and current track to the activity's preferences on
     * every pause, so restoreListPosition can put the scroll back later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stopping saves an expandable playlist unless the manager is already saving or expanding,
     * cancels the cache pass, unbinds both services, unregisters all receivers and drops cached
     * views.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if ( playlistExpandable )
        {
            if ( !Audio602442_PlaylistManager.isSavingOrExpanding(this) )
            {
                savePlaylist();
            }
        }

        if ( cacheSyncTask != null )
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even when only a binding is in flight, because bindService was already called
        // and the connection must be released.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if ( audioReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null )
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing these forces new lookups, and a null trackTitleView also lets
        // refreshNowPlayingUi write the now-playing text again on the next start.
        trackTitleView = null;
        seekBar = null;
        // Removes the refresh spinner; if an expansion is still running, the EXPANDED or ERROR
        // broadcast comes to a receiver that is no longer registered.
        disableRefreshAction();
    }

    /**
     * Cancels any track info fetch so it cannot deliver into a destroyed activity, and drops the
     * service reference that onStop left in place.
     */
    @Override
    public void onDestroy()
    {
        if ( pendingTask != null )
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The fetch item, the bad URL, the dialog flags, the track info text, the spinner flags,
     * expandability and the status text are all written here and read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        if ( pendingItem != null )
        {
            savedInstanceState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        savedInstanceState.putString(KEY_LAST_BAD_HTML, lastBadStatusUrl);

        savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored trackInfoScrollY is saved with the other fields.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        savedInstanceState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);

        savedInstanceState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Starts a full rebuild of the playlist in the manager service. The empty playlist built here,
     * with the fixed id and the current modes, is handed over through the manager's static
     * setCurrentPlaylist before the EXPAND intent is sent. The manager reports back with
     * PLAYLIST_EXPANDED or ERROR, and the spinner is shown until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.alleRel.Audio602442.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio602442_PlaylistManager.class);

        Playlist.Expander expander = new Playlist.Expander(this);
        expander.playlistId = "Audio602442/playlist_1";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio602442_PlaylistManager.setCurrentPlaylist(expander.build());
        // The manager receives resource ids rather than arrays, so it reads the same track files,
        // titles, descriptions and types that onCreate checks with isExpandable.
        intent.putExtra("com.alleRel.PlaylistManager.extra.FILES_RES_ID", R.array.Audio602442_track_files);
        intent.putExtra("com.alleRel.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio602442_track_titles);
        intent.putExtra("com.alleRel.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio602442_track_descriptions);
        intent.putExtra("com.alleRel.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio602442_track_types);
        intent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write the expanded playlist to PLAYLIST_FILENAME, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist itself.
        intent.putExtra("com.alleRel.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        enableRefreshAction();
    }

    /**
     * Puts the current playlist into the list, scrolls to the saved row and, if requested, starts
     * auto-play. With no recycler it does nothing at all, auto-play included.
     */
    private void refreshPlaylistAdapter()
    {
        if ( recyclerView == null )
        {
            return;
        }

        // The first call creates the adapter with this activity as the row-click, context-menu and
        // third listener; later calls only swap in the new playlist, so scroll state and listeners
        // stay.
        if ( recyclerView.getAdapter() == null )
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio602442));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null )
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        // Auto-play needs both a playlist and a connected service; otherwise the request stays
        // pending and onServiceConnected handles it.
        if ( playlist != null && audioService != null )
        {
            if ( autoPlayTrack >= 0 )
            {
                boolean tracksPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                // Starts only when the service is idle: stopped, or paused on some other playlist.
                // For example, if the service is paused on this same playlist the request is used
                // up without playing, so the user's paused position is kept.
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !tracksPlaying) )
                {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not playback started, so an auto-play request is tried only
                // once.
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
			else if ( autoPlayPending )
            {
                boolean tracksPlaying = playlist.isSamePlaylist(audioService.getPlaylist());

                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !tracksPlaying) )
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Row clicks with a negative position are ignored; any other position starts that track.
     */
    @Override
    public final void onTrackSelected(int position)
    {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;

    /**
     * Starts playback of one row. The playlist's current track moves first, so the service sees
     * the new position; the item is taken from the adapter, and nothing is sent when that lookup
     * fails or no service is connected.
     */
    private void playTrack(int position)
    {
        if ( playlist != null )
            playlist.setCurrentTrack(position);

        // Reads recyclerView without a null check, so this must not run before onCreate has set
        // it.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null)
        {
            if ( audioService != null )
            {
                // The service gets this playlist, a zeroed retry count and auto-resume turned off
                // before the play action is sent.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                // Sent with startService, so playback keeps running after the activity unbinds;
                // the track index travels in the intent extra.
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.alleRel.extra.TRACK_INDEX", position);

                startService(intent);

                // Dropping the cached title view makes refreshNowPlayingUi write the new
                // now-playing text.
                trackTitleView = null;

                // When no connection is up yet, the same play intent is used to bind and
                // onServiceConnected refreshes the UI; otherwise the UI is refreshed right away.
                if (!serviceBound)
                {
                    serviceBinding = true;

                    bindService(intent, playerConnection,
                            Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshNowPlayingUi();
                }
            }
        }
    }

    /**
     * The named file that holds only the shuffle and repeat modes, unlike getPreferences, which
     * holds list and player state.
     */
    private SharedPreferences getPlaylistPrefs()
    {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it lives: the service, the current playlist, the indicator
     * icon and the preferences file. The toast is shown only for non-empty text, which is how the
     * menu paths, passing null, stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if ( audioService != null )
            audioService.setRepeatMode(repeatMode);

        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences sharedPrefs = getPlaylistPrefs();
        if ( sharedPrefs != null )
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if ( editor != null )
            {
                // commit() writes to disk before returning, so getRepeatMode sees the new value
                // right away.
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast(toastMessage);
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist, then
     * updates the icon and preferences. Turning shuffle on calls shuffle() on each playlist object
     * present.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toastMessage)
    {
        if ( playlist != null )
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's playlist is shuffled only when it is a different object from the
        // activity's; when both fields hold one instance, it is shuffled once, not twice.
        Playlist playbackPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( playbackPlaylist != null )
        {
            playbackPlaylist.shuffleMode = playlistMode;
            if ( playlistMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !playbackPlaylist.isSameInstance(playlist) : true) )
                playbackPlaylist.shuffle();
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences sharedPrefs = getPlaylistPrefs();
        if ( sharedPrefs != null )
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if ( editor != null )
            {
                editor.putString(KEY_PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            showToast(toastMessage);
        }
    }

    /**
     * The saved preference wins. Because readSavedRepeatMode passes OFF as the default, the
     * fallback chain through the playlist and the service is reached only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Works like getRepeatMode, with SEQUENTIAL as both the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if ( mode == null )
        {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored string is not a RepeatMode constant
     * name, so only name() values should ever be written under this key.
     */
    private Playlist.RepeatMode readSavedRepeatMode()
    {
        SharedPreferences prefs = getPlaylistPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(
                KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()) ) : null;
    }

    /**
     * The same contract for ShuffleMode: only ShuffleMode.name() values may be stored under
     * KEY_PLAYLIST_MODE.
     */
    private Playlist.ShuffleMode readSavedShuffleMode()
    {
        SharedPreferences prefs = getPlaylistPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString(
                KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Scrolls to the row saved by savePlaybackState; with nothing saved, that is row 0.
     */
    private void restoreListPosition()
    {
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
        if ( sharedPrefs != null )
        {
            int listIndex = sharedPrefs.getInt(KEY_LIST_INDEX, 0);
            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }
    }

    /**
     * Saves the first fully visible row, plus the player state and current track when a playlist
     * exists, into the activity's preferences.
     */
    private void savePlaybackState()
    {
        if ( layoutManager != null )
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 comes back when no row is fully visible, for example with an empty list, and is
            // stored as 0 so restoreListPosition scrolls to the top.
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(
                    Context.MODE_PRIVATE);
            if ( sharedPrefs != null )
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if ( editor != null )
                {
                    editor.putInt(KEY_LIST_INDEX, listIndex);

                    if ( playlist != null )
                    {
                        editor.putString(KEY_PLAYER_STATE,
                                playlist.playerState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentTrack());
                    }

                    // commit() writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Builds the toolbar menu from audio_list_options_menu, then decides whether to keep the share
     * and refresh items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // The inner check repeats the outer one; the share item always ends up shown as an
                // action with the share icon.
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable. If enableRefreshAction
        // ran before the menu existed, startProgressWhenReady is still true and the spinner is
        // applied to the item now.
        if ( needRefreshAction )
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady )
                enableRefreshAction();
        }
        else
        {
            // Without a refresh item, enableRefreshAction only records the wish in
            // startProgressWhenReady.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before the menu is shown and checks the radio item that matches the saved shuffle and
     * repeat modes, so the submenus agree with changes made from the control bar.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();

                item = subMenu.findItem(
                        mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                    item.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if ( item != null )
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();

                // repeat_mode_off covers OFF and any mode not listed in the switch.
                int id = R.id.repeat_mode_off;
                switch (mode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                item = subMenu.findItem(id);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Every handled case sets handled, and anything unhandled goes to the base class; for example,
     * the shuffle items return false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // Always shows the no_current_track message and does not move the list.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // Saves the scroll position and player state before starting an expansion, because the
        // playlist will be replaced when PLAYLIST_EXPANDED arrives.
        case R.id.refresh:
            savePlaybackState();

            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        // Repeat changes from the menu apply only when a playlist exists, unlike the control-bar
        // toggle, which also works without one.
        case R.id.repeat_mode_off:
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if ( playlist != null )
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        // Builds the share text in three steps. First comes the service's now-playing text, unless
        // it is the no_track string, plus the current item's URI if it can be shared. If there is
        // no service track, the playlist's current item is described instead; failing that, the
        // app's share text is used.
        case R.id.share:
            String message = "";
            if (audioService != null && audioService.hasTrack())
            {
                String title = audioService.getNowPlayingText();
                // For example, a now-playing text of "Song A" with a shareable URI gives
                // listening_to("Song A") + " " + the URI.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    message = getString(R.string.listening_to, title);
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.hasShareableUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += currentItem.uri;
                }
            }
            else if ( playlist != null && playlist.getCurrentTrack() != -1 )
            {
                message = describeTrack(playlist.getCurrentItem());
            }

            // An empty message falls back to listening_to with the app's share text, so the share
            // sheet always gets some text.
            if (message.length() == 0)
                message = getString(R.string.listening_to, AppInfo.getShareText(this, appNameId));

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(shareIntent);
            handled = true;
            break;

        // Sends the stop action to the service when one is connected; the item counts as handled
        // either way.
        case R.id.stop:

            if (audioService != null)
                startService(
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Compares playlists only; it says nothing about whether audio is actually playing, paused or
     * stopped.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the long-press menu for one row. Each entry uses its action group as the group id and
     * the row position as the item id, which onContextItemSelected reads back. Nothing is added
     * for an invalid position or when there is no playlist.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextMenu, int position)
    {
        if ( playlist != null && playlist.isValidIndex(position) )
        {
            AudioItem item = playlist.getItem(position);
            if ( item != null )
            {
                contextMenu.setHeaderTitle(item.title);

                // The track info entry appears only when the item lookup succeeds; otherwise the
                // header falls back to the generic title.
                contextMenu.add(PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, so devices with PHONE_TYPE_NONE never offer
            // it.
            if (ringtoneMenuEnabled && hasTelephony())
            {
                contextMenu.add(PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                contextMenu.add(PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                contextMenu.add(PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                contextMenu.add(PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles every context menu action, reading the row from the item id and the action from the
     * group id; it returns true for every known group, even when a guard inside stops the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // INVALID_POSITION is -1; such items are not track entries and go to the base class.
        int index = menuItem.getItemId();
        if (index == AdapterView.INVALID_POSITION)
            return super.onContextItemSelected(menuItem);

        switch (menuItem.getGroupId())
        {
        // The three system sound actions share one flow: get write-settings access first (on
        // Android 6.0 and later), then storage permission, then applyRingtone.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE:
            if (ringtoneMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(
                            PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE,
                            index);
                }
                else
                {
                    requestWriteSettings(
                            PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE,
                            index);
                }
            }
            break;

        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
            if (notificationMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(
                            PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND,
                            index);
                }
                else
                {
                    requestWriteSettings(
                            PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND,
                            index);
                }
            }
            break;

        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
            if (alarmMenuEnabled)
            {
                if (canWriteSettings())
                {
                    requestStoragePermission(
                            PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND,
                            index);
                }
                else
                {
                    requestWriteSettings(
                            PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND,
                            index);
                }
            }
            break;

        // Shares one track's description; a missing item or playlist shows an error toast and
        // sends no share intent.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_SHARE:
            if (shareMenuEnabled)
            {
                Intent shareIntent = null;
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);
                    if ( item != null )
                    {
                        String message = describeTrack(item);
                        // describeTrack returns "" for an item with neither title nor URI, so the
                        // app's share text is used in its place.
                        if (message.length() == 0)
                            message = getString(R.string.listening_to, AppInfo.getShareText(this, appNameId));

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if ( shareIntent != null )
                    startActivity(shareIntent);
            }
            break;

        // Sets the item to fetch and shows the progress dialog; its onPrepareDialog picks the
        // loader and starts it.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_TRACK_INFO:
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);
                    if (item != null)
                    {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            }
            break;

        // Download-then-play: only downloadable, non-stream items qualify, and the others leave
        // the switch without doing anything. The cache service gets a PendingIntent that starts
        // playback once the file is ready.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_PLAY_TITLE:
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);
                    if ( item != null )
                    {
                        if (!item.isDownloadable())
                        {
                            break;
                        }

                        if (item.type.isStream())
                        {
                            break;
                        }

                        // Each PendingIntent uses its own new request code, so the autoplay intent
                        // and the playlist-load intent are not merged into one by the system.
                        int requestCode = RequestCodeGenerator.next();

                        Playlist currentList = playlist;
                        String title = item.title;

                        // The PLAY intent carries the index, player type 0, the playlist id, the
                        // manager's action prefix and the title when there is one, so the service
                        // can rebuild the context without this activity.
                        Intent serviceIntent = new Intent("com.alleRel.audio.action.PLAY", null,
                                this, AudioService.class);
                        serviceIntent.putExtra("com.alleRel.extra.TRACK_INDEX", index);
                        serviceIntent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                        if ( currentList != null )
                            serviceIntent.putExtra("com.alleRel.extra.PLAYLIST_ID", currentList.id);

                        serviceIntent.putExtra("com.alleRel.extra.PLAYLIST_MANAGER_PREFIX", Audio602442_PlaylistManager.getActionPrefix());

                        if ( title != null && !title.isEmpty() )
                            serviceIntent.putExtra("com.alleRel.extra.TITLE", title);

                        // The service also gets a PendingIntent that loads the playlist file
                        // through the manager, in case it has no playlist when the download
                        // finishes.
                        Intent playlistManagerIntent = Audio602442_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        serviceIntent.putExtra("com.alleRel.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                    RequestCodeGenerator.next(),
                                    playlistManagerIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                serviceIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD intent with the AUTOPLAY extras.
                            if ( cacheService != null )
                            {
                                cacheService.startDownload(item.uri, false, true, autoplayIntent);
                            }
                            else
                            {
                                Intent cacheServiceIntent = new Intent("com.alleRel.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra("com.alleRel.extra.FROM_URI", item.uri);
                                cacheServiceIntent.putExtra("com.alleRel.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra("com.alleRel.extra.AUTOPLAY_INTENT", autoplayIntent);

                                startService(cacheServiceIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;

        // A plain download with no autoplay; the same downloadable and non-stream checks apply.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_DOWNLOAD_TITLE:
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);
                    if ( item != null )
                    {
                        if (!item.isDownloadable())
                        {
                            break;
                        }
                        if (item.type.isStream())
                        {
                            break;
                        }

                        if ( cacheService != null )
                        {
                            cacheService.download(item.uri);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent("com.alleRel.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.alleRel.extra.FROM_URI", item.uri);
                            cacheServiceIntent.putExtra("com.alleRel.extra.AUTOPLAY", false);

                            startService(cacheServiceIntent);
                        }
                    }
                }
            }
            break;

        // Cancelling needs a bound cache service, and without one the choice is silently ignored.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_CANCEL_DOWNLOAD:
            if ( playlist != null && cacheService != null )
            {
                AudioItem item = playlist.getItem(index);
                if ( item != null )
                {
                    cacheService.cancelDownload(item.uri);
                }
            }
            break;

        // Play now and replay now both restart the chosen row from scratch through playTrack.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_PLAY_NOW:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_REPLAY_NOW:
            playTrack(index);

            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause, stop and restart act on the service only when it holds this playlist and the
        // chosen row is its current track.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_PAUSE:
            if ( audioService != null && playlist != null )
            {
                boolean tracksPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( tracksPlaying && playlist.isCurrentTrack(index) )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            break;

        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_STOP:
            if ( audioService != null && playlist != null )
            {
                boolean tracksPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( tracksPlaying && playlist.isCurrentTrack(index) )
                {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            break;

        // For the playing track, seeks the service to 0 and resets the cached position. For any
        // other track only the cached position is reset, which needs the cache service. Rows are
        // redrawn only if something changed.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RESTART:
            {
                if ( audioService != null && playlist != null )
                {
                    boolean changed = false;
                    boolean tracksPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if ( tracksPlaying && playlist.isCurrentTrack(index) )
                    {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if ( cacheService != null )
                            cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                        changed = true;
                    }
                    else if ( cacheService != null )
                    {
                        cacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                        changed = true;
                    }

                    if ( changed )
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

        // Removes the cached file for the item, directly when bound and through a DELETE intent
        // otherwise.
        case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_DELETE:
            {
                if ( playlist != null )
                {
                    AudioItem item = playlist.getItem(index);
                    if ( item != null )
                    {
                        if ( cacheService != null )
                        {
                            cacheService.deleteFromCache(item.uri);
                        }
                        else
                        {
                            Intent cacheServiceIntent = new Intent("com.alleRel.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra("com.alleRel.extra.FROM_URI", item.uri);

                            startService(cacheServiceIntent);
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
     * Stores the pending action and row, then either applies it at once when storage permission is
     * already granted or asks for it. The result comes to onRequestPermissionsResult with the
     * action's group id as the request code.
     */
    private void requestStoragePermission(int groupId, int id)
    {
        permissionRequestCode = groupId;
        permissionTrackIndex = id;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the system suggests a rationale, the app's explanation is shown first and the
            // system prompt comes only after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton)
                            {
                                switch (whichButton)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionRequestCode (the group id) as
                                        // the request code, so the result can be matched to the
                                        // sound type.
                                        ActivityCompat.requestPermissions(Audio602442.this,
                                                new String[]
                                                        {
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                        },
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or dismissing the rationale drops the pending
                                        // request, so a later result cannot apply it.
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        }
                );
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        groupId);
            }
        }
        else
        {
            // Permission already granted: maps the group to its sound type and applies it at once;
            // unknown groups do nothing.
            switch (groupId)
            {
                case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE:
                    applyRingtone(id, TYPE_RINGTONE);
                    break;

                case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                    applyRingtone(id, TYPE_NOTIFICATION_SOUND);
                    break;

                case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                    applyRingtone(id, TYPE_ALARM_SOUND);
                    break;

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by whichButton; tapping
     * outside the dialog goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * grantResults can be empty when the request is interrupted, and then nothing is applied. The
     * pending state is cleared on every path, including the default one.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(permissionTrackIndex, TYPE_RINGTONE);
                }
                break;

            case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(permissionTrackIndex, TYPE_NOTIFICATION_SOUND);
                }
                break;

            case PLAYLIST_ITEM_CONTEXT_MENU_GROUP_ID_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    applyRingtone(permissionTrackIndex, TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Kept apart from the group ids 1 to 4 so onActivityResult can recognize the return from the
     * settings screen.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Stores the pending request and explains why write-settings access is needed; OK opens the
     * system screen, and onActivityResult checks again on return.
     */
    private void requestWriteSettings(int groupId, int id)
    {
        permissionRequestCode = groupId;
        permissionTrackIndex = id;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton)
                    {
                        switch (whichButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for the package named in this URI, so
                                // it must match the application id for the grant to apply to this
                                // app.
                                intent.setData(Uri.parse("package:com.alleRel"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before Android 6.0 (API 23) the write-settings permission is granted at install, so the
     * check passes there.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * Package-level static entry points that let code outside this class deliver track info
     * results and clear this activity's pending fields; the helpers always return 0 or null.
     */
    static void deliverTrackInfo(Audio602442 activity, AudioItem item, ResponseData result)
    {
        activity.onTrackInfoLoaded(item, result);
    }

    static int resetTrackInfoScroll(Audio602442 activity)
    {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackItem(Audio602442 activity)
    {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Audio602442 activity)
    {
        activity.pendingTask = null;
        return null;
    }

    /**
     * Ends a track info fetch: the pending fields are cleared at once, then the dialog work is
     * posted to the handler, which was created when the activity was constructed and so belongs to
     * its thread, wherever this call came from.
     */
    private void onTrackInfoLoaded(final AudioItem item,
                                   final ResponseData result)
    {
        pendingTask = null;
        pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String lineSeparator = System.getProperty("line.separator");

                    // ResponseData.empty() is compared by reference. A real result puts the song
                    // title two line breaks under the item title and fills the station block;
                    // otherwise only the item title is shown.
                    if (result != null && result != ResponseData.empty() )
                    {
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // The station block has five lines: online or offline (any non-zero status
                        // counts as online), current and unique listeners, peak listeners, max
                        // listeners and bitrate.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections; only title, station info and description can appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    // Set before showDialog so that onPrepareDialog, which skips filling when this
                    // is false, fills in the fields.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadStatusUrl; any other URI counts as having new
     * info.
     */
    private boolean hasNewTrackInfo(String uri)
    {
        return uri != null && !uri.equals(lastBadStatusUrl);
    }

    /**
     * Creates the two managed dialogs. The track info dialog gets a new view each time, so
     * trackInfoView always points at the dialog being shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);

            // Both OK and cancel clear showingTrackInfo, so onSaveInstanceState stops saving the
            // scroll offset and onCreate stops forcing a fresh load.
            dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }
            ).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }
            ).create();
            break;

        case DIALOG_GETTING_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog stops and forgets the running task; without a task
            // the dialog closes and nothing else changes.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    if (pendingTask != null)
                    {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;

                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        }

        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown. For the info dialog it copies the stored fields
     * into the view; for the progress dialog it starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        default:
            break;

        case DIALOG_TRACK_INFO:
            // Skips filling when the dialog is not meant to be showing or has no view, which
            // leaves whatever the view held before.
            if (!showingTrackInfo || trackInfoView == null)
            {
                break;
            }

            TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (textView != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                {
                    textView.setText(trackInfoTitle);
                }
                else
                {
                    textView.setText(getString(R.string.track_has_no_title));
                }
            }

            // Artist, album, year, station and description each follow one pattern: heading,
            // divider and text are all shown for a non-empty value and all hidden otherwise.
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if ( textView != null)
                {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if ( textView != null)
                {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if ( textView != null)
                {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if ( textView != null)
                {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if ( textView != null)
                {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is restored only inside the description branch, because that text
                    // is the part long enough to need scrolling.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if ( scrollView != null )
                    {
                        // Posted so scrollTo runs after the new text has been laid out; scrolling
                        // before layout would be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (textView != null)
                    textView.setVisibility(View.GONE);
            }
            break;

        // Picks a loader for pendingItem: a metadata fetch for streams, an asset descriptor task
        // for bundled assets, and a local info task for everything else. Each task gets a callback
        // bound to this activity and the item.
        case DIALOG_GETTING_TRACK_INFO:
            if ( pendingItem != null )
            {
                AudioItem item = pendingItem;

                if (item.type.isStream())
                {
                    // A stream whose URL equals lastBadStatusUrl skips the network and goes
                    // straight to an empty result, so the dialog shows only title and description.
                    if (hasNewTrackInfo(item.uri))
                    {
                        pendingItem = item;
                        Audio602442MetadataCallback consumer = new Audio602442MetadataCallback(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(consumer);
                        pendingTask = task;
                        task.execute(new String[] {item.uri} );
                    }
                    else
                    {
                        onTrackInfoLoaded(item, ResponseData.empty());
                    }
                }
                else
                {
                    pendingItem = item;
                    Audio602442TrackInfoCallback consumer = new Audio602442TrackInfoCallback(this, item);
                    if (item.isAsset())
                    {
                        AssetDescriptorLoadTask task = new AssetDescriptorLoadTask(consumer);
                        pendingTask = task;

                        try
                        {
                            String filename = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // For example, folder "tracks" with uri "a.mp3" opens "tracks/a.mp3";
                            // a null or empty folder opens "a.mp3".
                            filename = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;

                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the pending state and posts the empty info
                            // runnable, so the progress dialog is not left spinning.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;
                            if ( handler != null )
                                handler.post(new Audio602442EmptyTrackInfoRunnable(this, item));
                        }
                    }
                    else
                    {
                        LocalInfoTask task = new LocalInfoTask(consumer);
                        pendingTask = task;
                        task.execute(new String[] {item.uri} );
                    }
                }
            }
            else
            {
                // The prepare step ran without a pending item, as can happen after recreation with
                // no fetch saved, so the error runnable is posted.
                if ( handler != null)
                    handler.post(new Audio602442TrackInfoErrorRunnable(this));
            }
            break;
        }
    }

    /**
     * On return from the write-settings screen, a granted permission resumes the stored request at
     * the storage permission step; if it was not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (permissionRequestCode != -1 && permissionTrackIndex != -1)
                    {
                        requestStoragePermission(permissionRequestCode, permissionTrackIndex);
                    }
                }
                else
                {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }

            default:
                break;
        }
        // Every request code, this one included, is also passed to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * without a phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony when setting a ringtone. Each failure shows a toast naming the sound
     * type. The work itself is done by SetRingtoneService.
     */
    private void applyRingtone(final int trackNumber,
                               final int type)
    {
        if (isExternalStorageMounted())
        {
            if ( playlist != null )
            {
                AudioItem audioItem = playlist.isValidIndex(trackNumber) ?
                        playlist.getItem(trackNumber) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasTelephony() && type == TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The service gets the item, the playlist folder (needed to locate asset
                    // files) and the type constant; its result comes back as a RINGTONE_SET or
                    // ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.alleRel.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.alleRel.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.alleRel.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a TYPE_ constant into a label for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeLabel(int type)
    {
        switch (type)
        {
            case TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case TYPE_NOTIFICATION_SOUND:
                return getString(R.string.notification_sound);

            case TYPE_ALARM_SOUND:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private String describeTrack(AudioItem audioItem)
    {
        String desc = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            String author = audioItem.author;
            String composer = audioItem.composer;
            String copyright = audioItem.copyright;
            if (title != null && title.length() > 0)
            {
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasComposer = composer != null && composer.length() > 0;
                boolean hasCopyright = copyright != null && copyright.length() > 0;
                if ( hasAuthor || hasComposer || hasCopyright )
                {
                    desc = title + " (";
                    if ( hasAuthor )
                    {
                        desc += author;
                        if ( hasComposer )
                        {
                            desc += ", " + composer;
                        }
                        if ( hasCopyright )
                        {
                            desc += ", " + copyright;
                        }
                    }
                    else if ( hasComposer )
                    {
                        desc += composer;
                        if ( hasCopyright )
                        {
                            desc += ", " + copyright;
                        }
                    }
                    else if ( hasCopyright )
                    {
                        desc += copyright;
                    }
                    desc += ")";
                }
                else
                {
                    desc = title;
                }

                if ( audioItem.hasShareableUri() )
                {
                    if ( desc.length() > 0 )
                    {
                        desc += " ";
                    }
                    desc += audioItem.uri;
                }
            }
            else if ( audioItem.uri != null && audioItem.uri.length() > 0 )
            {
                // With no title, the URI alone is used, even when it is not marked shareable.
                desc = audioItem.uri;
            }
        }

        return desc.length() > 0 ? getString(R.string.listening_to, desc) : "";
    }

    /**
     * Handles the control bar buttons; all service actions go through startService, so playback
     * outlives the binding.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
            return;

        int id = v.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Plays the playlist's current track, or index 0 when there is no playlist; unlike
                // playTrack, it does not change the auto-resume setting.
                int trackIndex = 0;

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                if ( playlist != null )
                    trackIndex = playlist.getCurrentTrack();
                intent.putExtra("com.alleRel.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.alleRel.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
			if (audioService != null)
			{
                startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
			}
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(
                        new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
            }
            // Returns early; the remaining branches do not need it, since each one ends the
            // method.
            return;
        }
        else if (id == R.id.prev)
        {
            // While the service holds this playlist, prev and next are sent to the service;
            // otherwise only the playlist's current track moves and the rows are redrawn, with no
            // playback started.
            if ( isCurrentPlaylistPlaying() )
            {
                startService(
                        new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
            }
            else if ( playlist != null )
            {
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if ( isCurrentPlaylistPlaying() )
            {
                startService(
                        new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
            }
            else if ( playlist != null )
            {
                playlist.next(Playlist.AdvanceType.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle is a two-state toggle based on the saved mode, and each change shows a short
            // toast.
            Playlist.ShuffleMode modeShuffle = getShuffleMode();
            if (modeShuffle == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step with its own toast.
            Playlist.RepeatMode modeRepeat = getRepeatMode();
            switch (modeRepeat)
            {
                case OFF:
                    // Turn repeat on, single song
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    // Turn repeat on, all songs
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Remembers that a spinner was asked for while the refresh menu item did not yet exist;
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * True when the playlist is expandable; it decides whether the options menu keeps the refresh
     * item.
     */
    private boolean needRefreshAction;

    /**
     * Swaps the refresh item's icon for a progress view, or records the request when the menu has
     * not been built yet.
     */
    private void enableRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears both the visible spinner and any deferred request, so a later menu build does not
     * bring it back.
     */
    private void disableRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The refresh item from the last options menu build, or null when the item was removed or no
     * menu exists yet.
     */
    private MenuItem refreshMenuItem;

    /**
     * Created when the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();

    /**
     * Brings the activity and the playback service into step once they connect: refreshes the bar,
     * restarts the paused blink, shares or hands over the playlist, handles auto-play, and updates
     * the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service instance, so the activity calls its
            // methods directly instead of through IPC.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            refreshNowPlayingUi();
            traceProgress();

            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused)
            {
                if ( blinkingTimer != null )
                    blinkingTimer.start();
            }

            if ( playlist != null && audioService != null )
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service with an empty playlist, or none, takes the activity's playlist. A
                // service holding a non-empty but different playlist is left alone.
                if ( audioServicePlaylist != null && audioServicePlaylist.size() != 0 )
                {
                    if ( playlist.isSamePlaylist(audioServicePlaylist) )
                    {
                        // Adopts the service's instance, so the activity and the service share one
                        // current track and player state; the adapter is moved to the same object.
                        playlist = audioServicePlaylist;

                        audioService.retryCount = 0;
                        audioService.setAutoResume(traceCache());
                        traceCache();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null )
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(traceCache());
                }
                traceCache();

                // Auto-play here mirrors refreshPlaylistAdapter but does not check whether the
                // service is idle.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
				else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy or the
        // next connection.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Once the cache connects, the service is pointed at the shared cache file, entries from this
     * activity's older cache file are merged in, and a new sync pass is started.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFileName("audio_cache.dat");

            cacheService.mergeAndDelete("Audio602442_cache.dat");
            traceCache();

            // A new task for each connection, given a direct reference to this activity; onStop
            // cancels it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio602442.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;

            cacheMonitor = null;
            traceCache();
        }
    };

    /**
     * Redraws the control bar from the service state. Full detail appears only when the service
     * holds this playlist; otherwise the bar is reset to "no track" and the rows are redrawn.
     */
    private void refreshNowPlayingUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null )
        {
            if (audioService != null && isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when the view is not cached, no status exists, or
                    // the status is no_track, so an error message set by the ERROR broadcast stays
                    // visible.
                    if ( trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track)) )
                        setTrackTitle(audioService.getNowPlayingText());

                    // The service returns -1 for an unknown position or duration, which is shown
                    // as "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if ( duration != -1 )
                    {
                        setTotalTimeText(TimeFormat.format(duration));
                    }
                    else
                    {
                        setTotalTimeText("0:00");
                    }

                    // Starts the one-second refresh loop only while audio is playing;
                    // progressUpdater keeps rescheduling itself from then on.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                  int seeked,
                                                  boolean fromTouch)
                    {
                        // Only user drags seek, so the app's own setProgress calls do not send the
                        // service back to an old position.
                        if (fromTouch)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaylistPlaying())
                                    audioService.seekTo(seeked);
                                setCurrentTimeText(TimeFormat.format(seeked));
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Shows pause while playing and play otherwise.
                setPlayButtonVisible(audioService.isPlaying());
            }
            else
            {
                // Idle state: the bar is disabled, both times read "0:00", the title says
                // no_track, and the blink is stopped.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                setPlayButtonVisible(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));
                startTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

	/**
	 * Each time the BlinkHandler runs this, the current time is shown or hidden and
	 * progressVisible is flipped, which makes the paused time blink.
	 */
	private BlinkHandler blinkingTimer = new BlinkHandler(
		new Runnable()
		{
			@Override
			public final void run()
			{
                if (currentTimeView != null)
                {
                    if (progressVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    progressVisible = !progressVisible;
                }
			}
		}
	);

    /**
     * Visibility to apply on the next blink tick; it flips after every tick.
     */
    private boolean progressVisible = false;

    /**
     * Stops blinking and leaves the current time visible. It needs currentTimeView, which
     * setCurrentTimeText caches on first use.
     */
    private void startTimeBlink()
    {
        if ( blinkingTimer != null && currentTimeView != null )
        {
            blinkingTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the seek bar and time text about once a second while playing. It stops rescheduling
     * when playback stops or, after onStop, when seekBar is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if ( seekBar != null )
                {
                    int position = audioService.getCurrentPosition();
                    // An unknown position (-1) still goes to setProgress, which ProgressBar clamps
                    // to 0, and the text shows "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(Audio602442.this.progressUpdater, 1000);
                    return;
                }
                traceProgress();
            }
        }
    };

    /**
     * Asks the manager to load the saved playlist file, passing maxAge in milliseconds; the answer
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.alleRel.Audio602442.PlaylistManager.action.LOAD", null,
                this, Audio602442_PlaylistManager.class);
        intent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        intent.putExtra("com.alleRel.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is passed through the manager's static slot before the SAVE intent, because the
     * intent itself carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.alleRel.Audio602442.PlaylistManager.action.SAVE", null,
                this, Audio602442_PlaylistManager.class);
        intent.putExtra("com.alleRel.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio602442_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The service only counts as playing for this screen when it holds this playlist; exactly one
     * of play and pause is visible afterwards.
     */
    private void setPlayButtonVisible(boolean playing)
    {
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
        }
    }

    /**
     * SEQUENTIAL, and any unlisted mode, resets the drawable and uses the inactive tint; SHUFFLE
     * only changes the tint to the active color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton button = (ImageButton)
            findViewById(R.id.indicator_shuffle);

        if ( button != null )
        {
            switch (mode)
            {
                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK gets its own drawable. For ALL_TRACKS the second setColorFilter call replaces the
     * first, so the button ends up tinted with toolbarIconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

        if ( button != null )
        {
            switch (mode)
            {
                default:
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.getColor(this, R.attr.colorPrimary));
                    button.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Ignores empty text; otherwise it reuses the single toast, creating it on first use.
     */
    private void showToast(String toastMessage)
    {
        if ( toastMessage != null && toastMessage.length() > 0 )
        {
            if ( toast == null )
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if ( toast != null )
            {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up on first use; setCurrentTimeText caches its view the same way.
     */
    private void setTotalTimeText(String message)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(message);
        }
    }

    private void setCurrentTimeText(String message)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(message);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String message)
    {
        statusText = message;
        if ( trackTitleView == null )
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file that exists at the cache
     * path for that name.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    // Hands the loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist loadedPlaylist)
    {
        // With no connected service, or no loaded playlist, nothing is handed over; with no
        // playlist in the service, the loaded one is handed over as it is.
        if ( audioService != null && loadedPlaylist != null )
        {
            Playlist playbackPlaylist = audioService.getPlaylist();
            if ( playbackPlaylist != null )
            {
                Playlist.checkState();
                // Callers have already put the loaded list into the playlist field, so this
                // compares the service's playlist with the loaded one; when they differ, the
                // service's current track is carried over.
                if ( !playbackPlaylist.isEqualTo(playlist) )
                {
                    // A service playing some other playlist is left alone, and its playlist is not
                    // replaced.
                    if ( !playbackPlaylist.isSamePlaylist(loadedPlaylist) )
                    {
                        return;
                    }

                    int playbackTrackIndex = playbackPlaylist.getCurrentTrack();
                    // For example, if the service is at index 3 but item 3 is no longer its
                    // current item because the list changed, the item is looked up in the loaded
                    // list, first as an object and then by URI.
                    if ( playbackTrackIndex == -1 ||
                            !AudioItem.same(playbackPlaylist.getItem(playbackTrackIndex), audioService.getCurrentItem()) )
                    {
                        AudioItem audioTrack = audioService.getCurrentItem();
                        if ( audioTrack != null )
                        {
                            playbackTrackIndex = loadedPlaylist.indexOf(audioTrack);
                            if ( playbackTrackIndex == -1 )
                                playbackTrackIndex = loadedPlaylist.indexOfUri(audioTrack.uri);
                        }
                        else
                        {
                            playbackTrackIndex = -1;
                        }
                    }

                    // An index that is not found (-1) leaves the loaded playlist's own current
                    // track unchanged.
                    if ( loadedPlaylist.isValidIndex(playbackTrackIndex) )
                        loadedPlaylist.setCurrentTrack(playbackTrackIndex);
                }
                // Copies the service's player state so the adapter can show playing or paused on
                // the correct row.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    // Fixed flags; only traceCache()'s value is used, as the service's auto-resume setting.
    private static boolean traceStateChange()
    {
        return true;
    }

    private static boolean traceProgress()
    {
        return false;
    }

    private static boolean traceNowPlaying()
    {
        return true;
    }

    private static boolean traceCache()
    {
        return false;
    }

    /**
     * Background pass over the playlist that checks the cache service's records against files on
     * disk and against the live playback state. It reads the activity's fields from the worker
     * thread, and its boolean result tells onPostExecute whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio602442 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;
            // Nothing happens until both the playlist and the cache service exist, and the loops
            // stop early once the task is cancelled.
            if ( activity.playlist != null && activity.cacheService != null )
            {
                boolean storageAvailable = CachePrefs.isStorageAvailable();
                boolean downloadEnabled = CachePrefs.isAutoDownloadEnabled();

                boolean mainPlaying = false;
                AudioItem audioItem;
                if ( activity.audioService != null )
                {
                    mainPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands in for the
                    // current item, so no row in this playlist counts as playing.
                    audioItem = mainPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;
                            boolean playing = item.matches(audioItem);

                            // The file rules: a protected entry whose storage or file is gone
                            // becomes unprotected; an unprotected DOWNLOADED entry becomes
                            // protected if its file exists, and otherwise goes back to NONE.
                            if ( activity.cacheService.hasCacheItem(uri) )
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if ( cacheItem.isProtected )
                                {
                                    if ( !(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) )
                                    {
                                        activity.cacheService.setItemProtected(uri, false);
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    if ( storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName) )
                                    {
                                        activity.cacheService.setItemProtected(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status state = cacheItem.status;
                                // Entries marked QUEUED are started when auto-download is on, but
                                // only for downloadable, non-stream items.
                                if ( downloadEnabled &&
                                        state == CacheItem.Status.QUEUED )
                                {
                                    if ( item.isDownloadable() && !item.type.isStream() )
                                    {
                                        activity.cacheService.download(item.uri);
                                    }
                                }
                                else if ( ( state == CacheItem.Status.PLAYING ||
                                        state == CacheItem.Status.STREAMING ) &&
                                        ( !mainPlaying || !playing ))
                                {
                                    // A PLAYING or STREAMING status on a row that is not the
                                    // service's current item is turned into STOPPED, so old
                                    // indicators are cleared.
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's status follows the service: STREAMING or PLAYING
                            // while audio plays, PAUSED when paused, and nothing is changed when
                            // stopped.
                            if ( mainPlaying && playing )
                            {
                                if ( activity.audioService.isPlaying() )
                                {
                                    if ( activity.audioService.isStreaming() )
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                    changed = true;
                                }
                                else if ( activity.audioService.isPaused() )
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service, only the file rules run; download and playback
                    // statuses are left as they are.
                    int count = activity.playlist.size();
                    for ( int i = 0; i < count && !isCancelled(); i++ )
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if ( item != null )
                        {
                            String uri = item.uri;

                            if ( activity.cacheService.hasCacheItem(uri) )
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if ( cacheItem.isProtected )
                                {
                                    if ( !(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) )
                                    {
                                        activity.cacheService.setItemProtected(uri, false);
                                        changed = true;
                                    }
                                }
                                else if ( cacheItem.status == CacheItem.Status.DOWNLOADED )
                                {
                                    if ( storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName) )
                                    {
                                        activity.cacheService.setItemProtected(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after the pass and redraws the rows only when something changed
         * and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed)
            {
                if ( activity.recyclerView != null )
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if ( adapter != null )
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Updates the control bar from playback service broadcasts; all of them are ignored unless the
     * service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ( !isCurrentPlaylistPlaying() )
            {
                return;
            }

            if ("com.alleRel.broadcast.STATE_CHANGED".equals(action))
            {
                // The STATE extra must name an AudioService.State constant; valueOf throws for any
                // other string.
                String stateName = intent.getStringExtra("com.alleRel.extra.STATE");
                intent.getIntExtra("com.alleRel.extra.PLAYER_TYPE", 0);
                AudioService.State state = AudioService.State.valueOf(stateName);
                switch (state)
                {
                    // Preparing shows the pause button, stops the blink and resets the progress to
                    // zero before any audio plays.
                    case Preparing:
                        if ( audioService != null )
                            setTrackTitle(audioService.getNowPlayingText());
                        setPlayButtonVisible(true);
                        startTimeBlink();

                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // Playing redraws the whole bar, which also starts the one-second progress
                    // loop again.
                    case Playing:
                        traceStateChange();
                        refreshNowPlayingUi();
                        setPlayButtonVisible(true);
                        startTimeBlink();
                        break;

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        setPlayButtonVisible(false);
                        if ( blinkingTimer != null )
                            blinkingTimer.start();
                        break;

                    // Stopped resets the progress and buttons and clears the title, unless it
                    // already says no_track.
                    case Stopped:
                        if ( seekBar == null )
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if ( seekBar != null )
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        setPlayButtonVisible(false);
                        startTimeBlink();

                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, so the per-row playing indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null )
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.alleRel.broadcast.POSITION_CHANGED".equals(action))
            {
                // Moves the seek bar to the position in the broadcast (0 if missing) while the bar
                // is cached.
                if ( seekBar != null )
                {
                    int seeked = intent.getIntExtra("com.alleRel.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seeked);
                    setCurrentTimeText(TimeFormat.format(seeked));
                }
                else
                {
                    traceProgress();
                }
            }
            else if ("com.alleRel.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                traceNowPlaying();
                // An empty text becomes no_track. While the service is stopped, any text is
                // blanked unless the title already says no_track, which matches the Stopped
                // branch.
                String message = intent.getStringExtra("com.alleRel.extra.NOW_PLAYING_TEXT");
                if (message == null || message.length() == 0)
                    message = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() ==
                        AudioService.State.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                    message = "";

                setTrackTitle(message);
            }
            else if ("com.alleRel.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.alleRel.broadcast.ERROR".equals(action))
            {
                // The error text replaces the title and stays there, because refreshNowPlayingUi
                // overwrites the title only when it says no_track.
                String message = intent.getStringExtra("com.alleRel.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Both outcomes of a ringtone request are received while the activity is started, but neither
     * one changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alleRel.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.alleRel.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Takes in the manager's results. Loaded or expanded playlists replace the current one while
     * keeping the user's saved shuffle and repeat modes, and they are handed to the playback
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Worked out before the playlist is replaced, so it compares the service with the
                // old playlist; a service with no playlist counts as playing it.
                boolean currentPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // The modes are read before the swap, so the modes stored in the loaded file give
                // way to the saved preferences.
                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602442_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // Carries the service's current track into the new list before the adapter and
                    // the service see it.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Saves the loaded list again, with the modes and current track just applied.
                    savePlaylist();

                    if (currentPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    traceStateChange();
                    refreshNowPlayingUi();
                    traceProgress();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        if ( blinkingTimer != null )
                            blinkingTimer.start();
                    }
                    traceCache();
                }
            }
            else if ("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved file, so the track list is rebuilt from the resources.
                expandPlaylist();
            }
            else if ("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean currentPlaylistPlaying = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode prevRepeatMode = getRepeatMode();
                Playlist.ShuffleMode prevShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio602442_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null )
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = prevRepeatMode;
                    playlist.shuffleMode = prevShuffleMode;

                    // The same handover as the loaded branch, without a save, because the expand
                    // request already asked the manager to save; the spinner is then removed.
                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentPlaylistPlaying)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    traceCache();
                }

                disableRefreshAction();
            }
            else if ("com.alleRel.Audio602442.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.alleRel.Audio602442.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.alleRel.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        // Save and load errors end the handler without any UI change; only an
                        // expansion error removes the spinner.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any broadcast delivered here only calls traceCache, which changes no state.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            traceCache();
        }
    }
}
