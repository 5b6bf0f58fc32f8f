package com.alleRel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is, what it is called and who made it.
 * It travels in Intents and Bundles, so it is Parcelable.
 */
public class AudioItem implements Parcelable {
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.URL);

    public String uri;
    public String title;
    public String description;
    public String author;
    public String composer;
    public String copyright;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    // the item that stands for no track
    public static AudioItem empty() {
        return EMPTY;
    }

    // null-safe: the two items are the same track
    public static boolean same(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        return other != null && type == other.type && uri != null && uri.equals(other.uri);
    }

    // a remote file can be downloaded into the cache; an asset or a stream can't
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    public boolean hasShareableUri() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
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
        out.writeString(author);
        out.writeString(composer);
        out.writeString(copyright);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.author = in.readString();
            item.composer = in.readString();
            item.copyright = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
