package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Settings of the audio cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return false;
    }

    public static boolean isAutoDownloadEnabled() {
        return false;
    }
}
