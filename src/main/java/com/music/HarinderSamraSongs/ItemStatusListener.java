/*
 * Receives a cache item's new status together with its key.
 */
package com.music.HarinderSamraSongs;

public interface ItemStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
