package com.alleRel;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_16;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Plays Android's part for a screen under Robolectric: it launches the screen, connects the
 * services the screen binds, runs every service the code starts, gives the simulated
 * MediaPlayer and MediaMetadataRetriever what the tracks hold (their ID3 tags), serves the
 * remote hosts (stubs/), and reads what the screen shows. Used by the screen tests and the start.
 */
class ScreenHarness {
    /** A screen: its activity, its PlaylistManager, the titles it lists once open and its stream's row (or -1). */
    static final class Screen {
        /**
         * the screen's name, its asset folder and its resource prefix all come from this class's
         * simple name.
         */
        final Class<? extends AndromoActivity> activity;
        final Class<? extends Service> manager;
        /**
         * -1 for a screen without a stream.
         */
        final int streamRow;
        final List<String> rows;

        Screen(Class<? extends AndromoActivity> activity, Class<? extends Service> manager, int streamRow, String... rows) {
            this.activity = activity;
            this.manager = manager;
            this.streamRow = streamRow;
            this.rows = Arrays.asList(rows);
        }

        @Override
        public String toString() {
            // the name in parameterized test names, in screen(name) and in asset and resource
            // lookups.
            return activity.getSimpleName();
        }
    }

    // the screens the tests run on: a screen joins them with one entry
    static final List<Screen> SCREENS = Arrays.asList(
            new Screen(Audio600004.class, Audio600004_PlaylistManager.class, 2, "Morning", "Evening", "Example Radio"),
            new Screen(Audio602442.class, Audio602442_PlaylistManager.class, -1, "Chime", "Song", "Episode 1", "Episode 2"),
            new Screen(Audio602444.class, Audio602444_PlaylistManager.class, -1, "Episode 1", "Episode 2"),
            new Screen(Audio602446.class, Audio602446_PlaylistManager.class, 2, "Bell", "Song", "Example Radio"));

    /**
     * an unknown name throws, listing the screens there are.
     */
    static Screen screen(String name) {
        return SCREENS.stream().filter(screen -> screen.toString().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no screen " + name + "; screens: " + SCREENS));
    }

    /**
     * only these four ID3 frames reach ShadowMediaMetadataRetriever; other frames are parsed but
     * not handed to it.
     */
    static final Map<String, Integer> TAGS = Map.of("TIT2", MediaMetadataRetriever.METADATA_KEY_TITLE,
            "TPE1", MediaMetadataRetriever.METADATA_KEY_ARTIST, "TALB", MediaMetadataRetriever.METADATA_KEY_ALBUM,
            "TYER", MediaMetadataRetriever.METADATA_KEY_YEAR);

    final Application app = RuntimeEnvironment.getApplication();
    final Screen screen;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * one controller per service class, made on first use, so later starts reach the same running
     * instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /**
     * AsyncTask bodies queued here run only in settle, on the test thread.
     */
    private final List<Runnable> background = new ArrayList<>();
    /**
     * every started-service intent settle delivered, in order, for managerActions.
     */
    final List<Intent> delivered = new ArrayList<>();
    // how the screens bind the services (Robolectric also lists a bind among the started services)
    private final Intent bindAudio = new Intent("com.alleRel.audio.action.START", null, app, AudioService.class);
    /**
     * these two intents let settle recognise the bind entries among the started services and skip
     * them.
     */
    private final Intent bindCache = new Intent(app, AudioCacheService.class);
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity activity;

    ScreenHarness(Screen screen) throws Exception {
        this.screen = screen;
        // started before the screen or any service can reach a remote host.
        RemoteHosts.start();
        // a new application per test: the support library's broadcast manager must not keep the last test's receivers
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // lets code that checks external storage find it available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // background work runs when the harness settles, on this thread
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // an asset is played and read through its descriptor: known by its place in the app's package
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
        // a screen's assets sit in a folder named after the screen.
        for (String file : app.getAssets().list(name())) {
            try (AssetFileDescriptor descriptor = app.getAssets().openFd(name() + "/" + file);
                 InputStream in = descriptor.createInputStream()) {
                // the key matches the one the transform above makes for this asset's descriptor,
                // so the player and retriever find this entry.
                addMedia(DataSource.toDataSource("asset@" + descriptor.getStartOffset()), in.readAllBytes());
            }
        }
        try (var files = Files.walk(Paths.get("stubs", "www"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".mp3"))::iterator) {
                // stubs/www/media.example.org/audio/episode1.mp3 becomes "http:/" +
                // "/media.example.org/audio/episode1.mp3", the URL the track plays.
                addMedia(DataSource.toDataSource("http:/" + file.toString().substring("stubs/www".length())),
                        Files.readAllBytes(file));
            }
        }
        // anything else is a live stream: no length, no end
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, stream()));
        audio = service(AudioService.class);
        cache = service(AudioCacheService.class);
        // the services are created first, so a bind returns their binders at once.
        shadowOf(app).setComponentNameAndServiceForBindService(bindAudio.getComponent(), audio.get().onBind(bindAudio));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
                cache.get().onBind(bindCache));
    }

    // the media of an mp3 for the player (its length, TLEN) and the retriever (its tags)
    private void addMedia(DataSource source, byte[] mp3) {
        Map<String, String> tags = tags(mp3);
        // every mp3 needs a TLEN frame (its length in ms): Integer.parseInt(null) throws
        // NumberFormatException.
        media.put(source, new ShadowMediaPlayer.MediaInfo(Integer.parseInt(tags.get("TLEN")), 0));
        // a tag missing from the file is added with a null value.
        TAGS.forEach((tag, key) -> ShadowMediaMetadataRetriever.addMetadata(source, key, tags.get(tag)));
    }

    // the text frames of an mp3's ID3v2.3 tag
    static Map<String, String> tags(byte[] mp3) {
        Map<String, String> tags = new HashMap<>();
        // the 10-byte header ends in the tag size as four 7-bit bytes: 00 00 02 01 gives 2 << 7 |
        // 1 = 257, so the frames end at byte 267.
        int end = 10 + ((mp3[6] & 0x7f) << 21 | (mp3[7] & 0x7f) << 14 | (mp3[8] & 0x7f) << 7 | mp3[9] & 0x7f);
        // stops at padding (a zero byte) or when less than a frame header remains.
        for (int at = 10; at + 10 < end && mp3[at] != 0; ) {
            // a frame is a 4-byte id, a 4-byte big-endian size that leaves out the 10-byte header,
            // then 2 flag bytes.
            int size = ByteBuffer.wrap(mp3, at + 4, 4).getInt();
            // the body's first byte names the encoding: 1 is UTF-16 with a byte-order mark,
            // anything else is read as Latin-1.
            String text = new String(mp3, at + 11, size - 1, mp3[at + 10] == 1 ? UTF_16 : ISO_8859_1);
            // NUL terminators dropped.
            tags.put(new String(mp3, at, 4, US_ASCII), text.replace("\0", ""));
            at += 10 + size;
        }
        return tags;
    }

    /**
     * length -1; clearing events drops the completion the MediaInfo schedules at its end, so the
     * stream never completes.
     */
    private static ShadowMediaPlayer.MediaInfo stream() {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(-1, 0);
        info.events.clear();
        // a no-op event at Integer.MAX_VALUE ms, a time playback never reaches.
        info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
        return info;
    }

    String name() {
        return screen.activity.getSimpleName();
    }

    int array(String kind) {
        return app.getResources().getIdentifier(name() + "_track_" + kind, "array", app.getPackageName());
    }

    boolean isExpandable() {
        return Playlist.isExpandable(app, array("types"), array("files"));
    }

    // what the screen asked its PlaylistManager, in order (LOAD, EXPAND, SAVE...)
    List<String> managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : delivered) {
            // only intents to this screen's manager; "...PlaylistManager.action.LOAD" gives
            // "LOAD".
            if (intent.getComponent().getClassName().equals(screen.manager.getName())) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    // the playlist of another screen, for the service to hold
    static Playlist otherPlaylist(Application app) {
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.playlistId = "Other/playlist_0";
        // a single asset track.
        return expander.addTracks(new String[] {"other.mp3"}, new String[] {"Other"}, new String[] {""},
                new String[] {"asset"}).build();
    }

    @SuppressWarnings("unchecked")
    private <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) running.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
    }

    AndromoActivity launch() {
        // setup takes the activity through create, start and resume until it is visible.
        controller = Robolectric.buildActivity(screen.activity).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Runs what Android would run until the screen and its services are quiet. */
    void settle() {
        // repeats until a whole pass finds nothing to do, since looper tasks, started services and
        // background tasks can each start the others.
        for (boolean busy = true; busy; ) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; busy = true) {
                // the bound services were created and bound in the constructor and are not started
                // again.
                if (!intent.filterEquals(bindAudio) && !intent.filterEquals(bindCache)) {
                    deliver(intent);
                }
            }
            for (; !background.isEmpty(); busy = true) {
                // first in, first out; tasks queued while these run are run by the same loop.
                background.remove(0).run();
            }
        }
    }

    // an IntentService handles each intent in a new instance; any other service keeps running
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deliver(Intent intent) {
        delivered.add(intent);
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                // a new instance per intent, handled on this thread and then destroyed.
                Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
            } else {
                service((Class<? extends Service>) type).withIntent(intent).startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets time pass (playback, blinking, progress) and settles. */
    void advance(int millis) {
        // moves the clock on by millis, running the main-looper tasks that fall due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(int id) {
        view(id).performClick();
        settle();
    }

    boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    SharedPreferences preferences() {
        return app.getSharedPreferences("com.alleRel.AudioActivity", 0);
    }

    // measures and lays the screen out as the display would
    void layout() {
        DisplayMetrics display = activity.getResources().getDisplayMetrics();
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, display.widthPixels, display.heightPixels);
    }

    /**
     * scrolling alone binds no holder: without the layout, findViewHolderForAdapterPosition
     * returns null for a row that was off screen.
     */
    View row(int position) {
        ((RecyclerView) view(R.id.recycler)).scrollToPosition(position);
        layout();
        return ((RecyclerView) view(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    int rowCount() {
        return ((RecyclerView) view(R.id.recycler)).getAdapter().getItemCount();
    }

    List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++) {
            titles.add(rowTitle(i));
        }
        return titles;
    }

    AudioItem item(int position) {
        // the recycler's adapter is expected to be a PlaylistAdapter.
        return ((PlaylistAdapter) ((RecyclerView) view(R.id.recycler)).getAdapter()).getItem(position);
    }

    // the first row of a track of that type, or -1
    int firstRow(TrackType type) {
        for (int i = 0; i < rowCount(); i++) {
            if (item(i).type == type) {
                return i;
            }
        }
        return -1;
    }

    // the tags of the file an asset or remote track plays
    Map<String, String> tagsOf(AudioItem item) throws Exception {
        if (item.isAsset()) {
            try (InputStream in = app.getAssets().open(name() + "/" + item.uri)) {
                return tags(in.readAllBytes());
            }
        }
        return tags(Files.readAllBytes(Paths.get("stubs", "www", item.uri.substring("http://".length()))));
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.title)).getText().toString();
    }

    boolean isMarked(int position) {
        return row(position).findViewById(R.id.current_track).getVisibility() == View.VISIBLE;
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    Toolbar toolbar() {
        return view(R.id.toolbar);
    }

    Menu menu() {
        return toolbar().getMenu();
    }

    void pickOption(int id) {
        menu().performIdentifierAction(id, 0);
        settle();
    }

    // the context menu a long press on a row opens
    Menu trackMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        return menu;
    }

    // the item of that group in a row's context menu, or null
    MenuItem trackMenuItem(int position, int group) {
        Menu menu = trackMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    void pickTrackMenu(int position, int group) {
        activity.onContextItemSelected(trackMenuItem(position, group));
        settle();
    }

    // picks the track action of a context-menu group, as a menu item for that row would
    void pickTrackAction(int group, int position) {
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(group, position, 0, ""));
        settle();
    }

    // downloads a row and cancels it before the download runs, as FileDownloader takes a cancel on arrival
    void downloadAndCancel(int position) {
        // both selections start services; idling makes the two intents visible in the order they
        // were started.
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(12, position, 0, ""));
        activity.onContextItemSelected(new ContextMenuBuilder(activity).add(13, position, 0, ""));
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(app).getNextStartedService();
        Intent cancel = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        // the cancel goes to onStartCommand before onHandleIntent takes the download.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(download);
        settle();
    }

    // what the track info dialog shows: title, artist, album, year, server status, description; null when hidden
    static List<String> trackInfo(Dialog dialog) {
        List<String> parts = new ArrayList<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView part = dialog.findViewById(id);
            // a hidden part is recorded as null, so comparisons check visibility as well as text.
            parts.add(part.getVisibility() == View.VISIBLE ? part.getText().toString() : null);
        }
        return parts;
    }

    // a proxy nobody runs: connections through it fail, as when the remote hosts can't be reached
    static ProxySelector noRoute() throws IOException {
        // port 0 takes a free loopback port; once the socket is closed nothing listens there, so
        // connections through the proxy are refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        return ProxySelector.of(new InetSocketAddress(closed.getInetAddress(), closed.getLocalPort()));
    }

    // the app may change system settings (the write-settings permission), or not
    static void allowWriteSettings(boolean allowed) {
        Application app = RuntimeEnvironment.getApplication();
        // MODE_ERRORED stands for not allowed.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    // the activity the screen started last, or null
    Intent startedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** What the screen shows, as text: toolbar title and menu, the rows, the player bar. */
    String describe() {
        // e.g. "Toolbar: Title   menu: [A] [B >]", where ">" marks a submenu.
        StringBuilder shown = new StringBuilder("Toolbar: " + toolbar().getTitle() + "   menu:");
        for (int i = 0; i < menu().size(); i++) {
            MenuItem item = menu().getItem(i);
            shown.append(" [").append(item.getTitle()).append(item.hasSubMenu() ? " >" : "").append(']');
        }
        for (int i = 0; i < rowCount(); i++) {
            // " > " marks the row of the current track.
            shown.append(isMarked(i) ? "\n > " : "\n   ").append(rowTitle(i)).append(" - ")
                    .append(((TextView) row(i).findViewById(R.id.description)).getText());
        }
        return shown.append("\nPlayer: ").append(String.join("  ", playerBar())).toString();
    }

    /** The player bar: track title, current time, total time, [play] or [pause], shuffle on/off, repeat off/one/all. */
    List<String> playerBar() {
        ImageView play = view(R.id.play);
        ImageView shuffle = view(R.id.indicator_shuffle);
        ImageView repeat = view(R.id.indicator_repeat);
        // repeat one is told by its drawable; an indicator counts as on when its color filter
        // equals the play button's.
        boolean repeatOne = shadowOf(repeat.getDrawable()).getCreatedFromResId() == R.drawable.ic_repeat_one_black_24dp;
        return Arrays.asList(text(R.id.track_title), text(R.id.time_current), text(R.id.time_total),
                shown(R.id.pause) ? "[pause]" : "[play]", play.getColorFilter().equals(shuffle.getColorFilter()) ? "on" : "off",
                repeatOne ? "one" : play.getColorFilter().equals(repeat.getColorFilter()) ? "all" : "off");
    }

    /** Draws the screen into a PNG (under @GraphicsMode NATIVE). */
    void writePng(File file) throws Exception {
        layout();
        View decor = activity.getWindow().getDecorView();
        // after layout the decor view has the display's size.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
