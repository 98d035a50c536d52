package com.LanmeZo.sansinternet;

/**
 * What TrackInfoLoader found of a track: its file on the device.
 */
public class TrackInfo {
    /**
     * The cache's file path, which existed when the lookup ran.
     */
    public final String path;

    public TrackInfo(String path) {
        this.path = path;
    }
}
