/*
 * Two fixed switches read statically by the cache code; both methods always return true, and the
 * private constructor keeps the class from being instantiated.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Settings of the audio cache. The app offers no screen to change them, so they are fixed: the
 * cache is on, and downloads left queued are started again when the screen syncs its cache.
 */
public final class CacheSettings {

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
