package com.elberio.model;

/**
 * A MediaStore video bucket (a folder of videos) and how many videos it holds.
 */
public class VideoAlbum {
    private final long id;
    private final String name;
    private final int count;

    public VideoAlbum(long id, String name, int count) {
        this.id = id;
        this.name = name;
        this.count = count;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getVideoCount() {
        return count;
    }
}
