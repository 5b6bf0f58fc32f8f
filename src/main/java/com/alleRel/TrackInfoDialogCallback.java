/*
 * Fills the activity's track-info fields from the result and shows the track-info dialog. A null
 * TrackInfo gives a blank artist, album and year. The title and description always come from the
 * item, and the shoutcast field is always cleared. The pending item and info task are cleared
 * along the way.
 */
package com.alleRel;

/**
 * A callback invoked when track info, or null, has arrived.
 */
final class TrackInfoDialogCallback implements TrackInfoListener
{
	final Audio602444 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio602444 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		activity.removeDialog(Audio602444.DIALOG_PROGRESS_GETTING_TRACK_INFO);
		Audio602444.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio602444.resetTrackInfoScroll(activity);
		activity.showingTrackInfo = true;
		Audio602444.clearTrackInfoTask(activity);
		activity.showDialog(Audio602444.DIALOG_SHOW_TRACK_INFO);
	}
}
