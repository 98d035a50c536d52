package com.LanmeZo.sansinternet;

/**
 * One track of a playlist. The path is the track's file: the key under which the audio cache
 * keeps it, relative to the tracks' address or a whole URI.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String description;
    public final String trackType;
    /**
     * Unlike the other fields, duration can be set after construction.
     */
    public long duration;

    public AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
