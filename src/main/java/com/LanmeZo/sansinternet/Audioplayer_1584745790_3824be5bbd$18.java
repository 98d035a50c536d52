package com.LanmeZo.sansinternet;

final class Audioplayer_1584745790_3824be5bbd$18 implements Runnable {
    final Audioplayer_1584745790_3824be5bbd outer;
    final AudioItem item;

    Audioplayer_1584745790_3824be5bbd$18(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void run() {
        // This mirrors the metadata callback's empty case.
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        // Only title and path come from the item; every other field is blanked.
        outer.loadAlbumArt();
        outer.trackInfoReady = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
