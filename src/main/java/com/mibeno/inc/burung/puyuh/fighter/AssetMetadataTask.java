package com.mibeno.inc.burung.puyuh.fighter;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, from its opened descriptor, which it
 * closes when done.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length keep the read to this asset's bytes within the packed file.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The exception is returned as the result rather than thrown, so the result handler
            // receives it.
            return e;
        } finally {
            // Runs on both paths, so the retriever and the descriptor are freed even after a
            // failure.
            release(retriever);
            try {
                afd.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }
}
