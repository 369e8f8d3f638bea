package com.music.HarinderSamraSongs;

import android.content.Context;

public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * Name of the ad provider, or null when the app has none. No ad provider is configured, so
     * ads stay off.
     */
    static String getAdProvider(Context context) {
        return null;
    }
}
