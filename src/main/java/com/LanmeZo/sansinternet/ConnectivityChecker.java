/*
 * Tells whether the device has a connected network, using the application's context.
 */
package com.LanmeZo.sansinternet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityChecker {
    /**
     * Whether the device has a connected network now.
     */
    static boolean isOnline() {
        final ConnectivityManager connectivityManager = (ConnectivityManager)
                AudioPlayerApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, or no active network, gives false instead of a
        // NullPointerException.
        final NetworkInfo network = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
