package com.LanmeZo.sansinternet;

import java.io.File;

/**
 * Looks up a track's file in the audio cache on its own thread and reports it to the listener,
 * which also runs on that thread. A track that can't be had is reported with a status and then no
 * TrackInfo.
 */
final class TrackInfoLoader extends Thread {
    /**
     * Both methods are called on this thread, not on the thread that created the loader.
     */
    interface TrackInfoListener {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String msg, int status);
    }

    /** The audio cache is not bound yet. */
    static final int STATUS_NO_CACHE = -1;
    /** The track's file is not in the cache. */
    static final int STATUS_NOT_CACHED = -3;

    private final AudioCache audioCache;
    private final AudioItem item;
    private final TrackInfoListener listener;

    TrackInfoLoader(AudioCache audioCache, AudioItem item, TrackInfoListener listener) {
        this.audioCache = audioCache;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A null cache is allowed and is reported as STATUS_NO_CACHE.
        if (audioCache == null) {
            listener.onStatus("The audio cache is not available", STATUS_NO_CACHE);
            // The listener always gets exactly one onTrackInfo call, with null after any status.
            listener.onTrackInfo(null);
        } else if (!audioCache.isCached(item.path) || !new File(audioCache.getFilePath(item.path)).exists()) {
            listener.onStatus(item.path + " is not in the audio cache", STATUS_NOT_CACHED);
            listener.onTrackInfo(null);
        } else {
            listener.onTrackInfo(new TrackInfo(audioCache.getFilePath(item.path)));
        }
    }
}
