package com.mibeno.inc.burung.puyuh.fighter;

/**
 * The playback service, for now only the members that the playlist model and the playlist
 * managers use; the playback issue writes the whole service in this file.
 */
public class AudioService {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /** A playlist manager loaded a playlist from its file (called on the manager's thread). */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /** A playlist manager expanded this (original) playlist (called on the manager's thread). */
    static void onPlaylistExpanded(Playlist playlist) {
    }
}
