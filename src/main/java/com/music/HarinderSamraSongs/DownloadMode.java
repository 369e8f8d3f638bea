package com.music.HarinderSamraSongs;

/**
 * How tracks are fetched for playing.
 */
public enum DownloadMode {
    STREAM
}
