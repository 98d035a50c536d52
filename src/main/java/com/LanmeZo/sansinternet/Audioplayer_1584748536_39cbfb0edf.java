package com.LanmeZo.sansinternet;

/**
 * The player screen under an earlier name, with the fields its $16 to $19 set.
 */
public class Audioplayer_1584748536_39cbfb0edf extends AudioPlayerActivity {
    String errorMessage;
    String trackName;
    String artist;
    String album;
    String genre;
    String year;
    long duration;
    boolean hasTrackInfo;
}
