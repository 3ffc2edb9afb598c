/*
 * Holds one MediaStore video and makes it Parcelable. writeToParcel writes int id, path, name, int
 * size and int duration, and the Parcel constructor reads them back in that same order, so a field
 * added, removed or retyped in one must be matched in the other. CREATOR rebuilds instances and
 * arrays from a Parcel.
 */
package com.elberio.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A video from MediaStore: id, file path, display name, size in bytes and length in ms.
 */
public class VideoModel implements Parcelable {
    private int id;
    private String path;
    private String name;
    private int size;
    private int duration;

    public VideoModel() {
    }

    /**
     * Reads the five values written by writeToParcel. A mismatch in order or type shifts every
     * later field.
     */
    protected VideoModel(Parcel in) {
        id = in.readInt();
        path = in.readString();
        name = in.readString();
        size = in.readInt();
        duration = in.readInt();
    }

    public static final Creator<VideoModel> CREATOR = new Creator<VideoModel>() {
        @Override
        public VideoModel createFromParcel(Parcel in) {
            return new VideoModel(in);
        }

        @Override
        public VideoModel[] newArray(int size) {
            return new VideoModel[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(name);
        dest.writeInt(size);
        dest.writeInt(duration);
    }

    /**
     * Zero because no file descriptors are written into the Parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
