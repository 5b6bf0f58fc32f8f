/*
 * Fills the owner's track-info fields from the item alone, setting artist, album, year and
 * shoutcast to empty strings so nothing from an earlier track remains, then shows the track-info
 * dialog.
 */
package com.alleRel;

/**
 * Runnable that shows the track info dialog with only the
 * item's title and description filled in.
 */
final class Audio602442EmptyTrackInfoRunnable implements Runnable {
    Audio602442EmptyTrackInfoRunnable( Audio602442 audio, AudioItem item ) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        // The progress dialog is removed and the pending item and task cleared before the info
        // dialog is shown.
        owner.removeDialog( Audio602442.DIALOG_GETTING_TRACK_INFO );
        Audio602442.clearPendingTrackItem( owner );
        Audio602442.clearTrackInfoTask( owner );

            owner.trackInfoTitle = audioItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
    
        Audio602442.resetTrackInfoScroll( owner );
        owner.showingTrackInfo = true;
        
        owner.showDialog( Audio602442.DIALOG_TRACK_INFO );
    }
    
    final AudioItem audioItem;

    final Audio602442 owner;
}
