package com.belvera.VideoToMp3;

import android.content.Context;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * Reads an MP3's title and artist (ID3v2, else ID3v1) and its length in ms. The constructor
 * throws when the file can't be read as an MP3.
 */
public class Mp3MetadataReader {
    public String title;
    public String artist;
    public int duration;

    public Mp3MetadataReader(Context context, String path)
            throws IOException, UnsupportedTagException, InvalidDataException {
        Mp3File file = new Mp3File(path);
        duration = (int) file.getLengthInMilliseconds();
        ID3v1 tag = file.hasId3v2Tag() ? file.getId3v2Tag() : file.getId3v1Tag();
        if (tag != null) {
            title = tag.getTitle();
            artist = tag.getArtist();
        }
    }
}
