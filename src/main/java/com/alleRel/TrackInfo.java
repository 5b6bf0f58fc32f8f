package com.alleRel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track; a tag the track does not have is null.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String year;

    // reads the tags of the retriever's source, then releases the retriever
    void read(MediaMetadataRetriever retriever) throws IOException {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
    }
}
