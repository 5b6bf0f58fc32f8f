package com.alleRel;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public class PodcastPreferences {
    // AudioService is the one player there is
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
