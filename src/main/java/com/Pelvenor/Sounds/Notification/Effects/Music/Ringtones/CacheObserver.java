package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Observer of the audio cache held by a screen while it is bound to AudioCacheService.
 */
public class CacheObserver {
}
