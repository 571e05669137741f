package com.selratia.abdellah_mani3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/** One track of a playlist: a bundled asset, a file at a URL or a live stream. */
public class AudioItem implements Parcelable
{
    /** What a track is; the names are the values of the screens' track type arrays. */
    public enum Type
    {
        /** A file in the app's assets. */
        ASSET,
        /** A file at a URL. */
        URL,
        /** A live stream at a URL; it has a status page and no end. */
        STREAM,
        /** A playlist file at a URL that the playlist manager expands into its entries. */
        PLAYLIST;

        /**
         * Only STREAM counts as live; PLAYLIST does not.
         */
        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    /**
     * EMPTY matches no item under isSameAs, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A placeholder that is the same as no track. */
    public static AudioItem empty()
    {
        return EMPTY;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    /** Whether the track is addressed by a URL, which share texts carry. */
    public boolean isUrl()
    {
        // True for URL, STREAM and PLAYLIST alike.
        return type != Type.ASSET;
    }

    /** Whether the track is a file at a URL that can be downloaded to the cache. */
    public boolean isDownloadable()
    {
        return type == Type.URL;
    }

    public boolean isSameAs(AudioItem other)
    {
        // EMPTY on either side gives false, so areSame(EMPTY, EMPTY) is false.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
                && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description) && TextUtils.equals(album, other.album)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(year, other.year);
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // Two nulls count as the same; null and a track do not.
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        // The order must match createFromParcel: uri, title, description, type, album, artist,
        // year. type is written by name and must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Java evaluates arguments left to right, so the three reads take uri, title and
            // description in written order.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
