package com.obvador.pikatanruakruak.ampuhmp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from, its title and description, and the artist, album
 * and year when they are known.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track plays from: a bundled asset, a remote file, or a live stream.
     */
    public enum Source {
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }

        /**
         * A track's type is its MIME type, or "live" for a live stream; an http(s) url is remote,
         * anything else a file in the app's assets.
         */
        static Source of(String url, String type) {
            if ("live".equalsIgnoreCase(type)) {
                return LIVE_STREAM;
            }
            return url.startsWith("http://") || url.startsWith("https://") ? REMOTE : ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The "no track" item, which matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && a.matches(b);
    }

    /**
     * True when both items play the same url.
     */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    /**
     * True for a track played from the network, whose url is worth sharing.
     */
    public boolean isRemote() {
        return source != Source.ASSET;
    }

    public boolean isLocalAsset() {
        return source == Source.ASSET;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
