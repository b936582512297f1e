package com.Valremex.Sounds.Notification.Effects.Music.Ringtones;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sound of a playlist: where it comes from (type and uri) and what it is called.
 */
public class AudioItem implements Parcelable {

    /**
     * Kinds of sound, as named in the track-types resource arrays.
     */
    public enum Type {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A file on a web server, which can be downloaded. */
        REMOTE_FILE,
        /** A live stream on a web server. */
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem NONE = new AudioItem(Type.ASSET, "", "", "");

    public Type type;
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;

    public AudioItem(Type type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /**
     * The item that stands for no sound: empty uri and title.
     */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Remote files and streams are on a web server: they are shared by their address.
     */
    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Only what is on a web server can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return isWebLink();
    }

    /**
     * The uri trimmed, without a file:// scheme or trailing slashes; "" for null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.startsWith("file://")) {
            normalized = normalized.substring("file://".length());
        }
        while (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    /**
     * Whether two items are the same sound: same type and uri (normalized, any case). Null is the
     * same as nothing.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return type == other.type
                && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[] { type, uri, title, description, artist, album, year });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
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
