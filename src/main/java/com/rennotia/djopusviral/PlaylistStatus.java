/*
 * Loading, expanding and saving each have a running value and outcome values; saving alone has no
 * cancelled outcome.
 */
package com.rennotia.djopusviral;

/**
 * What the playlist managers last did, as they store it in their preferences.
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
