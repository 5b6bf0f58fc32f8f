/*
 * Launches the Audio602442 screen through ScreenHarness, opens the menu of its first remote-file
 * row and picks entry 6. It then checks the dialog against the item's own title and the artist,
 * album and year tags the harness reads from the same file.
 */
package com.alleRel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** Audio602442's own branch of the track info job: a file's info keeps the track's own title. */
@RunWith(RobolectricTestRunner.class)
public class Audio602442Test {
    @Test
    public void remoteFileTrackInfoShowsTheTracksTitleWithTheFilesTags() throws Exception {
        ScreenHarness h = new ScreenHarness(ScreenHarness.screen("Audio602442"));
        h.launch();
        int file = h.firstRow(TrackType.URL);
        AudioItem item = h.item(file);
        h.pickTrackMenu(file, 6);
        Map<String, String> tags = h.tagsOf(item);
        // The expected order is title, artist, album, year, a null fifth entry, then the
        // description. The title comes from the AudioItem and not from the file's title tag.
        assertEquals(asList(item.title, tags.get("TPE1"), tags.get("TALB"), tags.get("TYER"), null, item.description),
                ScreenHarness.trackInfo(ShadowDialog.getLatestDialog()));
    }
}
