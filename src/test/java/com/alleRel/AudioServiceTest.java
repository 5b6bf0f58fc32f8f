/*
 * Plays the Audio600004 playlist in AudioService under Robolectric. Its tracks are Morning,
 * Evening and the stream Example Radio. Each test sends start commands straight to onStartCommand
 * and moves the main looper's clock forward in small steps. ShadowMediaPlayer reports every source
 * as TRACK_MILLIS long with no preparation delay. Results are read from the service's getters,
 * from the playlist it holds and from the last recorded broadcast of each action.
 */
package com.alleRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/** AudioService plays the Audio600004 playlist (two assets and a stream) as the screens drive it. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Each track's reported length, set in setUp. play(TRACK_MILLIS) is enough to reach the end of
     * a track that has just started.
     */
    private static final int TRACK_MILLIS = 1000;
    private static final String BROADCAST = "com.alleRel.broadcast.";
    private static final String EXTRA = "com.alleRel.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only these five actions are recorded. last() gives the latest intent of one of them.
     */
    private final RecordedBroadcasts broadcasts = new RecordedBroadcasts(BROADCAST + "STATE_CHANGED",
            BROADCAST + "NOW_PLAYING_TEXT_CHANGED", BROADCAST + "POSITION_CHANGED", BROADCAST + "TRACK_CHANGED",
            BROADCAST + "ERROR");
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // MediaInfo takes a length of 1000 ms and a preparation delay of 0, so a prepare finishes
        // on the next looper pass.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = screenPlaylist("Audio600004/playlist_0");
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private Playlist screenPlaylist(String id) {
        // Builds a new Playlist with the given id from the screen's four track arrays. Each call
        // gives a new object, which the last test relies on.
        Playlist.Expander expander = new Playlist.Expander(app);
        expander.playlistId = id;
        return expander.addTracks(app, R.array.Audio600004_track_files, R.array.Audio600004_track_titles,
                R.array.Audio600004_track_descriptions, R.array.Audio600004_track_types).build();
    }

    private void start(String action, int track) {
        // A track index of -1 chooses no track. The 50 ms of play() let the posted preparation and
        // start callbacks run.
        service.onStartCommand(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track), 0, 1);
        play(50);
    }

    private void play(int millis) {
        // The clock moves 10 ms at a time, so callbacks scheduled in between fire in order. For
        // example, 1000 ms takes 100 steps.
        for (int waited = 0; waited < millis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    private String stateBroadcast() {
        return broadcasts.last(BROADCAST + "STATE_CHANGED").getStringExtra(EXTRA + "STATE");
    }

    @Test
    public void playsPausesSeeksAndStopsATrackAndTellsTheScreen() {
        start(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals("Evening", service.getCurrentItem().title);
        assertEquals(1, playlist.getCurrentTrack());
        assertEquals(TRACK_MILLIS, service.getDuration());
        assertEquals("Playing", stateBroadcast());
        assertEquals(0, broadcasts.last(BROADCAST + "STATE_CHANGED").getIntExtra(EXTRA + "PLAYER_TYPE", -1));
        assertEquals("Evening", broadcasts.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertTrue(broadcasts.last(BROADCAST + "TRACK_CHANGED") != null);

        start(service.getPauseAction(), -1);
        assertEquals("Paused", stateBroadcast());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, broadcasts.last(BROADCAST + "POSITION_CHANGED").getIntExtra(EXTRA + "SEEK_POSITION", -1));
        start(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        // The clock has moved on since the resume, so the position is at least the 500 ms sought
        // to while paused.
        assertTrue("resumed where it paused", service.getCurrentPosition() >= 500);
        start(service.getPauseAction(), -1);
        start(service.getPlayAction(), -1);
        assertEquals("with no track chosen, the paused one resumes", "Evening", service.getCurrentItem().title);
        assertTrue(service.getCurrentPosition() >= 500);

        start(service.getStopAction(), -1);
        assertEquals("Stopped", stateBroadcast());
        assertEquals(AudioService.State.Stopped, playlist.playerState);
        assertEquals("", broadcasts.last(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").getStringExtra(EXTRA + "NOW_PLAYING_TEXT"));
        assertFalse(service.hasTrack());
        // A stopped service reports -1 as its duration.
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void nextAndPreviousGoRoundThePlaylist() {
        // With no track chosen, playback starts at index 0.
        start(service.getPlayAction(), -1);
        assertEquals("Morning", service.getCurrentItem().title);
        start(service.getNextAction(), -1);
        start(service.getNextAction(), -1);
        assertEquals("Example Radio", service.getCurrentItem().title);
        assertTrue(service.isStreaming());
        // Next after the last track wraps to 0, and previous from 0 wraps to the last, index 2.
        start(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentTrack());
        start(service.getPreviousAction(), -1);
        assertEquals(2, playlist.getCurrentTrack());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theEndOfATrackMovesOnAsRepeatAndShuffleSay() {
        start(service.getPlayAction(), 1);
        // Each play(TRACK_MILLIS) ends the current track, so repeat and shuffle decide where
        // playback goes next.
        play(TRACK_MILLIS);
        assertEquals("repeat off: the next track", 2, playlist.getCurrentTrack());
        play(TRACK_MILLIS);
        assertTrue("repeat off: after the last track playback stops", service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        start(service.getPlayAction(), 1);
        play(TRACK_MILLIS);
        assertEquals(1, playlist.getCurrentTrack());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        start(service.getPlayAction(), 2);
        play(TRACK_MILLIS);
        assertEquals("repeat all: the first after the last", 0, playlist.getCurrentTrack());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        start(service.getPlayAction(), 1);
        // Shuffle is switched on while track 1 plays. The loop ends when playback stops, and each
        // set add must be new, so each of the three tracks plays exactly once.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        while (service.isPlaying()) {
            assertTrue("shuffle plays each track once, from the middle one", played.add(playlist.getCurrentTrack()));
            play(TRACK_MILLIS);
        }
        assertEquals(3, played.size());
    }

    @Test
    public void aTrackThatCanNotBePlayedIsTriedAgainThenReported() {
        // addException makes the player fail on the stream's URL, so track 2 fails on each try.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://radio.example.org/stream"), new IOException("no route"));
        start(service.getPlayAction(), 2);
        assertTrue(service.isStopped());
        assertEquals(4, service.retryCount);
        assertTrue(broadcasts.last(BROADCAST + "ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE").contains("no route"));
        start(service.getPlayAction(), 2);
        // A second play of the failing track again ends at 4 retries, so the count does not carry
        // over from the earlier failure.
        assertEquals("a track that fails later is tried as often", 4, service.retryCount);
    }

    @Test
    public void playsADownloadedTrackOnceItsPlaylistIsLoaded() {
        Intent load = Audio600004_PlaylistManager.createLoadIntent(app, "Audio600004_playlist.json");
        // The requested playlist id differs from the loaded one. The service sends the load
        // PendingIntent, which starts the playlist manager's load intent, and it stays stopped
        // until that playlist arrives.
        service.onStartCommand(new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 0).putExtra(EXTRA + "PLAYLIST_ID", "Audio600004/playlist_1")
                .putExtra(EXTRA + "TITLE", "Evening")
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        Playlist loaded = screenPlaylist("Audio600004/playlist_1");
        // onPlaylistLoaded is called statically, as the manager would. Playback then starts with
        // the track titled Evening, at index 1 of the loaded playlist even though index 0 was
        // asked for.
        AudioService.onPlaylistLoaded(loaded);
        play(50);
        assertTrue(service.isPlaying());
        assertEquals("the track of that title", "Evening", service.getCurrentItem().title);
        // The service plays a different Playlist object from the one handed to it.
        assertNotSame(loaded, service.getPlaylist());

        Playlist playing = service.getPlaylist();
        AudioService.onPlaylistExpanded(screenPlaylist("Audio600004/playlist_1"));
        shadowOf(Looper.getMainLooper()).idle();
        // An expanded playlist replaces the playing object with another one whose content is
        // equal.
        assertNotSame(playing, service.getPlaylist());
        assertTrue(playing.isEqualTo(service.getPlaylist()));
    }
}
