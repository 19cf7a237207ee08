/*
 * Holds one playlist track's URI, texts and MediaType, and compares tracks by type and URI only.
 * It is Parcelable so tracks can travel in intents; all seven fields are written and read in the
 * same order, and the type goes by its enum name.
 */
package com.peldano.raftaar;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Its media type decides where it is played from: an asset in the
 * playlist's folder, a downloadable URL, or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * The track types named in the track_types arrays. A playlist entry is an M3U file in the
     * playlist's asset folder whose entries become streams when the playlist is expanded.
     */
    public enum MediaType {
        ASSET("asset"),
        URL("url"),
        STREAM("stream"),
        PLAYLIST("playlist");

        /**
         * The lowercase name used in the resources; fromName matches it without regard to case.
         */
        final String typeName;

        MediaType(String typeName) {
            this.typeName = typeName;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown names are taken as URLs.
         */
        public static MediaType fromName(String name) {
            for (MediaType type : values()) {
                if (type.typeName.equalsIgnoreCase(name)) {
                    return type;
                }
            }
            // Example: "Stream" gives STREAM, while null, empty or "video" give URL.
            return URL;
        }
    }

    /**
     * Never matches any track, even one with the same empty URI and URL type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", MediaType.URL);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public MediaType mediaType;

    public AudioItem(String uri, String title, String description, MediaType mediaType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.mediaType = mediaType;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one must be made to
     * the other.
     */
    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        // A type name not in the enum throws here.
        mediaType = MediaType.valueOf(in.readString());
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

    /**
     * The shared item that matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return mediaType == MediaType.ASSET;
    }

    /**
     * Only URL tracks can be kept in the download cache.
     */
    public boolean isDownloadable() {
        return mediaType == MediaType.URL;
    }

    /**
     * Remote tracks have a link that means something outside the app.
     */
    public boolean hasShareableUri() {
        // Example: a STREAM with an empty uri gives false, and an ASSET gives false whatever its
        // uri.
        return (mediaType == MediaType.URL || mediaType == MediaType.STREAM) && !TextUtils.isEmpty(uri);
    }

    /**
     * Same track: same URI and type. The empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        // Titles and texts are ignored, so two items with the same URI and type match even with
        // different titles; TextUtils.equals counts two null URIs as equal.
        return other != null && other != EMPTY && this != EMPTY
                && mediaType == other.mediaType && TextUtils.equals(uri, other.uri);
    }

    public static boolean areEqual(AudioItem a, AudioItem b) {
        // The same reference, including two nulls, counts as equal; otherwise a null first
        // argument gives false.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(mediaType.name());
    }
}
