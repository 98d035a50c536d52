package com.LanmeZo.sansinternet;

final class Audioplayer_1584753702_56e7b7ed69$17 implements MetadataCallback {
    final Audioplayer_1584753702_56e7b7ed69 this$0;
    final AudioItem val$item;

    Audioplayer_1584753702_56e7b7ed69$17(final Audioplayer_1584753702_56e7b7ed69 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    /**
     * Fields are filled in before showDialog(2) so that the dialog reads the new values.
     */
    @Override
    public final void onMetadata(final TrackMetadata trackMetadata) {
        this.this$0.removeDialog(3);
        Audioplayer_1584753702_56e7b7ed69.access$5300(this.this$0);
        this.this$0.metadataTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.metadataArtist = trackMetadata.artist;
            this.this$0.metadataAlbum = trackMetadata.album;
            this.this$0.metadataGenre = trackMetadata.genre;
        }
        else {
            this.this$0.metadataArtist = "";
            this.this$0.metadataAlbum = "";
            this.this$0.metadataGenre = "";
        }
        this.this$0.metadataComment = "";
        this.this$0.metadataFilePath = this.val$item.path;
        Audioplayer_1584753702_56e7b7ed69.access$5100(this.this$0);
        this.this$0.showingMetadataDialog = true;
        Audioplayer_1584753702_56e7b7ed69.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
