/*
 * Reports a failed track-info lookup on the screen: removes its dialog 3, then shows a long toast
 * saying so.
 */
package com.alleRel;

import android.widget.Toast;

final class Audio602446TrackInfoErrorRunnable implements Runnable {

    final Audio602446 activity;

	Audio602446TrackInfoErrorRunnable(Audio602446 screen) {
		activity = screen;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
	
}
