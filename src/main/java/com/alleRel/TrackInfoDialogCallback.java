package com.alleRel;

/**
 * A callback invoked when track info, or null, has arrived.
 */
final class TrackInfoDialogCallback implements TrackInfoListener
{
	final Audio602444 activity;
	final AudioItem item;

	TrackInfoDialogCallback(Audio602444 act, AudioItem i)
	{
		this.activity = act;
		this.item = i;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo ti)
	{
		activity.removeDialog(Audio602444.DIALOG_PROGRESS_GETTING_TRACK_INFO);
		Audio602444.clearPendingTrackItem(activity);
		activity.trackInfoTitle = item.title;
		if (ti != null)
		{
			activity.trackInfoArtist = ti.artist;
			activity.trackInfoAlbum = ti.album;
			activity.trackInfoYear = ti.year;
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
