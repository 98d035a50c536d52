package com.LanmeZo.sansinternet;

final class Audioplayer_1584745790_3824be5bbd$18 implements Runnable {
    final Audioplayer_1584745790_3824be5bbd this$0;
    final AudioItem val$audioItem;

    Audioplayer_1584745790_3824be5bbd$18(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$audioItem = audioitem;
    }

    @Override
    public final void run() {
        // This mirrors the metadata callback's empty case.
        this$0.removeDialog(3);
        Audioplayer_1584745790_3824be5bbd.access$5300(this$0);
        this$0.infoTitle = val$audioItem.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoComment = "";
        this$0.infoPath = val$audioItem.path;
        // Only title and path come from the item; every other field is blanked.
        Audioplayer_1584745790_3824be5bbd.access$5100(this$0);
        this$0.trackInfoReady = true;
        Audioplayer_1584745790_3824be5bbd.access$5500(this$0);
        this$0.showDialog(2);
    }
}
