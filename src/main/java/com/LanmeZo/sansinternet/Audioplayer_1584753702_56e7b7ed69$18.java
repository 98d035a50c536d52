package com.LanmeZo.sansinternet;

final class Audioplayer_1584753702_56e7b7ed69$18 implements Runnable {
    final Audioplayer_1584753702_56e7b7ed69 this$0;
    final AudioItem val$item;

    Audioplayer_1584753702_56e7b7ed69$18(final Audioplayer_1584753702_56e7b7ed69 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1584753702_56e7b7ed69.access$5300(this.this$0);
        this.this$0.metadataTitle = this.val$item.title;
        this.this$0.metadataArtist = "";
        this.this$0.metadataAlbum = "";
        this.this$0.metadataGenre = "";
        this.this$0.metadataComment = "";
        this.this$0.metadataFilePath = this.val$item.path;
        Audioplayer_1584753702_56e7b7ed69.access$5100(this.this$0);
        this.this$0.showingMetadataDialog = true;
        Audioplayer_1584753702_56e7b7ed69.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
