package com.alleRel;

/**
 * The kind of a track, as the words of a screen's track-types array name it.
 */
public enum TrackType {
    ASSET,      // a file in the app's assets
    URL,        // a remote audio file
    STREAM,     // a live (Shoutcast) stream
    PODCAST;    // an RSS feed that expands into its episodes

    public boolean isStream() {
        return this == STREAM;
    }

    // the type named by a word of the track-types array; an unknown word is a remote file
    public static TrackType fromWord(String word) {
        for (TrackType type : values()) {
            if (type.name().equalsIgnoreCase(word == null ? "" : word.trim())) {
                return type;
            }
        }
        return URL;
    }
}
