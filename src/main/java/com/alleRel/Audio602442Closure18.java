package com.alleRel;

/**
 * Runnable that shows the track info dialog with only the
 * item's title and description filled in.
 */
final class Audio602442Closure18 implements Runnable {
    Audio602442Closure18( Audio602442 audio, AudioItem item ) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void run() {
        owner.removeDialog( 3 );
        Audio602442.access$4500( owner );
        Audio602442.access$4700( owner );

            owner.trackInfoTitle = audioItem.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = audioItem.description;
    
        Audio602442.access$4300( owner );
        owner.showingTrackInfo = true;
        
        owner.showDialog(2);
    }
    
    final AudioItem audioItem;

    final Audio602442 owner;
}
