package com.alleRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What Audio602444 does its own way. */
@RunWith(RobolectricTestRunner.class)
public class Audio602444Test {
    @Test
    public void gettingTrackInfoWithNoTrackPendingSaysItCannot() throws Exception {
        ScreenHarness h = new ScreenHarness(ScreenHarness.screen("Audio602444"));
        h.launch();
        // the progress dialog shown again (as Android restores it) when no track waits for its info
        h.activity.showDialog(3);
        // Lets the screen handle the restored dialog before the toast is read.
        h.settle();
        assertEquals("Unable to get track info", h.toast());
        // The dialog must be removed, not just hidden, so a later restore does not bring it back.
        assertNull(shadowOf(h.activity).getDialogById(3));
    }
}
