package com.mibeno.inc.burung.puyuh.fighter;

/**
 * Status of a screen's playlist manager. The managers keep its name in their preferences and send
 * it in their broadcasts; the screens read it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Names are stored and parsed with valueOf, so renaming a constant breaks reading saved
     * statuses.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
