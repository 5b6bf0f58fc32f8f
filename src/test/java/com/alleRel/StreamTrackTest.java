/*
 * Checks a screen's live-stream row: its track info includes the stream server's status, and the
 * row is refused as a sound. Only screens with a stream row run. setUp launches each one and keeps
 * the stream item, so every test starts on an open screen. One test sends connections through an
 * unreachable proxy to make the status page fail, and restores the previous proxy selector
 * afterwards.
 */
package com.alleRel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.ProxySelector;
import java.util.Collection;
import java.util.stream.Collectors;

/** A screen's live stream: its server status as track info, and no sound made of it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StreamTrackTest {
    private final ScreenHarness.Screen screen;
    private ScreenHarness h;
    /**
     * The item at the screen's stream row, taken after launch so it matches the loaded playlist.
     */
    private AudioItem stream;

    public StreamTrackTest(ScreenHarness.Screen screen) {
        this.screen = screen;
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // A streamRow below zero marks a screen without a stream, and that screen is left out.
        return ScreenHarness.SCREENS.stream().filter(screen -> screen.streamRow >= 0)
                .map(screen -> new Object[] {screen}).collect(Collectors.toList());
    }

    @Before
    public void setUp() throws Exception {
        h = new ScreenHarness(screen);
        h.launch();
        stream = h.item(screen.streamRow);
    }

    @Test
    public void trackInfoShowsTheServerStatus() {
        h.pickTrackMenu(screen.streamRow, 6);
        // The song now playing on the stream is appended to the title after a blank line, and the
        // server status fills the fifth entry, where a file track has null.
        assertEquals(asList(stream.title + "\n\nExample Song", null, null, null,
                "Server online\nListeners: 12 (8 unique)\nPeak listeners: 15\nMax listeners: 100\nBitrate: 128 kbps",
                stream.description), ScreenHarness.trackInfo(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoWithoutTheStatusWhenItsPageFails() throws Exception {
        // the status page can't be reached: connections go through a proxy nobody runs
        ProxySelector reachable = ProxySelector.getDefault();
        ProxySelector.setDefault(ScreenHarness.noRoute());
        try {
            h.pickTrackMenu(screen.streamRow, 6);
        } finally {
            ProxySelector.setDefault(reachable);
        }
        // Without the status page, the title stands alone and the status entry stays null.
        assertEquals(asList(stream.title, null, null, null, null, stream.description),
                ScreenHarness.trackInfo(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void streamIsRefusedAsASound() {
        // Both permissions are granted, so the refusal can only come from the track being a
        // stream.
        ScreenHarness.allowWriteSettings(true);
        shadowOf(h.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        h.delivered.clear();
        h.pickTrackMenu(screen.streamRow, 2);
        assertEquals("A live stream cannot be set as the notification sound", h.toast());
        // An empty list shows nothing reached the service.
        assertEquals(asList(), h.delivered);
    }
}
