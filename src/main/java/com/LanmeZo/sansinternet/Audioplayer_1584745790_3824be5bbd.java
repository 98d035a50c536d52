package com.LanmeZo.sansinternet;

/**
 * The player screen under an earlier name, with the fields its $16 to $19 set.
 */
public class Audioplayer_1584745790_3824be5bbd extends AudioPlayerActivity {
    String infoPath;
    boolean trackInfoReady;
}
