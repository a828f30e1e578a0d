package com.mivorio.dev666623.app682680;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: its texts, its address and its kind (live stream, bundled asset or
 * remote file), read from the station's *_track_types value.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track; its *_track_types value is the lower-case name ("live", "asset",
     * "remote").
     */
    enum TrackType {
        LIVE, ASSET, REMOTE;

        boolean isLiveStream() {
            return this == LIVE;
        }

        /**
         * The match is case-insensitive; an unknown or null value gives REMOTE.
         */
        static TrackType parse(String value) {
            for (TrackType type : values()) {
                if (type.name().equalsIgnoreCase(value)) {
                    return type;
                }
            }
            return REMOTE;
        }
    }

    String title;
    String description;
    String artist;
    String album;
    String year;
    String uri;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.REMOTE);
    }

    /**
     * Two items are the same track when both are there and have the same address.
     */
    static boolean areSame(AudioItem a, AudioItem b) {
        // A null first item gives false, even when both items are null.
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        // Two items with null addresses count as the same.
        return other != null && TextUtils.equals(uri, other.uri);
    }

    /**
     * A remote file can be downloaded into the audio cache; a live stream or an asset can't.
     */
    boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Live streams and remote files have a web address worth sharing; assets don't.
     */
    boolean isRemote() {
        // True for live streams as well, which isDownloadable rejects.
        return type != TrackType.ASSET;
    }

    /** A bundled track's path in the assets: relative to the playlist's folder when it has one. */
    String getAssetPath(String folder) {
        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
        // "a.mp3".
        return folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in CREATOR: uri, title, description,
        // type, artist, album, year.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the write order; the type
            // name is read back with valueOf.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
