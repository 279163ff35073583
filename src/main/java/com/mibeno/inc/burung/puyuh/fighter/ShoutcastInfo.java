package com.mibeno.inc.burung.puyuh.fighter;

/**
 * The figures of a Shoutcast server's status page (7.html). empty() stands for "no figures" and is
 * compared by reference.
 */
final class ShoutcastInfo {
    /**
     * An empty title and all figures 0. Callers test for it with ==, since a parsed page can hold
     * the same values.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo("");

    /** 0 when the server reports its source offline. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private final String songTitle;

    ShoutcastInfo(String songTitle) {
        this.songTitle = songTitle;
    }

    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The title of the song being played, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
