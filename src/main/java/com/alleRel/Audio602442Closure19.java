package com.alleRel;

import android.widget.Toast;

/**
 * Runnable used to tell user unable to get track info.
 */
final class Audio602442Closure19 implements Runnable {
    Audio602442Closure19( Audio602442 audio ) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText( owner,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio602442 owner;
}
