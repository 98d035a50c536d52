package com.LanmeZo.sansinternet;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which
 * need not be the one AudioCacheService has loaded, and answers SAVED or ERROR with the extras of
 * the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.createNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, with no broadcast.
        if (intent == null || !"com.LanmeZo.sansinternet.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        final String filename = intent.getStringExtra("com.LanmeZo.sansinternet.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.LanmeZo.sansinternet.extra.KEY");
        String result = "SAVED";
        try {
            // A map registered under the name is the file's newest state; else the file is read.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // No file yet: an empty map with the service's capacity is used, and the save
                    // below creates the file.
                    cache = new AudioCacheMap(AudioCacheService.getCapacity(), null);
                }
            }
            // Path and flag are set before the status, so a status listener on a registered map
            // sees a complete item.
            cache.setPath(key, intent.getStringExtra("com.LanmeZo.sansinternet.extra.PATH"));
            cache.setFlag(key, true);
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The map is saved even when it is the registered one, so the file matches the map.
            cache.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.LanmeZo.sansinternet.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied back, including KEY, PATH and the filename.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
