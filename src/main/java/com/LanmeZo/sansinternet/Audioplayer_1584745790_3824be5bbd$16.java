package com.LanmeZo.sansinternet;

final class Audioplayer_1584745790_3824be5bbd$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1584745790_3824be5bbd outer;
    final AudioItem item;

    Audioplayer_1584745790_3824be5bbd$16(Audioplayer_1584745790_3824be5bbd audioplayer, AudioItem audioitem) {
        outer = audioplayer;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Passes the item captured at request time, so the result is applied to that item even if
        // playback has moved on.
        Audioplayer_1584745790_3824be5bbd.readTrackMetadata(outer, item, trackinfo);
    }

    @Override
    public final void onStatus(String message, int code) {
        switch (code) {
        // Only these two codes record the message as an error; other codes are ignored and leave
        // any earlier error in place.
        case TrackInfoLoader.STATUS_NOT_CACHED:
        case TrackInfoLoader.STATUS_NO_CACHE:
            outer.trackInfoError = message;
            break;

        default:
            break;
        }
    }
}
