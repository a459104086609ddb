/*
 * Reads the player mode from a private preferences file named after this class, where the mode
 * sits under a single key.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player settings kept in the app's default preferences file.
 */
public final class PodcastPreferences {
    static final String PREFERENCES_NAME = "com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones.PodcastPreferences";
    static final String KEY_PLAYER_MODE = "PLAYER_MODE";

    private PodcastPreferences() {
    }

    /**
     * The stored mode, STREAM when none is stored.
     */
    public static PlayerMode getPlayerMode(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // The mode is stored by its enum name. A stored name that matches no PlayerMode constant
        // makes valueOf throw IllegalArgumentException.
        return PlayerMode.valueOf(prefs.getString(KEY_PLAYER_MODE, PlayerMode.STREAM.name()));
    }
}
