/*
 * Lists the stages of loading, expanding and saving, each followed by its possible outcomes, plus
 * UNKNOWN.
 */
package com.zalnovik.rachid.androapp2020;

/**
 * The playlist managers' status, stored by name in shared preferences and sent with their
 * broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING,
    EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
