/*
 * Declares only the callback through which a cache map reports an entry's new status, keyed by the
 * entry's key.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * A holder of audio cache entries, which reports the status changes of its entries.
 */
public interface AdHolder {

    interface CacheStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
