package com.mibeno.inc.burung.puyuh.fighter;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track from its URI (a remote address or a file path).
 */
final class MetadataFetchTask extends MetadataTask<String> {
    MetadataFetchTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first URI is read.
        url = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // The exception is returned, not thrown, so onPostExecute can report it through
            // onError.
            return e;
        } finally {
            // Runs whether reading succeeded or failed.
            release(retriever);
        }
    }
}
