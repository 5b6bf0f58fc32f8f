package com.alleRel;

final class ShowTrackDialogRunnable implements Runnable
{
	final Audio602444 activity;
	final AudioItem item;

	ShowTrackDialogRunnable(Audio602444 act, AudioItem it)
	{
		this.activity = act;
		this.item = it;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio602444.access$4500(activity);
		Audio602444.access$4700(activity);
		activity.trackInfoTitle = item.title;
		// show empty track info if none could be extracted or fetched
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio602444.access$4300(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
