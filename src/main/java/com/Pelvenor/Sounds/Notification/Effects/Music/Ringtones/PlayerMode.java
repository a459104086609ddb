/*
 * Enum of how audio reaches the player; only STREAM exists.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * How the player gets its audio.
 */
public enum PlayerMode {
    STREAM
}
