/*
 * Stages and outcomes of load, expand and save; the tests store them in shared preferences by
 * name().
 */
package com.Veltafen.Ismail;

/**
 * The stored status of the playlist manager's last operation.
 */
enum PlaylistStatus {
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
