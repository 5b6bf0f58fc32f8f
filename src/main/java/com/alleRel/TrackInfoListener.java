package com.alleRel;

/**
 * Told the tags of a track once a LocalInfoTask or an AssetDescriptorLoadTask has read them.
 */
public interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
