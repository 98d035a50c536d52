package com.LanmeZo.sansinternet;

final class Audioplayer_1584745790_3824be5bbd$17 implements MetadataCallback {
    final Audioplayer_1584745790_3824be5bbd outer;
    final AudioItem item;

    Audioplayer_1584745790_3824be5bbd$17(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is closed before dialog 2 is shown, so the two are never up together.
        outer.removeDialog(3);
        outer.clearAlbumArt();
        outer.infoTitle = item.title;
        // With no metadata, artist, album and year become empty strings rather than null, so the
        // info dialog can show them directly.
        if (trackmetadata != null) {
            outer.infoArtist = trackmetadata.artist;
            outer.infoAlbum = trackmetadata.album;
            outer.infoYear = trackmetadata.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoPath = item.path;
        outer.loadAlbumArt();
        // The ready flag is set before showDialog so the dialog builder finds the fields filled
        // in.
        outer.trackInfoReady = true;
        outer.updateContent();
        outer.showDialog(2);
    }
}
