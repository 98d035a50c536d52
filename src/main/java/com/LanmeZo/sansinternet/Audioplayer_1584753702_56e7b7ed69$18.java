package com.LanmeZo.sansinternet;

final class Audioplayer_1584753702_56e7b7ed69$18 implements Runnable {
    final Audioplayer_1584753702_56e7b7ed69 outer;
    final AudioItem item;

    Audioplayer_1584753702_56e7b7ed69$18(final Audioplayer_1584753702_56e7b7ed69 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.metadataTitle = item.title;
        outer.metadataArtist = "";
        outer.metadataAlbum = "";
        outer.metadataGenre = "";
        outer.metadataComment = "";
        outer.metadataFilePath = item.path;
        outer.loadAlbumArt();
        outer.showingMetadataDialog = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
