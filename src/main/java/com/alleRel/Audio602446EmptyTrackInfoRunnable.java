/*
 * Fills the activity's track info fields from the audio item alone, clears the pending item and
 * task, resets the scroll, then removes dialog 3 and shows dialog 2.
 */
package com.alleRel;

/**
 * Shows the track info dialog without any fetched track details.
 */
final class Audio602446EmptyTrackInfoRunnable implements Runnable {

    final Audio602446 activity;
	final AudioItem audioItem;

	Audio602446EmptyTrackInfoRunnable(Audio602446 screen, AudioItem item) {
		activity = screen;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		
		Audio602446.clearPendingTrackItem(activity);
		Audio602446.clearTrackInfoTask(activity);
		activity.trackInfoTitle = audioItem.title;
		// Artist, album, year and shoutcast get empty strings rather than null, because no details
		// were fetched.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		Audio602446.resetTrackInfoScroll(activity);

		// Now show the Dialog
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
}
