package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Gets a track's metadata in the background.
 */
public class AssetMetadataTask extends TrackInfoTask<android.content.res.AssetFileDescriptor> {

    public AssetMetadataTask(MetadataTarget target) {
        super(target);
    }

    @Override
    protected TrackMetadata doInBackground(android.content.res.AssetFileDescriptor... params) {
        return TrackMetadata.empty();
    }
}
