/*
 * Reads the metadata of a bundled asset sound: getMetadata points a MediaMetadataRetriever at the
 * asset's slice of the package file and hands it to the base class's readFile.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Gets a bundled sound's embedded title and bitrate in the background. The task owns the
 * descriptor it is given and closes it when done.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTarget target) {
        super(target);
    }

    @Override
    TrackMetadata getMetadata(AssetFileDescriptor afd) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The asset is a slice of the package file, so offset and length are needed
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readFile(retriever);
        } finally {
            // Both are released in finally, so an exception from setDataSource or readFile still
            // frees the retriever and closes the descriptor.
            retriever.release();
            afd.close();
        }
    }
}
