/*
 * Splits a metadata fetch across threads. doInBackground runs the subclass's getMetadata on the
 * worker thread and turns any exception into empty metadata plus a stored error, then
 * onPostExecute hands both to the target on the main thread. Subclasses supply only getMetadata
 * and can share readFile to pull the fields from a MediaMetadataRetriever.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the background tasks that get a track's metadata for its target. The target hears
 * once, on the main thread, with empty metadata and the exception when the fetch failed; a
 * cancelled task never calls it, so a dismissed progress dialog gets no late info dialog.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, TrackMetadata> {
    /**
     * Set once at construction and called only from onPostExecute.
     */
    final MetadataTarget target;

    /**
     * Written by the worker thread before its result is posted, read in onPostExecute.
     */
    private volatile Exception error;

    TrackInfoTask(MetadataTarget target) {
        this.target = target;
    }

    /**
     * Reads the metadata of the one source the task was executed with.
     */
    abstract TrackMetadata getMetadata(P source) throws Exception;

    @Override
    protected final TrackMetadata doInBackground(P... params) {
        try {
            // Only the first parameter is read, so execute must be given one source, and any extra
            // ones are ignored.
            return getMetadata(params[0]);
        } catch (Exception e) {
            // The error stays null on success, which is how the target tells a failed fetch from a
            // file with no metadata.
            error = e;
            return TrackMetadata.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        target.onMetadataReady(metadata, error);
    }

    /**
     * The embedded title and bitrate of the retriever's data source, or the empty metadata when
     * the file carries neither.
     */
    static TrackMetadata readFile(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);

        // An empty title counts as missing only when there is no bitrate either. With a bitrate
        // present, an empty title is still copied.
        if ((title == null || title.length() == 0) && bitrate == null) {
            return TrackMetadata.empty();
        }

        TrackMetadata metadata = new TrackMetadata();
        if (title != null) {
            metadata.streamTitle = title;
        }
        // The retriever gives bits per second
        if (bitrate != null) {
            // For example, "128000" gives 128 kilobits per second. A value that isn't a number
            // makes parseInt throw, and doInBackground catches that like any other failure when
            // readFile runs inside getMetadata.
            metadata.bitrate = Integer.parseInt(bitrate) / 1000;
        }
        return metadata;
    }
}
