/*
 * Describes one track source with its tags and type. It tells from its URI whether the track is a
 * web link, an asset or cacheable. It compares items by URI, title and type, and it crosses
 * component boundaries as a Parcelable.
 */
package com.galmerio.alviadut;

import android.os.Parcel;
import android.os.Parcelable;

public class AudioItem implements Parcelable {
    // What a track source is: an audio file (an asset, a file or a URL), a live stream, or a
    // playlist file (.m3u, .pls) that expands into its tracks.
    public enum Type {
        AUDIO, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Matches case-insensitively; an unknown or null name falls back to AUDIO, so "stream"
         * gives STREAM and "mp3" gives AUDIO.
         */
        static Type of(String name) {
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return AUDIO;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.AUDIO);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String uri;
    public String description;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isWebLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    public boolean isCacheable() {
        return isWebLink() && !type.isLiveStream();
    }

    public boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // artist, album, year and description are ignored, so an item with new tags still counts
        // as the same track.
        return a != null && b != null && eq(a.uri, b.uri) && eq(a.title, b.title) && a.type == b.type;
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel's reads exactly; the constructor's four
        // values come first.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads follow the order in which the
            // values were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()));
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
