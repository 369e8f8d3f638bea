package com.music.HarinderSamraSongs;

/**
 * What the screen asks of the cache service about a track's record.
 */
public interface AudioCacheControl {
    void setProgress(String key, int progress);

    void setItemStatus(String key, CacheItem.Status status);

    boolean isTracked(String key);
}
