/*
 * Holds one playlist track's text fields and location, tells remote, asset and absolute-path uris
 * apart by their prefix, and compares items by uri and title. It travels between components as a
 * Parcelable, written and read field by field in one fixed order.
 */
package com.zalnovik.rachid.androapp2020;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playlist entry. The uri is an asset file name (in the playlist's audio folder), an absolute
 * path or an http(s) URL.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public String fileName;
    public TrackType trackType;

    AudioItem(String title, String description, String uri, TrackType trackType) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.trackType = trackType;
        // The last path segment of the uri.
        this.fileName = uri != null ? uri.substring(uri.lastIndexOf('/') + 1) : null;
    }

    /**
     * Stands for "no item": it matches no playlist entry.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /**
     * Two nulls are the same; a null and an item are not.
     */
    public static boolean isSame(AudioItem a, AudioItem b) {
        // The ternary keeps a null a from being dereferenced; with a non-null a, matches returns
        // false for a null b.
        return a == null ? b == null : a.matches(b);
    }

    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two nulls as equal, so items with null uri and null title match
        // each other; description, artist and the other fields are ignored.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        // Anything that is neither http(s) nor starts with "/" counts as an asset, e.g.
        // "intro.mp3"; a null uri is none of the three kinds.
        return !isRemote() && uri != null && !uri.startsWith("/");
    }

    public boolean isShareable() {
        return isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(uri);
        // fileName is not written, because the creator rebuilds it from uri through the
        // constructor. The order of these writes must match the reads in createFromParcel.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            String description = in.readString();
            // Java evaluates arguments left to right, so the uri string is read before the track
            // type name, the same order writeToParcel uses.
            AudioItem item = new AudioItem(title, description, in.readString(), TrackType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
