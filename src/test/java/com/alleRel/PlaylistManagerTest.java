/*
 * Runs the same save, load and expand checks on each screen's PlaylistManager under Robolectric,
 * with one parameterized run per entry of ScreenHarness.SCREENS. Each run builds the screen's
 * manager service and hands it action intents by calling its onHandleIntent reflectively. It then
 * idles the main looper so RecordedBroadcasts picks up the local broadcasts the manager sends. The
 * manager's static current playlist and stored status are read and set through reflective static
 * calls. Expected playlists are rebuilt from the screen's resource arrays with Playlist.Expander.
 */
package com.alleRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.ProxySelector;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Each screen's PlaylistManager loads, expands and saves its playlist; the podcast feed comes
 * from stubs/ (RemoteHosts), which stands in for feeds.example.org and media.example.org.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every extra the manager reads or sends is this prefix plus a name such as FILENAME or
     * STATUS. Unlike the action and broadcast names built from prefix, it is the same for all
     * screens.
     */
    private static final String EXTRA = "com.alleRel.PlaylistManager.extra.";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, used to back-date the saved file by two days.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each screen is wrapped in a one-element array, because the runner passes an array's
        // elements to the constructor.
        return ScreenHarness.SCREENS.stream().map(screen -> new Object[] {screen}).collect(Collectors.toList());
    }

    private final String screen;
    /**
     * The titles the screen lists once open, expected in this order in the playlist after EXPAND.
     */
    private final List<String> expandedTitles;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String prefix;
    private final String fileName;
    private final RecordedBroadcasts broadcasts;
    private final Class<? extends Service> manager;
    private Service service;

    public PlaylistManagerTest(ScreenHarness.Screen screen) {
        this.screen = screen.toString();
        manager = screen.manager;
        expandedTitles = screen.rows;
        // For Audio600004 this gives actions such as
        // com.alleRel.Audio600004.PlaylistManager.action.LOAD and broadcasts such as
        // com.alleRel.Audio600004.PlaylistManager.broadcast.PLAYLIST_LOADED.
        prefix = "com.alleRel." + this.screen + ".PlaylistManager.";
        fileName = this.screen + "_playlist.json";
        // The recorder registers its receiver as it is built, so it hears only these five
        // broadcasts, and only from the time this test instance exists.
        broadcasts = new RecordedBroadcasts(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
    }

    @Before
    public void setUp() {
        // The service is created but never started; intents reach it only through handle, so no
        // worker thread is involved.
        service = Robolectric.buildService(manager).create().get();
    }

    private int array(String kind) {
        // getIdentifier returns 0 when the screen has no array of that kind, for example no
        // Audio602444_track_types.
        return app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
    }

    // the playlist a screen makes from its arrays, as it is before expanding
    private Playlist screenPlaylist(boolean withTracks) {
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.playlistId = screen + "/playlist_0";
        // Without tracks the playlist is empty but keeps the screen's id, which EXPAND then fills
        // from the arrays named in its intent.
        if (withTracks) {
            expander.addTracks(app, array("files"), array("titles"), array("descriptions"), array("types"));
        }
        return expander.build();
    }

    private Intent action(String name) {
        // Every action carries the same file name, so SAVE and LOAD work on one file in the app's
        // storage.
        return new Intent(prefix + "action." + name, null, app, manager).putExtra(EXTRA + "FILENAME", fileName);
    }

    // delivers the intent to the manager's worker as the IntentService would, and the broadcasts to the screen
    private void handle(Intent intent) throws Exception {
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        // onHandleIntent is protected, so reflection must lift the access check before invoking
        // it.
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        // LocalBroadcastManager delivers on the main looper, so without idling the recorder would
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist currentPlaylist() throws Exception {
        // The getter is static, so it is invoked with no instance.
        return (Playlist) manager.getDeclaredMethod("getCurrentPlaylist").invoke(null);
    }

    private void setCurrentPlaylist(Playlist playlist) throws Exception {
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, playlist);
    }

    private String status(String broadcast) {
        // last returns null when no such broadcast was recorded, and the test then fails with a
        // NullPointerException.
        return broadcasts.last(prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus storedStatus() throws Exception {
        return (PlaylistStatus) manager.getDeclaredMethod("readStatus", android.content.ContextWrapper.class).invoke(null, app);
    }

    @Test
    public void savesThePlaylistThenLoadsItFresh() throws Exception {
        Playlist saved = screenPlaylist(true);
        saved.setCurrentTrack(0);
        setCurrentPlaylist(saved);
        handle(action("SAVE"));
        assertEquals(fileName, broadcasts.last(prefix + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.SAVED, storedStatus());

        // Clearing the current playlist makes the loaded playlist come from the file, not from
        // memory.
        setCurrentPlaylist(null);
        handle(action("LOAD"));
        assertEquals(saved.id, broadcasts.last(prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        // The loaded playlist must be a new object that still has the same contents as the saved
        // one.
        assertNotSame(saved, currentPlaylist());
        assertTrue(saved.isEqualTo(currentPlaylist()));
    }

    @Test
    public void reportsAStalePlaylistAMissingFileAnUnreadableOneAndACancelledLoad() throws Exception {
        // The file is written directly, without the service, so its modification time can be
        // changed next.
        new Playlist.Loader(screenPlaylist(true)).write(app, fileName);
        File file = app.getFileStreamPath(fileName);
        // Back-dating by two days must yield STALE under the default age limit, so that limit is
        // shorter than two days.
        assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * DAY_MILLIS));
        handle(action("LOAD"));
        assertEquals("STALE", status("PLAYLIST_NOT_LOADED"));
        // A maximum age of 0 turns the limit off, so the same old file now loads.
        handle(action("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        assertEquals("no age limit", PlaylistStatus.FRESH, storedStatus());

        assertTrue(file.delete());
        handle(action("LOAD"));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED"));

        // The file exists but does not hold a playlist, which must give ERROR_LOADING rather than
        // NOT_FOUND.
        Files.write(file.toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        handle(action("LOAD"));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED"));
        assertEquals("no longer loading", PlaylistStatus.ERROR_LOADING, storedStatus());

        // CANCEL goes through onStartCommand instead of onHandleIntent. The manager therefore sees
        // it before the LOAD that follows, and that LOAD reports CANCELLED_LOADING on the ERROR
        // broadcast.
        service.onStartCommand(action("CANCEL"), 0, 1);
        handle(action("LOAD"));
        assertEquals("CANCELLED_LOADING", status("ERROR"));
    }

    @Test
    public void expandsTheScreensTracksAndSavesThem() throws Exception {
        // the service plays the version before this one, on its first track
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        Playlist before = screenPlaylist(true);
        before.setCurrentTrack(0);
        audio.setPlaylist(before);
        // The manager starts from the empty playlist, and the audio service keeps the full one
        // built before expanding.
        setCurrentPlaylist(screenPlaylist(false));
        Intent expand = action("EXPAND").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        // Feed tracks are fetched from RemoteHosts while expanding.
        RemoteHosts.start();
        handle(expand);
        assertTrue(broadcasts.last(prefix + "broadcast.PLAYLIST_EXPANDED") != null);
        assertEquals("saved after expanding", PlaylistStatus.SAVED, storedStatus());
        Playlist expanded = currentPlaylist();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < expanded.size(); i++) {
            titles.add(expanded.getItem(i).title);
        }
        assertEquals(expandedTitles, titles);
        assertNotSame(expanded, audio.getPlaylist());
        assertEquals("the service goes on with the expanded version", expanded.size(), audio.getPlaylist().size());
        // The service must keep playing the same track at its new index. If the old first track
        // ends up at position 2, the service's current track must be 2.
        assertEquals(expanded.indexOf(before.getItem(0)), audio.getPlaylist().getCurrentTrack());
        // Only screens whose expanded titles include Episode 1 may be reported as expandable.
        assertEquals("a feed makes the screen's playlist expandable", titles.contains("Episode 1"),
                Playlist.isExpandable(app, array("types"), array("files")));

        int episode = titles.indexOf("Episode 1");
        // Only screens with a feed run the offline check.
        if (episode >= 0) {
            AudioItem item = expanded.getItem(episode);
            assertEquals("http://media.example.org/audio/episode1.mp3", item.uri);
            assertEquals(TrackType.URL, item.type);
            assertEquals("The first episode", item.description);
            assertEquals("Ann Host", item.author);
            assertEquals("2024 Example Radio", item.copyright);

            setCurrentPlaylist(screenPlaylist(false));
            ProxySelector reachable = ProxySelector.getDefault();
            // The proxy points at a closed port, so the feed fetch fails. The finally block
            // restores the default so later tests can reach RemoteHosts again.
            ProxySelector.setDefault(ScreenHarness.noRoute());
            try {
                handle(expand);
            } finally {
                ProxySelector.setDefault(reachable);
            }
            assertEquals("the feed can't be read", "ERROR_EXPANDING", status("ERROR"));
        }

        Playlist.Expander cancelled = new Playlist.Expander(before.id, null);
        cancelled.addTracks(app, array("files"), array("titles"), array("descriptions"), array("types"));
        cancelled.cancel();
        // An expander cancelled before it builds anything returns null from toPlaylist.
        assertNull("cancelled before it starts", cancelled.toPlaylist());
    }
}
