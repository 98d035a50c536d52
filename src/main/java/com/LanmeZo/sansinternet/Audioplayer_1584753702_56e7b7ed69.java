package com.LanmeZo.sansinternet;

/**
 * The player screen under an earlier name, with the fields its $16 to $19 set.
 */
public class Audioplayer_1584753702_56e7b7ed69 extends AudioPlayerActivity {
    String trackInfoMessage;
    String metadataTitle;
    String metadataArtist;
    String metadataAlbum;
    String metadataGenre;
    String metadataComment;
    String metadataFilePath;
    boolean showingMetadataDialog;
}
