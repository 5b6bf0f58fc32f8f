package com.alleRel;

/**
 * Listener that displays the track info dialog.
 */
final class Audio602446TrackInfoCallback implements TrackInfoListener {

    final Audio602446 outer;
	final AudioItem audioItem;
	
	Audio602446TrackInfoCallback(Audio602446 localOuter, AudioItem item) {
		outer = localOuter;
		audioItem = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);

		Audio602446.clearPendingTrackItem(outer);
		outer.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		Audio602446.resetTrackInfoScroll(outer);
		
		// Now show the Dialog
		outer.showingTrackInfo = true;
		Audio602446.clearTrackInfoTask(outer);
		outer.showDialog(2);
	}
	
}
