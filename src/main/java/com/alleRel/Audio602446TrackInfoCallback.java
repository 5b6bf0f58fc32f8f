/*
 * Fills the activity's track info fields and shows dialog 2 in place of dialog 3. Title and
 * description always come from the audio item, and artist, album and year from the track info.
 */
package com.alleRel;

/**
 * Listener that displays the track info dialog.
 */
final class Audio602446TrackInfoCallback implements TrackInfoListener {

    final Audio602446 activity;
	final AudioItem audioItem;
	
	Audio602446TrackInfoCallback(Audio602446 screen, AudioItem item) {
		activity = screen;
		audioItem = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		activity.removeDialog(3);

		Audio602446.clearPendingTrackItem(activity);
		activity.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;

		Audio602446.resetTrackInfoScroll(activity);
		
		// Now show the Dialog
		activity.showingTrackInfo = true;
		// The task is cleared only after the fields are filled, just before the dialog is shown.
		Audio602446.clearTrackInfoTask(activity);
		activity.showDialog(2);
	}
	
}
