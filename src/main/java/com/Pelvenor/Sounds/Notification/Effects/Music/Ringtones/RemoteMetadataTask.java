/*
 * Reads a remote track's title and bitrate on TrackInfoTask's worker thread. It points a retriever
 * at the URI and leaves the field parsing to the shared readFile.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Gets a remote file's embedded title and bitrate in the background, from its URI.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(MetadataTarget target) {
        super(target);
    }

    @Override
    TrackMetadata getMetadata(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the overload with headers takes a network address; the plain one wants a local path
            retriever.setDataSource(uri, new HashMap<String, String>());
            return readFile(retriever);
        } finally {
            // Released even when setDataSource throws. The exception then passes to the base task,
            // which hands it to the target together with empty metadata.
            retriever.release();
        }
    }
}
