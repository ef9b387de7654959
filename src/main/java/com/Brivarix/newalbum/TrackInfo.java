/*
 * Moves a track's four tags between components as a Parcelable. One constructor fills them from a
 * MediaMetadataRetriever, and the other rebuilds them from a parcel through CREATOR.
 */
package com.Brivarix.newalbum;

import android.media.MediaMetadataRetriever;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The tags of a track: title, artist, album and year. A tag the file doesn't have is null.
 */
public class TrackInfo implements Parcelable
{
    public String title;
    public String artist;
    public String album;
    public String year;

    /**
     * Reads the tags from a retriever whose data source is set.
     */
    TrackInfo(MediaMetadataRetriever retriever)
    {
        // extractMetadata gives null for a tag the source lacks, which is how absent tags stay
        // null.
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private TrackInfo(Parcel in)
    {
        // Reads the tags in the order writeToParcel writes them: title, artist, album, year.
        // Changing one order without the other swaps the tags.
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeString accepts null, so missing tags come back as null after unparcelling.
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<TrackInfo> CREATOR = new Parcelable.Creator<TrackInfo>()
    {
        @Override
        public TrackInfo createFromParcel(Parcel in)
        {
            return new TrackInfo(in);
        }

        @Override
        public TrackInfo[] newArray(int size)
        {
            return new TrackInfo[size];
        }
    };
}
