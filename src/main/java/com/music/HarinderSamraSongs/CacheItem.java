package com.music.HarinderSamraSongs;

/**
 * One record of an AudioCacheMap: whether the track's file is downloaded, the file's name inside
 * the cache directory, the track's status and its stored progress.
 */
public class CacheItem {
    /** The one status enum of the cache service and the screen. */
    public enum Status { READY, NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public Status state = Status.NONE;
    public int progress;

    /** The shared record returned for a key that is not tracked; do not change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
