/*
 * Fallback for when no track info could be obtained: it dismisses the progress dialog, clears the
 * activity's pending item and info task, shows the item's title and description with the other
 * fields blank, resets the scroll and opens the track-info dialog.
 */
package com.alleRel;

final class ShowTrackDialogRunnable implements Runnable
{
	final Audio602444 activity;
	final AudioItem item;

	ShowTrackDialogRunnable(Audio602444 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio602444.DIALOG_PROGRESS_GETTING_TRACK_INFO);
		Audio602444.clearPendingTrackItem(activity);
		Audio602444.clearTrackInfoTask(activity);
		activity.trackInfoTitle = item.title;
		// show empty track info if none could be extracted or fetched
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio602444.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio602444.DIALOG_SHOW_TRACK_INFO);
	}
}
