/*
 * Holds one audio cache entry as plain package-visible fields with defaults, plus one shared blank
 * instance handed out by empty(); callers read and set the fields directly.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache. pinned means its file is downloaded and kept; filePath is that
 * file in the cache directory. A lower priority number is kept longer when the cache is full.
 */
public class CacheItem {

    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED,
        CANCELLED,
        ERROR
    }

    /**
     * Created once when the class loads; empty() returns this same object every time, so a field
     * set on it is seen by every caller of empty().
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    Status status = Status.NONE;
    String fileName = "";
    String filePath = "";
    int priority = 1;

    public static CacheItem empty() {
        return EMPTY;
    }
}
