package com.alleRel;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a file or a url.
 */
public class LocalInfoTask extends TrackInfoTask<Object, TrackInfo> {
    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        // Returned even when reading fails, so onTrackInfoLoaded always gets a TrackInfo from this
        // task, never null.
        TrackInfo info = new TrackInfo();
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                // Only the first source is read; subclasses such as AssetDescriptorLoadTask change
                // how it is opened.
                setDataSource(retriever, sources[0]);
                info.read(retriever);
            } finally {
                // Released on every path, including a failed setDataSource.
                retriever.release();
            }
        } catch (RuntimeException | IOException e) {
            // a track that can't be read has no tags
            e.printStackTrace();
        }
        return info;
    }

    // the source is the file's path or the url
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        retriever.setDataSource((String) source, new HashMap<String, String>());
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfoLoaded(info);
    }
}
