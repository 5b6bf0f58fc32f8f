package com.alleRel;

/**
 * Shows the track info dialog without any fetched track details.
 */
final class Audio602446Closure18 implements Runnable {

    final Audio602446 outer;
	final AudioItem audioItem;

	Audio602446Closure18(Audio602446 localOuter, AudioItem item) {
		outer = localOuter;
		audioItem = item;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		
		Audio602446.access$4500(outer);
		Audio602446.access$4700(outer);
		outer.trackInfoTitle = audioItem.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = audioItem.description;

		Audio602446.access$4300(outer);

		// Now show the Dialog
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
}
