package com.LanmeZo.sansinternet;

/**
 * Fallback without metadata: shows dialog 2 with only the title and path filled in.
 */
final class Audioplayer_1584744247_29cf026618$18 implements Runnable {
    final Audioplayer_1584744247_29cf026618 outer;
    final AudioItem item;
    Audioplayer_1584744247_29cf026618$18(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void run() {
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.loadAlbumArt();
        outer.infoReady = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
