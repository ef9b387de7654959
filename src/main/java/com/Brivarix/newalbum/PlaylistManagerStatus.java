package com.Brivarix.newalbum;

/**
 * Where the playlist manager stands; stored by name in its preferences and sent with its
 * broadcasts.
 */
public enum PlaylistManagerStatus
{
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
