package com.mibeno.inc.burung.puyuh.fighter;

/**
 * The tags read for one track by a metadata task; a null field is a tag the track does not have.
 */
final class TrackInfo {
    /**
     * StreamMetadataTask fills only the title; the other fields stay null there.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
