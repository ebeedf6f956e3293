package com.miritix.hlengiwemhlaba;

/**
 * Where a screen's playlist manager is with its playlist: it stores the name in its preferences
 * and sends it in its broadcasts, and the screens read it back with valueOf.
 */
public enum PlaylistStatus {
    /**
     * Stored and broadcast by name, so renaming a value breaks reading it back with valueOf.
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
