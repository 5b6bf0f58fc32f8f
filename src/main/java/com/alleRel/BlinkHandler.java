package com.alleRel;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread twice a second while started,
 * e.g. to blink the current time while playback is paused.
 */
public class BlinkHandler extends Handler {
    private static final long BLINK_MILLIS = 500;

    private final Runnable blink;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            blink.run();
            postDelayed(this, BLINK_MILLIS);
        }
    };

    public BlinkHandler(Runnable blink) {
        super(Looper.getMainLooper());
        this.blink = blink;
    }

    public void start() {
        removeCallbacks(step);
        post(step);
    }

    public void stop() {
        removeCallbacks(step);
    }
}
