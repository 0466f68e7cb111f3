/*
 * Turns an MP3 byte stream into five tag strings. read copies the stream to a temporary file, lets
 * mp3agic parse it, and fills a TrackMetadata from whichever ID3 tag is present. A result whose
 * fields are all null means an MP3 with no tag, while a null result means the data was not an MP3.
 */
package com.zalnovik.rachid.androapp2020;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The tags of an MP3 file. A missing tag is null.
 */
final class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;

    /**
     * Copies the stream into a temp file (Mp3File reads a path), reads its ID3v2 tag, else its
     * ID3v1 tag, and deletes the file. The stream is closed. Null when the data is no MP3.
     */
    static TrackMetadata read(InputStream in) throws IOException {
        File file = File.createTempFile("trackinfo", ".mp3");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // The stream is copied in 8 KB chunks; read returns -1 only at end of stream, and
                // count may be less than the buffer, so only count bytes are written each time.
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            Mp3File mp3 = new Mp3File(file);
            // In mp3agic an ID3v2 tag also implements ID3v1, so one variable holds either kind;
            // the v2 tag wins when the file has both.
            ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.getId3v1Tag();
            TrackMetadata metadata = new TrackMetadata();
            if (tag != null) {
                metadata.title = tag.getTitle();
                metadata.artist = tag.getArtist();
                metadata.album = tag.getAlbum();
                metadata.year = tag.getYear();
                // ID3v2.4 keeps the year in the recording time.
                if (metadata.year == null && tag instanceof ID3v24Tag) {
                    metadata.year = ((ID3v24Tag) tag).getRecordingTime();
                }
                metadata.genre = tag.getGenreDescription();
            }
            return metadata;
        } catch (UnsupportedTagException | InvalidDataException | IllegalArgumentException e) {
            // mp3agic throws IllegalArgumentException for a file shorter than an ID3v1 tag.
            return null;
        } finally {
            // Runs on every exit, including the null return and an IOException from Mp3File, which
            // is not caught and reaches the caller.
            file.delete();
        }
    }
}
