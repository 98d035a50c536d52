package com.LanmeZo.sansinternet;

/**
 * The tags read from a track's file; a missing tag is an empty string.
 */
public class TrackMetadata {
    public final String artist;
    public final String album;
    public final String year;
    public final String genre;

    /**
     * Null tags become "", so no field is ever null.
     */
    public TrackMetadata(String artist, String album, String year, String genre) {
        this.artist = artist != null ? artist : "";
        this.album = album != null ? album : "";
        this.year = year != null ? year : "";
        this.genre = genre != null ? genre : "";
    }
}
