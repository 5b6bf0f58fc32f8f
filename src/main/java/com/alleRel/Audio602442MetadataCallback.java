package com.alleRel;

/** A {@link MetadataFetchTask.ResultCallback} that gets info about a track. */
final class Audio602442MetadataCallback implements MetadataFetchTask.ResultCallback {
    Audio602442MetadataCallback( Audio602442 audio, AudioItem item ) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(ResponseData responseData) {
        // Also reached after a failed fetch, with ResponseData.empty(), once onError has run.
        Audio602442.deliverTrackInfo( owner, audioItem, responseData );
    }
    
    @Override
    public final void onError( String urlStr, int status) {
        // Remember the URL for these two status codes.
        if ( status == MetadataFetchTask.ERROR_FORMAT
          || status == MetadataFetchTask.ERROR_CONNECTION ) {
            // Other status codes leave lastBadStatusUrl unchanged.
            owner.lastBadStatusUrl = urlStr;
        }
    }
    
    final AudioItem audioItem;

    final Audio602442 owner;
}
