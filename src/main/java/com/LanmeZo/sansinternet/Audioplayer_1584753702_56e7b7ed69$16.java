package com.LanmeZo.sansinternet;

final class Audioplayer_1584753702_56e7b7ed69$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1584753702_56e7b7ed69 this$0;
    final AudioItem val$item;

    Audioplayer_1584753702_56e7b7ed69$16(final Audioplayer_1584753702_56e7b7ed69 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        Audioplayer_1584753702_56e7b7ed69.access$3300(this.this$0, this.val$item, trackInfo);
    }
    
    @Override
    public final void onStatus(final String s, final int n) {
        // Only error codes -3 and -1 keep their message for display; any other code is dropped.
        if (n == -3 || n == -1) {
            this.this$0.trackInfoMessage = s;
        }
    }
}
