/*
 * Dismisses the track-info progress dialog and shows a long toast saying the track info could not
 * be obtained.
 */
package com.alleRel;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audio602444 activity;

	TrackInfoErrorRunnable(Audio602444 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio602444.DIALOG_PROGRESS_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
