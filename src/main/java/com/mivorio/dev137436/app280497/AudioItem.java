/*
 * Holds one track's source and display fields and passes them between components as a Parcelable.
 * The track type is parsed from resource codes by fromCode, and it decides how the uri is read and
 * which of the is... checks hold. Two items count as the same when their uri and type match,
 * whatever their titles.
 */
package com.mivorio.dev137436.app280497;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it comes from (uri, read according to its track type) and the
 * details the screens show.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track the track-type arrays name ("stream", "asset", "local", "cached",
     * "remote", "external", "feed").
     */
    public enum TrackType {
        LIVE_STREAM("stream"),
        ASSET("asset"),
        LOCAL_FILE("local"),
        CACHED_FILE("cached"),
        REMOTE_FILE("remote"),
        EXTERNAL("external"),
        FEED("feed");

        /**
         * The short code that the track-type arrays use.
         */
        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** Unknown or empty codes are read as a remote file. */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // Matches either the short code or the constant name, ignoring case, so "cached",
                // "CACHED_FILE" and "cached_file" all give CACHED_FILE. A null code matches
                // nothing and falls through to REMOTE_FILE.
                if (type.code.equalsIgnoreCase(code) || type.name().equalsIgnoreCase(code)) {
                    return type;
                }
            }
            return REMOTE_FILE;
        }
    }

    /**
     * One instance returned by every empty() call, so changing its public fields changes it for
     * all callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    public String title;
    public String uri;
    public String description;
    public String album;
    public String artist;
    public String year;
    public String date;
    /** Length in seconds, 0 when not known. */
    public int duration;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type becomes REMOTE_FILE, so this constructor never leaves trackType null.
        this.trackType = trackType != null ? trackType : TrackType.REMOTE_FILE;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so the two have to change
     * together.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        date = in.readString();
        duration = in.readInt();
        // The type travels by its constant name, not its code, and valueOf throws on any other
        // string.
        trackType = TrackType.valueOf(in.readString());
    }

    /** The shared item that stands for "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both name the same source. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Title, description and the other display fields play no part in sameness.
        return other != null && (uri == null ? other.uri == null : uri.equals(other.uri))
                && trackType == other.trackType;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isLocal() {
        // Assets count as local too, so isLocal holds for both ASSET and LOCAL_FILE.
        return trackType == TrackType.LOCAL_FILE || trackType == TrackType.ASSET;
    }

    public boolean isCached() {
        return trackType == TrackType.CACHED_FILE;
    }

    public boolean isExternal() {
        return trackType == TrackType.EXTERNAL;
    }

    /** A remote file can be downloaded into the cache. */
    public boolean isDownloadable() {
        return trackType == TrackType.REMOTE_FILE;
    }

    /** Only a web address means something to whoever the text is shared with. */
    public boolean isUriShareable() {
        return !isLocal() && !isCached() && uri != null
                && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(trackType.name());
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
