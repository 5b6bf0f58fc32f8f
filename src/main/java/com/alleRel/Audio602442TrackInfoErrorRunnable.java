package com.alleRel;

import android.widget.Toast;

/**
 * Runnable used to tell user unable to get track info.
 */
final class Audio602442TrackInfoErrorRunnable implements Runnable {
    Audio602442TrackInfoErrorRunnable( Audio602442 audio ) {
        owner = audio;
    }

    @Override
    public final void run() {
        // Only the progress dialog is closed; the pending item and the task are not cleared here.
        owner.removeDialog( Audio602442.DIALOG_GETTING_TRACK_INFO );
        Toast.makeText( owner,
            R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    final Audio602442 owner;
}
