package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

/**
 * Gets a track's metadata in the background.
 */
public class MetadataTask extends TrackInfoTask<String> {

    public MetadataTask(MetadataTarget target) {
        super(target);
    }

    @Override
    protected TrackMetadata doInBackground(String... params) {
        return TrackMetadata.empty();
    }
}
