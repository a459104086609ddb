package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Gets a track's metadata in the background.
 */
public class RemoteMetadataTask extends TrackInfoTask<String> {

    public RemoteMetadataTask(MetadataTarget target) {
        super(target);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
