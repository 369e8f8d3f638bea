package com.music.HarinderSamraSongs;

import android.content.Context;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * Tracks are streamed; a download happens only when the user asks for one.
     */
    static DownloadMode getDownloadMode(Context context) {
        return DownloadMode.STREAM;
    }
}
