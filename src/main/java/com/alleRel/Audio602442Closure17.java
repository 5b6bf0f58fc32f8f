package com.alleRel;

/** Listener for notification that track info has been loaded. */
final class Audio602442Closure17 implements TrackInfoListener {
    Audio602442Closure17( Audio602442 audio, AudioItem item ) {
        owner = audio;
        audioItem = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog( 3 );
        Audio602442.access$4500( owner );
        owner.trackInfoTitle = audioItem.title;
        
        if ( trackInfo != null ) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        Audio602442.access$4300( owner );

        owner.showingTrackInfo = true;
        
        Audio602442.access$4700( owner );
        owner.showDialog(2); // Show the track info.
    }
    
    final AudioItem audioItem;

    final Audio602442 owner;
}
