/*
 * Checks that each screen's four track arrays describe the same tracks, one per index. For every
 * screen it compares the lengths of the titles, descriptions and types arrays against the files
 * array. It also checks that each type is one of the four known kinds, and that each asset file
 * opens and is non-empty.
 */
package com.alleRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Arrays;

/** The screens' track arrays line up, and each asset track is in the assets. */
@RunWith(RobolectricTestRunner.class)
public class TrackDataTest {
    @Test
    public void eachScreensTrackArraysLineUp() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        // Each row lists one screen's files, titles, descriptions and types arrays, and folders
        // holds the asset folders in the same order.
        int[][] screens = {
                {R.array.Audio600004_track_files, R.array.Audio600004_track_titles, R.array.Audio600004_track_descriptions, R.array.Audio600004_track_types},
                {R.array.Audio602442_track_files, R.array.Audio602442_track_titles, R.array.Audio602442_track_descriptions, R.array.Audio602442_track_types},
                {R.array.Audio602444_track_files, R.array.Audio602444_track_titles, R.array.Audio602444_track_descriptions, R.array.Audio602444_track_types},
                {R.array.Audio602446_track_files, R.array.Audio602446_track_titles, R.array.Audio602446_track_descriptions, R.array.Audio602446_track_types}};
        String[] folders = {"Audio600004", "Audio602442", "Audio602444", "Audio602446"};
        for (int s = 0; s < screens.length; s++) {
            String[] files = res.getStringArray(screens[s][0]);
            String[] types = res.getStringArray(screens[s][3]);
            // Equal lengths mean index i names the same track in all four arrays.
            assertEquals(files.length, res.getStringArray(screens[s][1]).length);
            assertEquals(files.length, res.getStringArray(screens[s][2]).length);
            assertEquals(files.length, types.length);
            for (int i = 0; i < files.length; i++) {
                // The failure message is the unknown type itself.
                assertTrue(types[i], Arrays.asList("asset", "url", "stream", "podcast").contains(types[i]));
                if ("asset".equals(types[i])) {
                    // The asset is looked up under the screen's folder; open throws if the file is
                    // missing, and reading one byte shows it isn't empty.
                    try (InputStream in = res.getAssets().open(folders[s] + "/" + files[i])) {
                        assertTrue(in.read() >= 0);
                    }
                }
            }
        }
    }
}
