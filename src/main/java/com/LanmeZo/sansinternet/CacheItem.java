package com.LanmeZo.sansinternet;

/**
 * One entry of the audio cache: where its file goes, how large it is, where its download is and
 * whether the file is in the cache.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Starts as an empty string, not null.
     */
    public String path = "";
    public int size;
    public Status status = Status.READY;
    public boolean inCache;

    /**
     * A new instance on each call, with an empty path, READY and not in the cache.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
