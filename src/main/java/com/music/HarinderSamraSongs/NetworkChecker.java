package com.music.HarinderSamraSongs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a connected network, read from its ConnectivityManager.
 */
public final class NetworkChecker {
    /**
     * The application context, kept by AudioCacheService.onCreate. AudioCacheMap finds the cache
     * directory through it too.
     */
    static Context context;

    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
