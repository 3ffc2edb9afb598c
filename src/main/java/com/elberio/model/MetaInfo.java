package com.elberio.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The ID3 tags that MediaUtils.saveMetaInfo writes into a converted file. The genre is an ID3v1
 * genre number (-1 for none); the artwork is a frame of the video at artworkPath when
 * artworkFromVideo is set, else the image at that URI ("" for no artwork).
 */
public class MetaInfo implements Parcelable {
    private String track;
    private String artist;
    private String title;
    private String album;
    private String year;
    private String comment;
    private String composer;
    private String publisher;
    private String originalArtist;
    private String albumArtist;
    private String copyright;
    private String url;
    private String encoder;
    private String artworkPath = "";
    private int genre = -1;
    private boolean artworkFromVideo;

    public MetaInfo() {
    }

    protected MetaInfo(Parcel in) {
        track = in.readString();
        artist = in.readString();
        title = in.readString();
        album = in.readString();
        year = in.readString();
        comment = in.readString();
        composer = in.readString();
        publisher = in.readString();
        originalArtist = in.readString();
        albumArtist = in.readString();
        copyright = in.readString();
        url = in.readString();
        encoder = in.readString();
        artworkPath = in.readString();
        genre = in.readInt();
        artworkFromVideo = in.readInt() != 0;
    }

    public static final Creator<MetaInfo> CREATOR = new Creator<MetaInfo>() {
        @Override
        public MetaInfo createFromParcel(Parcel in) {
            return new MetaInfo(in);
        }

        @Override
        public MetaInfo[] newArray(int size) {
            return new MetaInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(track);
        dest.writeString(artist);
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(comment);
        dest.writeString(composer);
        dest.writeString(publisher);
        dest.writeString(originalArtist);
        dest.writeString(albumArtist);
        dest.writeString(copyright);
        dest.writeString(url);
        dest.writeString(encoder);
        dest.writeString(artworkPath);
        dest.writeInt(genre);
        dest.writeInt(artworkFromVideo ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTrack() {
        return track;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getComment() {
        return comment;
    }

    public String getComposer() {
        return composer;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getOriginalArtist() {
        return originalArtist;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getCopyright() {
        return copyright;
    }

    public String getUrl() {
        return url;
    }

    public String getEncoder() {
        return encoder;
    }

    public String getArtworkPath() {
        return artworkPath;
    }

    public int getGenre() {
        return genre;
    }

    public boolean isArtworkFromVideo() {
        return artworkFromVideo;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtworkPath(String artworkPath) {
        this.artworkPath = artworkPath;
    }

    public void setArtworkFromVideo(boolean artworkFromVideo) {
        this.artworkFromVideo = artworkFromVideo;
    }
}
