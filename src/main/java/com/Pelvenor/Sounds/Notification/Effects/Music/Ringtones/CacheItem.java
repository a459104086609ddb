package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One entry of the audio cache.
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

    private static final CacheItem EMPTY = new CacheItem();

    boolean pinned;
    Status status = Status.NONE;
    String filePath = "";

    public static CacheItem empty() {
        return EMPTY;
    }
}
