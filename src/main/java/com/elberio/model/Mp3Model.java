/*
 * Holds one audio file for merging and makes it Parcelable. The Parcel constructor reads id,
 * title, artist, path and duration in exactly the order and types that writeToParcel writes them:
 * a long, three strings, then an int. The two must change together, or every later field is read
 * from the wrong place. CREATOR is the hook Android uses to rebuild single instances and arrays
 * from a Parcel.
 */
package com.elberio.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An audio file to merge: its MediaStore id (0 when added by path), tags, path and length in ms.
 */
public class Mp3Model implements Parcelable {
    private long id;
    private String title;
    private String artist;
    private String path;
    private int duration;

    public Mp3Model() {
    }

    /**
     * Expects a Parcel positioned at data written by writeToParcel, and consumes exactly those
     * five values.
     */
    protected Mp3Model(Parcel in) {
        id = in.readLong();
        title = in.readString();
        artist = in.readString();
        path = in.readString();
        duration = in.readInt();
    }

    public static final Creator<Mp3Model> CREATOR = new Creator<Mp3Model>() {
        @Override
        public Mp3Model createFromParcel(Parcel in) {
            return new Mp3Model(in);
        }

        @Override
        public Mp3Model[] newArray(int size) {
            return new Mp3Model[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(path);
        dest.writeInt(duration);
    }

    /**
     * Zero because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
