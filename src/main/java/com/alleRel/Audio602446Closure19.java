package com.alleRel;

import android.widget.Toast;

final class Audio602446Closure19 implements Runnable {

    final Audio602446 outer;

	Audio602446Closure19(Audio602446 localOuter) {
		outer = localOuter;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		final int messageId = R.string.unable_to_get_track_info;
		
		Toast.makeText(outer, messageId, Toast.LENGTH_LONG).show();
		
	}
	
}
