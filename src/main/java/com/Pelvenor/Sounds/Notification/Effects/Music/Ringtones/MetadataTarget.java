/*
 * Callback taking a track info result together with an exception.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Receives the result of a track info task.
 */
public interface MetadataTarget {
    void onMetadataReady(TrackMetadata metadata, Exception e);
}
