package com.LanmeZo.sansinternet;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for ConnectivityChecker and AudioCacheMap, which are called
 * without one.
 */
public class AudioPlayerApplication extends Application {
    static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity or service is created, so they see this
        // set.
        context = this;
    }
}
