package com.alleRel;

/** A {@link MetadataFetchTask.ResultCallback} that gets info about a track. */
final class Audio602442Closure16 implements MetadataFetchTask.ResultCallback {
    Audio602442Closure16( Audio602442 audio, AudioItem item ) {
        owner = audio;
        audioItem = item;
    }

    @Override
    public final void onResult(ResponseData responseData) {
        Audio602442.access$2900( owner, audioItem, responseData );
    }
    
    @Override
    public final void onError( String urlStr, int status) {
        // Remember the URL for these two status codes.
        if ( status == -3
          || status == -1 ) {
            owner.lastBadHtml = urlStr;
        }
    }
    
    final AudioItem audioItem;

    final Audio602442 owner;
}
