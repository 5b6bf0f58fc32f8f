/*
 * Called when track info arrives: removes the progress dialog, fills the owner's track-info fields
 * from the item and the loaded info, resets the scroll, clears the task and shows the track-info
 * dialog.
 */
package com.alleRel;

/** Listener for notification that track info has been loaded. */
final class Audio602442TrackInfoCallback implements TrackInfoListener {
    Audio602442TrackInfoCallback( Audio602442 audio, AudioItem item ) {
        owner = audio;
        audioItem = item;
    }

    /** {@inheritDoc} */
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog( Audio602442.DIALOG_GETTING_TRACK_INFO );
        Audio602442.clearPendingTrackItem( owner );
        owner.trackInfoTitle = audioItem.title;
        
        // A null trackInfo still shows the dialog, with empty artist, album and year instead of
        // values from an earlier track.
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
        Audio602442.resetTrackInfoScroll( owner );

        owner.showingTrackInfo = true;
        
        // The task is cleared only after the fields are filled, just before the dialog is shown.
        Audio602442.clearTrackInfoTask( owner );
        owner.showDialog( Audio602442.DIALOG_TRACK_INFO ); // Show the track info.
    }
    
    final AudioItem audioItem;

    final Audio602442 owner;
}
