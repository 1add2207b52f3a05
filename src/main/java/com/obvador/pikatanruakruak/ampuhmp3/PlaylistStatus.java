package com.obvador.pikatanruakruak.ampuhmp3;

/**
 * Where a playlist manager stands with its playlist; stored by name in the manager's preferences
 * and sent with its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED,
    CANCELLED_LOADING, CANCELLED_EXPANDING, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
