/*
 * Reads an asset's tags: the source handed to setDataSource must be an AssetFileDescriptor, which
 * is passed to the retriever as its file, offset and length.
 */
package com.alleRel;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset through its AssetFileDescriptor, which it closes.
 */
public class AssetDescriptorLoadTask extends LocalInfoTask {
    public AssetDescriptorLoadTask(TrackInfoListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
        try {
            // The offset and length matter because an asset's descriptor can point into a larger
            // packed file.
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            // Closing in finally releases the descriptor even when the retriever throws.
            descriptor.close();
        }
    }
}
