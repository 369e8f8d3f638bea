package com.music.HarinderSamraSongs;

/**
 * Receives a file's tags, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackMetadata m);
}
