package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * The cached audio of one cache file, by key.
 */
public class AudioCacheMap {

    public interface FileDeleteCallback {
        void onFileDeleted(String key, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    FileDeleteCallback deleteCallback;
    AdHolder.CacheStatusListener statusListener;

    public AudioCacheMap(int maxSize, FileDeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void merge(AudioCacheMap other) {
    }

    boolean contains(String key) {
        return false;
    }

    boolean isCached(String key) {
        return false;
    }

    String getPath(String key) {
        return "";
    }

    String getName(String key) {
        return "";
    }

    CacheItem.Status getStatus(String key) {
        return CacheItem.Status.NONE;
    }

    void setStatus(String key, CacheItem.Status status) {
    }

    void setStatusAt(String key, int index, CacheItem.Status status) {
    }

    void setPriority(String key, int priority) {
    }

    void setCached(String key, boolean cached) {
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    String makeFileName(String key) {
        return "";
    }

    void setFileName(String key, String fileName) {
    }

    String getDirectory() {
        return "";
    }
}
