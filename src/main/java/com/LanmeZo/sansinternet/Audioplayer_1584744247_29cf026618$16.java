package com.LanmeZo.sansinternet;

/**
 * Track info listener for one audio item: shows its info on success and records selected error messages.
 */
final class Audioplayer_1584744247_29cf026618$16 implements TrackInfoLoader.TrackInfoListener {
    final Audioplayer_1584744247_29cf026618 outer;
    final AudioItem item;
    Audioplayer_1584744247_29cf026618$16(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo audio) {
        Audioplayer_1584744247_29cf026618.readTrackMetadata(outer, item, audio);
    }

    @Override
    public void onStatus(String errorString, int errorCode) {
        // only these two error codes keep their message
        if (errorCode == TrackInfoLoader.STATUS_NOT_CACHED || errorCode == TrackInfoLoader.STATUS_NO_CACHE) {
            outer.lastErrorMessage = errorString;
        }
    }
}
