package com.mibeno.inc.burung.puyuh.fighter;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the track-info tasks: each reads one track off the main thread and hands its result to
 * the callback on the main thread. A cancelled task calls nothing back.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {
    final MetadataCallback callback;
    /** The address being read, handed to onError. */
    String url;

    MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads the title, artist, album and year tags from a retriever whose data source is set.
     * Returns null when none of the four is present.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // A track with no tags and a track that failed to read both end as onTrackInfo(null); only
        // the latter calls onError first.
        return info.title == null && info.artist == null && info.album == null && info.year == null ? null : info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException | RuntimeException ignored) {
            // nothing left to free
        }
    }

    /** A result that is an exception is reported through onError, then as onTrackInfo(null). */
    @Override
    protected void onPostExecute(Object result) {
        if (result instanceof Exception) {
            // String.valueOf turns a null message into "null", so onError always gets a string.
            callback.onError(url, String.valueOf(((Exception) result).getMessage()));
            // Clearing the result lets the cast below pass and makes onTrackInfo(null) follow
            // onError.
            result = null;
        }
        callback.onTrackInfo((TrackInfo) result);
    }
}
