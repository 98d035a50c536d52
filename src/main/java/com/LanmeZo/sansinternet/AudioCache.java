package com.LanmeZo.sansinternet;

import android.app.PendingIntent;

/**
 * The audio cache as its bound clients use it; AudioCacheService implements it.
 */
public interface AudioCache {
    /**
     * AudioPlayerActivity calls this first, as soon as it binds, before any other method.
     */
    void setCurrentFile(String currentFile);

    boolean download(String uri, boolean forceDownload, boolean autoplay, PendingIntent intentToRun);

    boolean isCached(String uri);

    String getFilePath(String uri);
}
