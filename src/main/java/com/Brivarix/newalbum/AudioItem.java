package com.Brivarix.newalbum;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. For an ASSET track, url is the file name inside the playlist's asset
 * folder; for a URL or LIVE_STREAM track it is the address.
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET, URL, LIVE_STREAM;

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem()
    {
    }

    protected AudioItem(Parcel in)
    {
        url = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = (typeName != null) ? Type.valueOf(typeName) : null;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type != null) ? type.name() : null);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * An item with no track: empty texts.
     */
    public static AudioItem empty()
    {
        AudioItem item = new AudioItem();
        item.url = "";
        item.title = "";
        item.description = "";
        item.artist = "";
        item.album = "";
        item.year = "";
        item.type = Type.ASSET;
        return item;
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    public boolean isCustomUrl()
    {
        return type == Type.URL;
    }

    /**
     * Only URL tracks are downloaded into the cache; assets and live streams are not.
     */
    public boolean isCacheable()
    {
        return type == Type.URL;
    }

    /**
     * The url without surrounding blanks and without a trailing slash, so two spellings of one
     * address compare equal.
     */
    public static String normalizeUrl(String url)
    {
        if (url == null)
        {
            return null;
        }
        String normalized = url.trim();
        while (normalized.endsWith("/"))
        {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    public static boolean areEqual(AudioItem first, AudioItem second)
    {
        return (first == second) || ((first != null) && first.equals(second));
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        if (! (other instanceof AudioItem))
        {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return Objects.equals(url, item.url) && Objects.equals(title, item.title) && (type == item.type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(url, title, type);
    }
}
