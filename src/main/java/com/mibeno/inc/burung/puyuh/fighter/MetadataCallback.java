package com.mibeno.inc.burung.puyuh.fighter;

/**
 * Receives the result of a metadata task on the main thread.
 */
interface MetadataCallback {
    /** Called once per task; null when the track has no tags or could not be read. */
    void onTrackInfo(TrackInfo info);

    /** Called just before onTrackInfo(null) when the track could not be read. */
    default void onError(String url, String message) {
    }
}
