package com.alleRel;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio602444 activity;

	TrackInfoErrorRunnable(Audio602444 act)
	{
		this.activity = act;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show(); // LENGTH_LONG
	}
}
