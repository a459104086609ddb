/*
 * Describes one playlist track: its text fields, its uri, and a Type that tells a bundled asset
 * from a remote file or a live stream. Parcelable support carries it between components. Static
 * helpers give a shared empty track, a uri's last path segment, and a test of whether two tracks
 * name the same sound. equals compares every field while hashCode uses only the uri, so equal
 * items always hash alike.
 */
package com.Pelvenor.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is a file name in the playlist's audio folder for a bundled sound,
 * otherwise the address of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named in the track types array.
     */
    public enum Type {
        ASSET("asset"),
        REMOTE_FILE("file"),
        LIVE_STREAM("stream");

        final String typeName;

        Type(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The type with that name in the track types array; an unknown name is a remote file.
         */
        static Type fromName(String name) {
            for (Type type : values()) {
                // Matching ignores case, so "Stream" and "STREAM" both give LIVE_STREAM; a null or
                // unknown name falls through to REMOTE_FILE.
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    /**
     * EMPTY is one shared instance with public fields, so changing it changes what every caller of
     * empty() sees.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        // The read order must match writeToParcel exactly; moving a field in one method without
        // the other mixes the fields up.
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        description = in.readString();
        // The type travels as its constant name, such as LIVE_STREAM, not as its array name, which
        // is why this uses valueOf rather than fromName.
        type = Type.valueOf(in.readString());
    }

    /**
     * The shared instance that stands for no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The last segment of a path or address, for example "b.mp3" for "http://a/b.mp3".
     */
    public static String getBaseName(String uri) {
        int index = uri.lastIndexOf('/');
        // Without any slash the whole string comes back, so "b.mp3" gives "b.mp3".
        return (index >= 0) ? uri.substring(index + 1) : uri;
    }

    /**
     * True when both items are present and name the same sound.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // Only the uri is compared, so the same address under a different title still counts as
        // the same track; a null on either side gives false.
        return a != null && b != null && ObjectUtils.areEqual(a.uri, b.uri);
    }

    /**
     * The title that lists and the player show: the track's own, or its uri when it has none.
     */
    public String getDisplayTitle() {
        // A null or zero-length title falls back to the uri.
        return (title != null && title.length() > 0) ? title : uri;
    }

    /**
     * Only an address on the network is worth sharing; a bundled file name is not.
     */
    public boolean shouldShareUrl() {
        // Remote files and live streams both qualify.
        return type != Type.ASSET;
    }

    /**
     * Remote files can be saved to the cache; bundled sounds are already on the device.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(year, other.year)
                && ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone agrees with equals, which also requires equal uris; items that
        // differ only in other fields just share a hash.
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
