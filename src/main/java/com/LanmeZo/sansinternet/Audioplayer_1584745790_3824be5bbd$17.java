package com.LanmeZo.sansinternet;

final class Audioplayer_1584745790_3824be5bbd$17 implements MetadataCallback {
    final Audioplayer_1584745790_3824be5bbd this$0;
    final AudioItem val$audioItem;

    Audioplayer_1584745790_3824be5bbd$17(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$audioItem = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        // Dialog 3 is closed before dialog 2 is shown, so the two are never up together.
        this$0.removeDialog(3);
        Audioplayer_1584745790_3824be5bbd.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;
        // With no metadata, artist, album and year become empty strings rather than null, so the
        // info dialog can show them directly.
        if (trackmetadata != null) {
            this$0.infoArtist = trackmetadata.artist;
            this$0.infoAlbum = trackmetadata.album;
            this$0.infoYear = trackmetadata.year;
        } else {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        this$0.infoComment = "";
        this$0.infoPath = val$audioItem.path;
        Audioplayer_1584745790_3824be5bbd.access$5100(this$0);
        // The ready flag is set before showDialog so the dialog builder finds the fields filled
        // in.
        this$0.trackInfoReady = true;
        Audioplayer_1584745790_3824be5bbd.access$5500(this$0);
        this$0.showDialog(2);
    }
}
