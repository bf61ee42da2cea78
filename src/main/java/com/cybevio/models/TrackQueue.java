/*
 * Carries the queue state between JS, the module and MusicService: Gson fills it from JSON,
 * Parcelable carries it inside intent extras to onStartCommand, and the service updates the
 * position, state and timing fields through the setters. Album, artist and track list have no
 * setters, so they stay as built.
 */
package com.cybevio.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * The play queue that JS sends and gets back as JSON (Gson maps the fields by name); it reaches
 * MusicService parceled in an intent.
 */
public class TrackQueue implements Parcelable {

    private String from;
    private String state;
    /**
     * Index into trackList; the tests show 3 refused for a three-track list, and skips keeping it
     * between 0 and the last index.
     */
    private int currentTrackPosition;
    /**
     * Position and duration are in milliseconds, for example 42000 after a seek to 42 s of a
     * 180000 ms track.
     */
    private int currentAudioPosition;
    private int currentAudioDuration;
    private String albumTitle;
    private String artistName;
    private List<TrackData> trackList;

    /**
     * Order must mirror writeToParcel: two strings, three ints, two strings, then the typed list;
     * any mismatch misreads every later field.
     */
    protected TrackQueue(Parcel in) {
        from = in.readString();
        state = in.readString();
        currentTrackPosition = in.readInt();
        currentAudioPosition = in.readInt();
        currentAudioDuration = in.readInt();
        albumTitle = in.readString();
        artistName = in.readString();
        // A null list written by writeTypedList comes back as null, and an empty one comes back as
        // an empty list.
        trackList = in.createTypedArrayList(TrackData.CREATOR);
    }

    public static final Creator<TrackQueue> CREATOR = new Creator<TrackQueue>() {
        @Override
        public TrackQueue createFromParcel(Parcel in) {
            return new TrackQueue(in);
        }

        @Override
        public TrackQueue[] newArray(int size) {
            return new TrackQueue[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(from);
        dest.writeString(state);
        dest.writeInt(currentTrackPosition);
        dest.writeInt(currentAudioPosition);
        dest.writeInt(currentAudioDuration);
        dest.writeString(albumTitle);
        dest.writeString(artistName);
        dest.writeTypedList(trackList);
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public int getCurrentTrackPosition() {
        return currentTrackPosition;
    }

    public void setCurrentTrackPosition(int currentTrackPosition) {
        this.currentTrackPosition = currentTrackPosition;
    }

    public int getCurrentAudioPosition() {
        return currentAudioPosition;
    }

    public void setCurrentAudioPosition(int currentAudioPosition) {
        this.currentAudioPosition = currentAudioPosition;
    }

    public int getCurrentAudioDuration() {
        return currentAudioDuration;
    }

    public void setCurrentAudioDuration(int currentAudioDuration) {
        this.currentAudioDuration = currentAudioDuration;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public String getArtistName() {
        return artistName;
    }

    public List<TrackData> getTrackList() {
        return trackList;
    }
}
