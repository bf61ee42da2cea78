/*
 * Holds six string fields that Gson fills from JS JSON and that travel through parcels as part of
 * a TrackQueue; only getters are exposed, so a track is not changed after it is built.
 */
package com.cybevio.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a TrackQueue, as JS sends it (Gson maps the fields by name).
 */
public class TrackData implements Parcelable {

    private String id;
    private String link;
    private String offlinePath;
    private String title;
    private String artist;
    private String albumName;

    /**
     * Reads the strings in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every field by a slot, so a title would land in artist.
     */
    protected TrackData(Parcel in) {
        id = in.readString();
        link = in.readString();
        offlinePath = in.readString();
        title = in.readString();
        artist = in.readString();
        albumName = in.readString();
    }

    /**
     * TrackQueue hands this CREATOR to createTypedArrayList to rebuild its track list.
     */
    public static final Creator<TrackData> CREATOR = new Creator<TrackData>() {
        @Override
        public TrackData createFromParcel(Parcel in) {
            return new TrackData(in);
        }

        @Override
        public TrackData[] newArray(int size) {
            return new TrackData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(link);
        dest.writeString(offlinePath);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(albumName);
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public String getOfflinePath() {
        return offlinePath;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbumName() {
        return albumName;
    }
}
