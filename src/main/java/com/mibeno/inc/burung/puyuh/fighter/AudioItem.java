package com.mibeno.inc.burung.puyuh.fighter;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The screens hand it around in bundles and intents, so it is
 * Parcelable. A uri without a scheme names a file in the app's assets (under the playlist's
 * folder); an http(s) uri names a remote file or stream.
 */
public class AudioItem implements Parcelable {

    /** The kind of track, as written in a screen's track-types array (case ignored). */
    public enum Type {
        /** A file that plays to its end: an asset or a remote file. */
        FILE,
        /** A live stream (Shoutcast/Icecast), which has no end. */
        STREAM,
        /** A list of tracks (an M3U file), which the playlist manager expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static Type parse(String s) {
            for (Type t : values()) {
                // Case and surrounding spaces are ignored, so " stream " gives STREAM; null, blank
                // or unknown text gives FILE.
                if (t.name().equalsIgnoreCase(s == null ? "" : s.trim())) {
                    return t;
                }
            }
            return FILE;
        }
    }

    /**
     * Its uri is null, so isSameAs matches it with nothing, not even itself; only areSame's
     * identity check does.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The placeholder that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        // No colon means no scheme: "song.mp3" is an asset, an "http:" uri is not.
        return uri != null && uri.length() > 0 && !uri.contains(":");
    }

    /** A remote file that can be downloaded to the cache. */
    public boolean isCacheable() {
        // PLAYLIST items are left out because the playlist manager expands them into their tracks.
        return hasShareableUri() && type != Type.PLAYLIST;
    }

    /** An http(s) uri, worth adding to a share text. */
    public boolean hasShareableUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        // Two items with a null uri are never the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type must be non-null here; createFromParcel reads the fields back in this exact
        // order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so uri, title and description are read
            // in write order; type follows last.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
