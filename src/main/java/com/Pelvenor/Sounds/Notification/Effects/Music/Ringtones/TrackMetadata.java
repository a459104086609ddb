/*
 * Holds what is known about a track: listener counts, bitrate and a stream title. The fields are
 * package-visible so same-package code can fill them, and one shared instance means nothing is
 * known.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What a track or its stream server tells about it. The counts come from a stream server's
 * status page; a file gives only its title and bitrate. The shared empty instance stands for
 * "nothing known", which the track info dialog shows as the item's own title alone.
 */
public class TrackMetadata {
    /**
     * Every empty() call returns this one object, so anything written to it would show for all
     * callers.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;

    /**
     * In kbps, as the dialog shows it.
     */
    int bitrate;
    /**
     * Starts as an empty string rather than null, so getStreamTitle gives "" until something
     * assigns it.
     */
    String streamTitle = "";

    public static TrackMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
