package com.music.HarinderSamraSongs;

/**
 * What the screen asks of the cache service about a track's record.
 */
public interface AudioCacheControl {
    void setProgress2(String key, int percent2);

    void setItemStatus(String key, CacheItem.Status status);

    boolean isTracked(String key);
}
