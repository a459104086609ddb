/*
 * Phases of the playlist manager's work: loading, saving and expanding each have an in-progress
 * value, outcomes and failure values.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * State of the playlist manager's last operation, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
