package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

/**
 * Base of the background tasks that get a track's metadata for its target.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    final MetadataTarget target;

    TrackInfoTask(MetadataTarget target) {
        this.target = target;
    }
}
