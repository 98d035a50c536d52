package com.LanmeZo.sansinternet;

/**
 * Download listener for one audio item: plays it on success and records selected error messages.
 */
final class Audioplayer_1584744247_29cf026618$16 implements com.LanmeZo.sansinternet.DownloadListenerHolder.DownloadListener {
    final Audioplayer_1584744247_29cf026618 outer;
    final AudioItem item;
    Audioplayer_1584744247_29cf026618$16(Audioplayer_1584744247_29cf026618 activity, AudioItem audioItem) {
        outer = activity;
        item = audioItem;
    }

    @Override
    public void onDownloaded(AudioResult audio) {
        outer.play(item, audio);
    }

    @Override
    public void onError(String errorString, int errorCode) {
        // only these two error codes keep their message
        if (errorCode == -3 || errorCode == -1) {
            outer.lastErrorMessage = errorString;
        }
    }
}
