package com.LanmeZo.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it under that name with
 * AudioCacheService, then answers LOADED, FILE_NOT_FOUND or ERROR with the FILENAME and
 * MERGE_AND_DELETE of the request.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped without any broadcast.
        if (intent == null) return;
        final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.FILENAME");
        String result = "LOADED";
        try {
            // If load throws, registerCache is never reached, so nothing is registered under that
            // name.
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result is the last segment of the action, for example ...broadcast.LOADED, so
        // receivers filter on the action alone.
        final Intent broadcast = new Intent("com.LanmeZo.sansinternet.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.LanmeZo.sansinternet.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back for the receiver to act on; it defaults to false.
        broadcast.putExtra("com.LanmeZo.sansinternet.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.LanmeZo.sansinternet.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
