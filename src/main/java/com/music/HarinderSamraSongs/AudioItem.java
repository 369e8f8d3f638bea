/*
 * Holds one playlist track: its URI, display texts and Type, plus tests on the URI and Parcel
 * support. isAsset, isRemote and isCacheable all read the URI through normalizeUri, so a null URI
 * acts as "" and surrounding spaces are ignored. isSame matches items by URI alone, ignoring case,
 * while equals compares every field exactly.
 */
package com.music.HarinderSamraSongs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. The uri is an asset path (relative to the playlist folder) or a URL.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Shared by every empty() call, so a change to its public fields shows in all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", null, null, Type.FILE);

    public String uri, title, description, artist, album, year;

    public Type type = Type.FILE;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** An asset path has no scheme. */
    public boolean isAsset() {
        return !normalizeUri(uri).contains("://");
    }

    public boolean isRemote() {
        String u = normalizeUri(uri).toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** A remote file that can be downloaded; a live stream never ends, so it cannot. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // False when either item is null; " A.mp3" and "a.mp3" match.
        return a != null && b != null && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal items always hash alike.
        return Objects.hash(uri, title, type);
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
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads follow writeToParcel's order exactly; type starts null and is set below.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
