package com.alleRel;

/**
 * Shows the track info dialog without any fetched track details.
 */
final class Audio602446EmptyTrackInfoRunnable implements Runnable {

    final Audio602446 outer;
	final AudioItem audioItem;

	Audio602446EmptyTrackInfoRunnable(Audio602446 localOuter, AudioItem item) {
		outer = localOuter;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Audio602446.clearPendingTrackItem(outer);
		Audio602446.clearTrackInfoTask(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		Audio602446.resetTrackInfoScroll(outer);

		// Now show the Dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
