package com.music.HarinderSamraSongs;

/**
 * A flag computed once: value is meaningful only after initialized is set.
 */
final class CachedFlag {
    boolean initialized;

    boolean value;
}
