package com.LanmeZo.sansinternet;

/**
 * The player screen under an earlier name, with the fields its $16 to $19 set.
 */
public class Audioplayer_1584744247_29cf026618 extends AudioPlayerActivity {
    String lastErrorMessage;
    String infoPath;
    boolean infoReady;
}
