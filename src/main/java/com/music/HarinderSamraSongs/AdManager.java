package com.music.HarinderSamraSongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad, and the ad
 * slot stays empty.
 */
public final class AdManager {

    private AdManager() {
    }

    static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    static void reset() {
    }
}
