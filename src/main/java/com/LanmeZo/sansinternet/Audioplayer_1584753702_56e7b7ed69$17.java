package com.LanmeZo.sansinternet;

final class Audioplayer_1584753702_56e7b7ed69$17 implements MetadataCallback {
    final Audioplayer_1584753702_56e7b7ed69 outer;
    final AudioItem item;

    Audioplayer_1584753702_56e7b7ed69$17(final Audioplayer_1584753702_56e7b7ed69 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    /**
     * Fields are filled in before showDialog(2) so that the dialog reads the new values.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.metadataTitle = item.title;
        if (trackMetadata != null) {
            outer.metadataArtist = trackMetadata.artist;
            outer.metadataAlbum = trackMetadata.album;
            outer.metadataGenre = trackMetadata.genre;
        }
        else {
            outer.metadataArtist = "";
            outer.metadataAlbum = "";
            outer.metadataGenre = "";
        }
        outer.metadataComment = "";
        outer.metadataFilePath = item.path;
        outer.loadAlbumArt();
        outer.showingMetadataDialog = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
