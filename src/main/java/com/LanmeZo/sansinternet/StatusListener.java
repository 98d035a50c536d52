/*
 * Notified with a file and the CacheItem status it has moved to.
 */
package com.LanmeZo.sansinternet;

public interface StatusListener {
    void onStatusChanged(String file, CacheItem.Status newStatus);
}
