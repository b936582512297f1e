package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What the playlist manager last did with the playlist, saved in its preferences and sent with its
 * broadcasts by name.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    ERROR_LOADING,
    CANCELLED_LOADING,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    EXPANDED,
    /** The saved file is older than the load allowed. */
    STALE,
    /** The saved file was loaded. */
    FRESH,
    /** There is no saved file. */
    NOT_FOUND,
    ERROR_SAVING,
    SAVED
}
