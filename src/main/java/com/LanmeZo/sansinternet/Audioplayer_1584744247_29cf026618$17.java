package com.LanmeZo.sansinternet;

/**
 * Fills the info fields from track metadata, then shows dialog 2 after removing dialog 3.
 */
final class Audioplayer_1584744247_29cf026618$17 implements MetadataCallback {
    final Audioplayer_1584744247_29cf026618 outer;
    final AudioItem item;
    Audioplayer_1584744247_29cf026618$17(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onMetadata(TrackMetadata trackInfo) {
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.infoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than keeping values from an
        // earlier item.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.loadAlbumArt();
        // infoReady is set before updateContent so the refresh sees complete fields.
        outer.infoReady = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
