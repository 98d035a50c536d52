package com.LanmeZo.sansinternet;

final class AudioItemTrackInfoListener implements TrackInfoLoader.TrackInfoListener {
    final AudioPlayerActivity outer;
    final AudioItem item;

    AudioItemTrackInfoListener(AudioPlayerActivity audioPlayerActivity, AudioItem audioItem) {
        outer = audioPlayerActivity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        AudioPlayerActivity.readTrackMetadata(outer, item, trackInfo);
    }

    @Override
    public final void onStatus(String msg, int status) {
        // Only these two statuses are kept as the error message; any other status is ignored.
        if (status == TrackInfoLoader.STATUS_NOT_CACHED || status == TrackInfoLoader.STATUS_NO_CACHE) {
            outer.trackInfoError = msg;
        }
    }
}
