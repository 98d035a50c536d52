package com.LanmeZo.sansinternet;

final class AudioItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioItemTrackInfoListener(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        outer = audioPlayerActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo TrackInfo) {
        AudioPlayerActivity.access$3300(outer, item, TrackInfo);
    }

    @Override
    public final void onStatus(String msg, int status) {
        // Only statuses -3 and -1 are kept as the error message; any other status is ignored.
        if (status == -3 || status == -1) {
            outer.trackInfoError = msg;
        }
    }
}
