package com.LanmeZo.sansinternet;

final class Audioplayer_1584745790_3824be5bbd$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1584745790_3824be5bbd this$0;
    final AudioItem val$audioItem;

    Audioplayer_1584745790_3824be5bbd$16(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$audioItem = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Passes the item captured at request time, so the result is applied to that item even if
        // playback has moved on.
        Audioplayer_1584745790_3824be5bbd.access$3300(this$0, val$audioItem, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        switch (code) {
        // Only codes -3 and -1 record the message as an error; other codes are ignored and leave
        // any earlier error in place.
        case -3:
        case -1:
            this$0.trackInfoError = message;
            break;

        default:
            break;
        }
    }
}
