package com.alleRel;

import android.widget.Toast;

final class Audio602446TrackInfoErrorRunnable implements Runnable {

    final Audio602446 outer;

	Audio602446TrackInfoErrorRunnable(Audio602446 localOuter) {
		outer = localOuter;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		
	}
	
}
