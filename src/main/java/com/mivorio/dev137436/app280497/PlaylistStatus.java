/*
 * Fourteen playlist states. Loading and expanding each have an in-progress, done, error and
 * cancelled value, and saving has no cancelled value.
 */
package com.mivorio.dev137436.app280497;

/**
 * What a playlist manager last did with its playlist; kept by name in its preferences.
 */
public enum PlaylistStatus {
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
