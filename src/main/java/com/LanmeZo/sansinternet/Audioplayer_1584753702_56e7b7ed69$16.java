package com.LanmeZo.sansinternet;

final class Audioplayer_1584753702_56e7b7ed69$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1584753702_56e7b7ed69 outer;
    final AudioItem item;

    Audioplayer_1584753702_56e7b7ed69$16(final Audioplayer_1584753702_56e7b7ed69 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audioplayer_1584753702_56e7b7ed69.readTrackMetadata(outer, item, trackInfo);
    }
    
    @Override
    public final void onStatus(final String message, final int status) {
        // Only these two error codes keep their message for display; any other code is dropped.
        if (status == TrackInfoLoader.STATUS_NOT_CACHED || status == TrackInfoLoader.STATUS_NO_CACHE) {
            outer.trackInfoMessage = message;
        }
    }
}
