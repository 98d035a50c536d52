/*
 * Receives a track's read tags; the implementations here blank the fields on null.
 */
package com.LanmeZo.sansinternet;

public interface MetadataCallback {
    void onMetadata(TrackMetadata trackMetadata);
}
